// Stand-in for csnackbar (com.chootdev.csnackbar): the durations this app names.
package com.chootdev.csnackbar;

public enum Duration {
    LONG
}
