/*
 * Runs one HTTP POST off the main thread: the first argument to execute is the URL, and the
 * parameter map from setParams is form-encoded by getPostDataString and written as the body. The
 * whole response body is read as one string and passed through doMoreInBackground before it
 * reaches onPostExecute. A progress dialog, if one was given, is shown in onPreExecute and
 * dismissed in onPostExecute or onCancelled. Subclasses can override needToPostJsonFormatString to
 * send a JSON Content-Type and doMoreInBackground to transform the result. Any IOException makes
 * the task return null.
 */
package com.alex.app.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.alex.app.models.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostRequest extends AsyncTask<String, Void, String> {

    protected Context mActivity;
    protected ProgressDialog pDialog;
    public static final String JSON_KEY_DATA = "data";
    public static final String POST_KEY = "post_key";
    protected HashMap<String, String> map;
    private HashMap<String, String> header;
    /**
     * Set in doInBackground once the server answers, so subclasses can read it even when reading
     * the body then fails.
     */
    protected int responseCode;
    /**
     * Holds the first URL argument given to execute.
     */
    protected String printURL;

    public PostRequest(Context mActivity, ProgressDialog progressDialog) {
        this.mActivity = mActivity;
        this.pDialog = progressDialog;
    }

    public void setParams(HashMap<String, String> map) {
        this.map = map;
    }

    public void setHeader(HashMap<String, String> map) {
        this.header = map;
        // This puts the entry into the caller's own map, so the map must be mutable, the caller
        // sees the added key, and any Cache-Control value it already held is replaced.
        header.put("Cache-Control", "no-cache");
    }

    /**
     * This method use to dismiss ProgressDialog
     */
    public void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            // Clearing the field makes any later call a no-op, since both onCancelled and
            // onPostExecute call this method.
            pDialog = null;
        }
    }

    /**
     * This method use to process hashMap to url encoded parameters
     *
     * @param params Hashmap<String , String> « Parameters need to create
     * @return String « URL encoded parameter string
     * @throws UnsupportedEncodingException throw unsupported encoding exception
     */
    protected String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        // Entries come out in HashMap order; for example {"a":"1 2","b":"x&y"} gives a=1+2&b=x%26y
        // in some order, and an empty map gives "".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    @Override
    protected String doInBackground(String... stringURL) {
        String response;
        URL url;
        printURL = stringURL[0];
        HttpURLConnection httpURLConnection = null;
        try {
            Logger.debug("URL, >>" + stringURL[0]);
            url = new URL(stringURL[0]);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Set before the header loop, so a Content-Type entry in the header map replaces this
            // value.
            if (needToPostJsonFormatString()) {
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }
            if (header != null) {
                for (String key : header.keySet()) {
                    httpURLConnection.setRequestProperty(key, header.get(key));
                    Logger.debug("HEADER, " + key + " >>>" + header.get(key));
                }
            }
            // Properties and method must be set before getOutputStream, which opens the
            // connection; the later connect() has no effect once it is open.
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // Only the Content-Type changes when JSON is requested; the body still comes from
            // getPostDataString, which subclasses may override.
            String urlString = getPostDataString(map);
            Logger.debug("URL, >>" + urlString);
            writer.write(urlString);
            writer.flush();
            writer.close();
            os.close();
            httpURLConnection.connect();
            responseCode = httpURLConnection.getResponseCode();
            Logger.debug("status, " + "The response is: " + responseCode);
            // For error status codes HttpURLConnection throws here, so the task returns null with
            // responseCode already set.
            InputStream is = httpURLConnection.getInputStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            // readLine drops line breaks, so a multi-line body is joined into a single line.
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            streamReader.close();
            Logger.debug("REsponse, >>" + responseStrBuilder.toString());
            // The hook runs on the background thread, and its result is what onPostExecute
            // receives.
            return doMoreInBackground(String.valueOf(responseStrBuilder));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return null;
    }

    /**
     * use this post request do some more if extends
     *
     * @param responseStrBuilder result String of webservice
     * @return manipulated String
     */
    protected String doMoreInBackground(String responseStrBuilder) {
        // Default returns the response unchanged.
        return responseStrBuilder;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgressDialog();
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        dismissProgressDialog();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (pDialog != null) {
            pDialog.setMessage("Posting...");
            // The dialog cannot be dismissed by the user, so it goes away only through
            // onPostExecute or onCancelled.
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    protected boolean needToPostJsonFormatString() {
        return false;
    }

}
