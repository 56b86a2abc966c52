// Stand-in for the HTTP helper library com.net.http.core (outside code that no registry serves),
// written on Volley.
package com.net.http.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests through one Volley queue. Every answer is {"code", "msg", "data"}: code 200 is a
 * success; anything else shows msg as a toast, and 401 (session taken over) starts kickIntent.
 */
public class HttpClient {
    public static Intent kickIntent;

    private static Context context;
    private static RequestQueue queue;

    public static void init(Context context) {
        HttpClient.context = context.getApplicationContext();
        // keeps the login session cookie for the later requests
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        queue = Volley.newRequestQueue(HttpClient.context, new HurlStack() {
            @Override
            protected OutputStream createOutputStream(Request<?> request, HttpURLConnection connection,
                    int length) throws IOException {
                if (request instanceof MultipartRequest) {
                    // sent as written, so the upload counts what went out
                    connection.setFixedLengthStreamingMode(length);
                    return ((MultipartRequest) request).countBytes(connection.getOutputStream());
                }
                return super.createOutputStream(request, connection, length);
            }
        });
    }

    public static void get(String url, Map<String, String> params, JsonCallback cb) {
        if (params != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        queue.add(new FormRequest(Request.Method.GET, url, null, cb));
    }

    public static void post(String url, Map<String, String> params, JsonCallback cb) {
        queue.add(new FormRequest(Request.Method.POST, url, params, cb));
    }

    public static MultipartRequest upload(String url, Map<String, String> params, String fileKey,
            File file, String fileName, JsonCallback cb) {
        MultipartRequest request = new MultipartRequest(url, params, fileKey, file, fileName, cb);
        queue.add(request);
        return request;
    }

    /**
     * On the main thread: reads the answer (or the answer that came with Volley's error) and calls
     * back.
     */
    static void deliver(NetworkResponse response, VolleyError error, JsonCallback cb) {
        JSONObject json = null;
        Map<String, String> headers = null;
        if (response != null) {
            headers = response.headers;
            try {
                json = new JSONObject(new String(response.data, Charset.forName("UTF-8")));
            } catch (JSONException e) {
                json = null;
            }
        }
        int code = json != null ? json.optInt("code") : 0;
        if (error == null && code != 200) {
            error = new VolleyError(response);
        }
        if (error != null) {
            String msg = json != null ? json.optString("msg") : "网络连接失败";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            if (code == 401) {
                context.startActivity(kickIntent);
            }
        }
        cb.onResponse(json, headers, error);
    }

    /**
     * GET with the params already in the url, or POST with them as a form.
     */
    private static class FormRequest extends Request<NetworkResponse> {
        private Map<String, String> params;
        private JsonCallback cb;

        FormRequest(int method, String url, Map<String, String> params, JsonCallback cb) {
            super(method, url, null);
            this.params = params;
            this.cb = cb;
        }

        @Override
        protected Map<String, String> getParams() {
            return params;
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response, null);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            deliver(response, null, cb);
        }

        @Override
        public void deliverError(VolleyError error) {
            deliver(error.networkResponse, error, cb);
        }
    }
}
