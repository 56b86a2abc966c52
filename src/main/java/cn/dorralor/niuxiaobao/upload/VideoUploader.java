/*
 * Uploads one video file as a multipart request with the user id. While the state is 2, it reports
 * an estimated progress to the listener on App.mainHandler every 500 ms. When the response
 * arrives, it passes the response's "data" string to onFinish, or null on an error. The state is 0
 * when new or cancelled, 2 while sending and 3 once answered; cancel() stops the request and the
 * ticks.
 */
package cn.dorralor.niuxiaobao.upload;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import com.android.volley.VolleyError;
import com.net.http.core.MultipartRequest;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class VideoUploader implements JsonCallback, Runnable {
    private String userId;
    private File videoFile;
    private UploadListener listener;

    /**
     * Takes only the values 0, 2 and 3 in this class.
     */
    private int state = 0;
    private long startTime, totalSize;
    private String result;
    private MultipartRequest request;

    public VideoUploader(String userId, File file, UploadListener listener) {
        this.userId = userId;
        this.videoFile = file;
        this.listener = listener;
    }

    private void startUpload() {
        state = 2;
        // A fresh 0 for each attempt marks that the time-based part of the progress has not begun.
        startTime = 0;
        // Read when sending starts; a file of 0 bytes skips the byte-based branch in run(), so
        // nothing is divided by zero.
        totalSize = videoFile.length();
        request = HttpClient.upload(
                ApiUrls.UPLOAD_VIDEO_URL,
                MiscHelper.buildLinkedMap("userid", userId),
                "file", videoFile, videoFile.getName(), this);
        // The first progress tick comes 500 ms after sending starts.
        App.mainHandler.postDelayed(this, 500);
    }

    public void start() {
        // Only a request in flight blocks start(); after a response or a cancel, the file is sent
        // again.
        if (state == 2) {
            return;
        }
        startUpload();
    }

    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        // Moving to state 3 ends the tick loop, because run() re-posts itself only in state 2.
        state = 3;

        if (error == null) {
            result = json.optString("data");
        } else {
            result = null;
        }

        if (listener != null) {
            listener.onFinish(result);
        }
    }

    /**
     * State goes back to 0, so start() sends the file again.
     */
    public void cancel() {
        state = 0;
        if (request != null) {
            if (!request.isCanceled()) {
                request.cancel();
            }
        }
        App.mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (state == 2) {
            if (listener != null) {
                // the first 30% follows the bytes sent, the rest is estimated from the time since sending finished
                long uploadSize = request.getSentBytes();
                double progress;
                if (uploadSize < totalSize) {
                    // Example: 5 MB sent of 10 MB gives 0.3 × 0.5 = 0.15.
                    progress = 0.3 * uploadSize / totalSize;
                } else {
                    // startTime stays 0 until getSentBytes() first reaches totalSize, and that tick only
                    // records the time.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                        progress = 0.3;
                    } else {
                        // The remaining 70% fills in over 100 s. Example: 50 s after the bytes are
                        // all sent gives 0.3 + 0.35 = 0.65.
                        double elapsedShare = (System.currentTimeMillis() - startTime) * 0.7 / 100000;
                        progress = 0.3 + elapsedShare;
                        if (progress > 1.0) {
                            progress = 1.0;
                        }
                    }
                }
                listener.onProgress(progress);
            }
            // Keeps ticking every 500 ms until a response or a cancel moves the state off 2.
            App.mainHandler.postDelayed(this, 500);
        }
    }
}
