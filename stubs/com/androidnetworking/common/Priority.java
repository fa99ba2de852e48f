// Stand-in for Fast Android Networking (com.androidnetworking): the priorities this app names (not used for ordering).
package com.androidnetworking.common;

public enum Priority {
    MEDIUM, HIGH
}
