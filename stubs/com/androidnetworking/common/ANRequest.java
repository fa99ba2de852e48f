// Stand-in for Fast Android Networking (com.androidnetworking): the members this app calls, over OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request, run asynchronously on the shared OkHttpClient; every listener call comes on the
 * main thread. Non-2xx gives onError(HTTP code, reason, body); no response gives onError(0,
 * "connectionError") or, after AndroidNetworking.cancel, onError(0, "requestCancelledError").
 */
public class ANRequest {

    private final String url;
    private final boolean post;
    private final List<String[]> query = new ArrayList<>();
    private final Headers.Builder headers = new Headers.Builder();
    private Object tag;
    private JSONObject json;
    private MultipartBody.Builder parts;
    private File downloadFile;
    private DownloadProgressListener progressListener;

    private ANRequest(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void getAsString(StringRequestListener listener) {
        execute(listener, null);
    }

    public void startDownload(DownloadListener listener) {
        execute(null, listener);
    }

    private void execute(final StringRequestListener stringListener, final DownloadListener downloadListener) {
        Call call;
        try {
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
            for (String[] q : query) u.addQueryParameter(q[0], q[1]);
            RequestBody body = null;
            if (parts != null) body = parts.build();
            else if (json != null) body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json.toString());
            else if (post) body = RequestBody.create(null, new byte[0]);
            call = AndroidNetworking.client.newCall(new Request.Builder().url(u.build()).headers(headers.build())
                    .tag(tag).method(body == null ? "GET" : "POST", body).build());
        } catch (RuntimeException e) { // a URL OkHttp cannot parse, or an empty multipart body
            fail(stringListener, downloadListener, new ANError(0, "connectionError", e.toString()));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(stringListener, downloadListener, new ANError(0, call.isCanceled() ? "requestCancelledError" : "connectionError", null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // The error detail here is the server's reason phrase, unlike the library,
                        // which sets the fixed detail "responseFromServerError" for any non-2xx
                        // status, with the status code and body set as here.
                        fail(stringListener, downloadListener, new ANError(response.code(), response.message(), body.string()));
                    } else if (stringListener != null) {
                        final String text = body.string();
                        onMain(() -> stringListener.onResponse(text));
                    } else {
                        save(body);
                        onMain(downloadListener::onDownloadComplete);
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private void save(ResponseBody body) throws IOException {
        downloadFile.getParentFile().mkdirs();
        long total = body.contentLength(), done = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(downloadFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                final long soFar = done;
                if (progressListener != null) onMain(() -> progressListener.onProgress(soFar, total));
            }
        }
    }

    private static void fail(StringRequestListener stringListener, DownloadListener downloadListener, ANError error) {
        onMain(() -> {
            if (stringListener != null) stringListener.onError(error);
            else downloadListener.onError(error);
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The builders share one set of setters; each keeps only what its request type sends. */
    public static class Builder {
        final ANRequest request;

        Builder(String url, boolean post) {
            request = new ANRequest(url, post);
        }

        /** Goes into the URL's query string, URL-encoded. */
        public Builder addQueryParameter(String key, String value) {
            request.query.add(new String[]{key, value});
            return this;
        }

        public Builder addHeaders(String key, String value) {
            request.headers.add(key, value);
            return this;
        }

        public Builder setTag(Object tag) {
            request.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub, so requests start in OkHttp's dispatcher order;
         * the library itself uses the priority to order requests waiting for its threads.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class GetRequestBuilder extends Builder {
        public GetRequestBuilder(String url) {
            super(url, false);
        }
    }

    public static class PostRequestBuilder extends Builder {
        public PostRequestBuilder(String url) {
            super(url, true);
        }

        /** Sent as the body, application/json; without it a POST sends an empty body. */
        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            request.json = json;
            return this;
        }
    }

    public static class MultiPartBuilder extends Builder {
        public MultiPartBuilder(String url) {
            super(url, true);
            request.parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            request.parts.addFormDataPart(key, value);
            return this;
        }

        /** The content type is guessed from the file name, else application/octet-stream. */
        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            request.parts.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.get(type != null ? type : "application/octet-stream"), file));
            return this;
        }
    }

    public static class DownloadBuilder extends Builder {
        /** GETs url into dirPath/fileName, creating the directory. */
        public DownloadBuilder(String url, String dirPath, String fileName) {
            super(url, false);
            request.downloadFile = new File(dirPath, fileName);
        }
    }
}
