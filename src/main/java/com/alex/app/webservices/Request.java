/*
 * Builds one GET, POST or multipart upload request with the AndroidNetworking library and sends
 * its string response to an AsyncTaskCallBack. The constructor selects POST; setRequestType
 * creates the builder for the chosen kind, and setParams, setTag, setFile and
 * addAuthenticationHeader each act on the builder of the current type, so the type must be set
 * before them. executeString optionally shows a progress dialog and starts the request
 * asynchronously. The shared listener reads the JSON "code" field to choose between
 * onRequestComplete and onRequestError. Error messages are shown only when the progress dialog is
 * enabled or the URL is the login URL.
 */
package com.alex.app.webservices;

import com.alex.app.models.URLs;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.alex.app.R;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;

import org.json.JSONObject;

public class Request {

    public static final String AUTHORIZATION_KEY = "Accept";
    private String stringURL;
    private Context mActivity;
    private AsyncTaskCallBack callbackListener;
    private boolean showProgressDialog;
    // Progress Dialog
    private ProgressDialog pdialog;
    /**
     * Collects each parameter as text, e.g. setParams("a","1") then setParams("b","2") gives
     * "a=1&b=2&".
     */
    String keyValues = "";
    private String requestType;
    boolean isShowProgressDialogCancelable = true;
    public static final String UPLOAD = "upoload";
    public static final String POST = "post";
    public static final String GET = "get";
    private ANRequest.GetRequestBuilder getRequestBuilder;
    private ANRequest.PostRequestBuilder postRequestBuilder;
    private ANRequest.MultiPartBuilder uploadRequestBuilder;

    /**
     * One listener instance serves whichever builder executeString runs.
     */
    StringRequestListener stringRequestListener = new StringRequestListener() {

        @Override
        public void onResponse(String response) {
            Log.e("response:", "response: " + response);
            Logger.debug("response >>> " + response);
            if (response != null) {
                try {
                    SafeJSONObject jsonObject = new SafeJSONObject(response);
                    // Only code == 1 counts as success, and the dialog is then handed to the
                    // listener still showing. A response with no "code" key, or one that fails to
                    // parse, goes to the error listener with the dialog to dismiss.
                    if (jsonObject.has("code")) {
                        if (jsonObject.getInt("code") == 1) {
                            callbackListener.onRequestComplete(response, pdialog);
                        } else {

                            if (pdialog != null)
                                pdialog.dismiss();
                            // A missing or empty message falls back to the generic error title
                            // string.
                            String error = jsonObject.getString("message");
                            if (error == null || error.length() == 0)
                                error = mActivity.getResources().getString(R.string.string_alert_title_error);

                            // The base URL comes from shared preferences with URLs.URL_BASE as
                            // default, so the login check follows a switched server.
                            String baseUrl = UIUtils.getSharedPreferencesString(mActivity, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);

                            // Login errors are shown even when no progress dialog is used
                            if (showProgressDialog || stringURL.equalsIgnoreCase(baseUrl + URLs.URL_LOGIN)) {
                                UIUtils.showErrorMessage(mActivity, error);
                                // Outside this branch a failing code makes no listener call at
                                // all; here the listener gets an empty message and no dialog
                                // because it was already dismissed.
                                callbackListener.onRequestError(0, "", null);
                            }
                        }
                    } else {
                        // The raw response becomes the error message and the still-showing dialog
                        // is passed on.
                        callbackListener.onRequestError(0, response, pdialog);
                    }
                } catch (Exception e) {
                    // Parse errors and exceptions thrown by the listener are only printed; no
                    // callback follows and the dialog is not dismissed here.
                    e.printStackTrace();
                }
            } else {
                // A null response makes no listener call and leaves any dialog showing.
                String msg = mActivity.getResources().getString(R.string.string_alert_msg_server_not_responding);
                if (showProgressDialog) {
                    UIUtils.showErrorMessage(mActivity, msg);
                }
            }
        }

        @Override
        public void onError(ANError anError) {
            // The listener is told first, with the dialog still showing; the message is then shown
            // under the same condition as in onResponse.
            callbackListener.onRequestError(anError.getErrorCode(), anError.getErrorDetail() + " - " + anError.getErrorBody(), pdialog);

            String msg = anError.getErrorCode() + ": " + anError.getErrorDetail();
            Logger.debug("error msg request:" + msg);
            String baseUrl = UIUtils.getSharedPreferencesString(mActivity, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);
            if (showProgressDialog || stringURL.equalsIgnoreCase(baseUrl + URLs.URL_LOGIN)) {
                UIUtils.showErrorMessage(mActivity, msg);

            }
        }
    };

