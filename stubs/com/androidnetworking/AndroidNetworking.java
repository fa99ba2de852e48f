// Stand-in for Fast Android Networking (com.androidnetworking): the members this app calls, over OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {

    /** The one client every request runs on. */
    public static final OkHttpClient client = new OkHttpClient();

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels the queued and running calls made with this tag; they end in onError. */
    public static void cancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls())
            if (tag.equals(call.request().tag())) call.cancel();
        for (Call call : client.dispatcher().runningCalls())
            if (tag.equals(call.request().tag())) call.cancel();
    }
}
