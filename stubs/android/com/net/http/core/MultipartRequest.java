// Stand-in for the HTTP helper library com.net.http.core (outside code that no registry serves):
// a multipart/form-data upload on Volley.
package com.net.http.core;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * POSTs the params and one file. getSentBytes() follows the body as it is written out.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private Map<String, String> params;
    private String fileKey, fileName;
    private File file;
    private JsonCallback cb;
    private String boundary = "----HttpClientBoundary" + System.currentTimeMillis();
    private volatile long sentBytes;

    MultipartRequest(String url, Map<String, String> params, String fileKey, File file,
            String fileName, JsonCallback cb) {
        super(Method.POST, url, null);
        this.params = params;
        this.fileKey = fileKey;
        this.file = file;
        this.fileName = fileName;
        this.cb = cb;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Read on the network thread, so the file is not read where upload() is called.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // Volley's dispatcher turns this into a VolleyError for the callback
            throw new RuntimeException(e);
        }
        return body.toByteArray();
    }

    /**
     * Wraps the connection's stream (HttpClient's stack); the body goes out in pieces and each
     * piece is counted once written.
     */
    OutputStream countBytes(OutputStream stream) {
        sentBytes = 0;
        return new FilterOutputStream(stream) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    int n = Math.min(len, 8192);
                    out.write(b, off, n);
                    sentBytes += n;
                    off += n;
                    len -= n;
                }
            }
        };
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, null);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        HttpClient.deliver(response, null, cb);
    }

    @Override
    public void deliverError(VolleyError error) {
        HttpClient.deliver(error.networkResponse, error, cb);
    }
}
