/*
 * Callback contract for a request: a result string on success, or a status code and text on error,
 * each passed with the request's dialog.
 */
package com.alex.app.listners;

import android.app.Dialog;

public interface AsyncTaskCallBack {

    void onRequestComplete(String result, Dialog requestDialog);

    void onRequestError(int statusCode, String statusText, Dialog requestDialog);
}