    public Request(Context activity, String stringURL) {
        mActivity = activity;
        this.stringURL = stringURL;
        // Defaults are a shown dialog and a POST builder for the given URL.
        showProgressDialog(true);
        setRequestType(POST);
        Logger.debug("url: " + stringURL);
    }

    public void showProgressDialog(boolean isShow) {
        this.showProgressDialog = isShow;
    }

    public void progressCancelAble(boolean isShow) {
        this.isShowProgressDialogCancelable = isShow;
    }

    /**
     * Only the builder for the chosen type is created, so calling this again starts a fresh
     * builder and drops its earlier parameters; an unknown type is recorded but then matches no
     * branch in later calls.
     */
    public void setRequestType(String type) {
        if (type.equals(GET)) {
            getRequestBuilder = AndroidNetworking.get(stringURL);
        } else if (type.equals(POST)) {
            postRequestBuilder = AndroidNetworking.post(stringURL);
        } else if (type.equals(UPLOAD)) {
            uploadRequestBuilder = AndroidNetworking.upload(stringURL);
        }

        this.requestType = type;
    }

    public void setParams(String key, String value) {
        Logger.debug("setparama request:" + key + " = " + value);
        Logger.debug(key + " >>> " + value);
        if (requestType.equals(UPLOAD)) {
            keyValues += key + "=" + value + "&";
            uploadRequestBuilder.addMultipartParameter(key, value);
        } else if (requestType.equals(GET)) {
            keyValues += key + "=" + value + "&";
            getRequestBuilder.addQueryParameter(key, value);
        } else if (requestType.equals(POST)) {
            keyValues += key + "=" + value + "&";
            // POST parameters are added to the URL query, not to a form body.
            postRequestBuilder.addQueryParameter(key, value);
        }
    }

    public void setTag(String value) {
        Logger.debug("settag request:" + value);
        if (requestType.equals(UPLOAD)) {
            uploadRequestBuilder.setTag(value);
        } else if (requestType.equals(GET)) {
            getRequestBuilder.setTag(value);
        } else if (requestType.equals(POST)) {
            postRequestBuilder.setTag(value);
        }
    }

    /**
     * Has effect only for POST; the JSON object becomes the body with a JSON content-type header.
     */
    public void setParams(JSONObject jsonObject) {
        if (requestType.equals(POST)) {
            postRequestBuilder.addJSONObjectBody(jsonObject);
            postRequestBuilder.addHeaders("content-type","application/json");
        }
    }

    /**
     * Returns false and adds nothing when the file does not exist; the type must already be UPLOAD
     * so that the upload builder exists.
     */
    public boolean setFile(String key, String path) {

        File file = new File(path);
        if (file.exists()) {
            uploadRequestBuilder.addMultipartFile(key, file);
            return true;
        } else
            return false;
    }


    public void executeString(AsyncTaskCallBack listener) {
        this.callbackListener = listener;
        if (showProgressDialog) {
            // A new dialog is created on each call and its cancelable flag comes from
            // progressCancelAble.
            pdialog = new ProgressDialog(mActivity);
            pdialog.setMessage(mActivity.getResources().getString(R.string.string_progress_msg));
            pdialog.setCancelable(isShowProgressDialogCancelable);
            pdialog.show();
        }

        Logger.debug("Executing >>" + stringURL);

        // Uploads get HIGH priority, GET and POST get MEDIUM.
        if (requestType.equals(GET)) {
            getRequestBuilder.setPriority(Priority.MEDIUM);
            getRequestBuilder.build().getAsString(stringRequestListener);
        } else if (requestType.equals(POST)) {
            postRequestBuilder.setPriority(Priority.MEDIUM).build().getAsString(stringRequestListener);
        } else if (requestType.equals(UPLOAD)) {
            uploadRequestBuilder.setPriority(Priority.HIGH).build().getAsString(stringRequestListener);
        }
    }


    /**
     * Adds the value under the header name AUTHORIZATION_KEY on the builder of the current type.
     */
    public void addAuthenticationHeader(String value) {
        if (requestType.equals(UPLOAD)) {
            uploadRequestBuilder.addHeaders(AUTHORIZATION_KEY, value);
        } else if (requestType.equals(GET)) {
            getRequestBuilder.addHeaders(AUTHORIZATION_KEY, value);
        } else if (requestType.equals(POST)) {
            postRequestBuilder.addHeaders(AUTHORIZATION_KEY, value);
        }
    }
}
