// Stand-in for csnackbar (com.chootdev.csnackbar): the message types this app names.
package com.chootdev.csnackbar;

public enum Type {
    ERROR
}
