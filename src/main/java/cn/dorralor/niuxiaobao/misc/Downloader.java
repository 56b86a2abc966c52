/*
 * Fetches a URL with GET on whichever thread runs it and hands the outcome to the subclass's
 * onResult. The outcome is the File when a target file was given, otherwise a byte array; it is
 * the Integer 304 on not-modified, or a status string on cancellation, on any other response code
 * or on an IOException. Callers may set request headers before running it and may call cancel from
 * another thread. Cancellation is checked before connecting, before and after the response code,
 * and after each read of up to 512 bytes. downloadedBytes and totalBytes expose progress, and
 * responseHeaders keeps the reply headers of 200 and 304 responses.
 */
package cn.dorralor.niuxiaobao.misc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class Downloader implements Runnable {

    // set on the caller's thread and read by run() on the worker
    protected volatile boolean cancelled;
    protected String url;
    protected LinkedHashMap<String, String> requestHeaders;
    protected File file;
    protected Map<String, List<String>> responseHeaders;
    /**
     * Progress counters written by run. totalBytes is the Content-Length, or -1 when the server
     * sends none.
     */
    public int downloadedBytes, totalBytes;


    public Downloader(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void cancel() {
        this.cancelled = true;
    }

    protected abstract void onResult(Object result);

    /**
     * Replaces any earlier headers with the given map's entries, in its iteration order; it must
     * be called before run to take effect.
     */
    public void setHeaders(Map<String, String> headers) {
        if (requestHeaders == null) {
            requestHeaders = new LinkedHashMap<>();
        } else {
            requestHeaders.clear();
        }
        requestHeaders.putAll(headers);
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        OutputStream os = null;
        if (!cancelled) {
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setUseCaches(false);

                // One read of the field, so the loop works on a single map.
                LinkedHashMap<String, String> headers = requestHeaders;
                if (headers != null) {
                    for (String name : headers.keySet()) {
                        conn.setRequestProperty(name, headers.get(name));
                    }
                }

                // openConnection does not connect yet; getResponseCode does, so cancelling here
                // still avoids the request.
                if (cancelled) {
                    onResult("已取消");
                    return;
                }

                int code = conn.getResponseCode();
                switch (code) {
                    case HttpURLConnection.HTTP_OK:
                        responseHeaders = conn.getHeaderFields();
                        if (cancelled) {
                            onResult("已取消");
                            return;
                        }

                        this.totalBytes = conn.getContentLength();
                        InputStream inputStream = conn.getInputStream();
                        String encoding = conn.getHeaderField("Content-Encoding");
                        // The body is wrapped for decompression only when the server declares gzip
                        // encoding.
                        if ("gzip".equalsIgnoreCase(encoding)) {
                            inputStream = new GZIPInputStream(inputStream);
                        }

                        // The body goes to the file when one was given, otherwise to memory.
                        if (file != null) {
                            os = new FileOutputStream(file);
                        } else {
                            os = new ByteArrayOutputStream();
                        }
                        int len;
                        byte[] buffer = new byte[512];
                        // read returns -1 at the end of the stream, which ends the loop; each
                        // chunk is added to downloadedBytes.
                        while ((len = inputStream.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                            downloadedBytes += len;
                            if (cancelled) {
                                onResult("已取消");
                                Log.e("Downloader", "已取消");
                                return;
                            }
                        }

                        // Closed before delivery so the file is complete when onResult sees it;
                        // closing it again in finally does no harm.
                        os.close();
                        if (file != null) {
                            onResult(file);
                        } else {
                            onResult(((ByteArrayOutputStream) os).toByteArray());
                        }

                        inputStream.close();
                        break;
                    // No body is read; the code itself is the result, and the headers are kept for
                    // the caller.
                    case HttpURLConnection.HTTP_NOT_MODIFIED:// 304
                        responseHeaders = conn.getHeaderFields();
                        onResult(code);
                        Log.e("Downloader", "RETURN 304, it's cached");
                        break;
                    default:
                        onResult("连接失败");
                        Log.e("Downloader", "连接失败");
                        break;
                }
            } catch (IOException e) {
                onResult("下载失败");
                Log.e("Downloader", "下载失败");
            } finally {
                // Runs on every exit path, whether by return, break or exception, and releases the
                // connection and the output stream.
                if (conn != null) {
                    conn.disconnect();
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            onResult("已取消");
            Log.e("Downloader", "已取消");
        }
    }

}
