// Stand-in for csnackbar (com.chootdev.csnackbar): the builder this app calls, showing the message as a Toast.
package com.chootdev.csnackbar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

public class Snackbar {

    private final Context context;
    private String message;
    private int length = Toast.LENGTH_SHORT;

    private Snackbar(Context context) {
        this.context = context;
    }

    /** parent is ignored: a Toast needs no view. */
    public static Snackbar with(Context context, ViewGroup parent) {
        return new Snackbar(context);
    }

    public Snackbar type(Type type) {
        return this;
    }

    public Snackbar message(String message) {
        this.message = message;
        return this;
    }

    public Snackbar duration(Duration duration) {
        length = duration == Duration.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        return this;
    }

    public void show() {
        Toast.makeText(context, message, length).show();
    }
}
