// Stand-in for the HTTP helper library com.net.http.core (outside code that no registry serves).
package com.net.http.core;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

/**
 * The answer of a request, on the main thread. error is null only when the answer's code is 200.
 */
public interface JsonCallback {
    void onResponse(JSONObject json, Map<String, String> headers, VolleyError error);
}
