package cn.dorralor.niuxiaobao.upload;

import android.os.AsyncTask;
import android.util.Log;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.misc.ImageCompressor;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import com.android.volley.VolleyError;
import com.net.http.core.MultipartRequest;
import com.net.http.core.HttpClient;
import com.net.http.core.JsonCallback;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Compresses the picture on a pool thread, then sends it. State is 0 before start or after cancel,
 * 1 while compressing, 2 once the request exists and 3 when finished or failed.
 */
public class PictureUploader implements JsonCallback, Runnable {
    private String userId;
    private File sourceFile, tempFile;
    private UploadListener listener;

    private volatile int state = 0;
    private long startTime;
    private String result;
    private MultipartRequest request;

    public PictureUploader(String userId, File file, UploadListener listener) {
        this.userId = userId;
        this.sourceFile = file;
        this.listener = listener;
    }

    /**
     * Runs on the pool thread right after compression, and sends nothing once cancel() has run.
     * State becomes 2 only after the request object is stored.
     */
    private synchronized void startUpload() {
        if (state != 1) {
            return;
        }
        request = HttpClient.upload(
                ApiUrls.UPLOAD_IMAGE_URL,
                MiscHelper.buildLinkedMap("userid", userId),
                "file", tempFile, tempFile.getName(), this);
        state = 2;
        App.mainHandler.postDelayed(this, 500);
    }

    private void compressImage() {
        tempFile = ImageCompressor.compress(App.instance, sourceFile);
        // A failed compression ends with onFinish(null), posted so the listener runs on the main
        // thread.
        if (tempFile == null) {
            state = 3;
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinish(null);
                    }
                }
            });
        } else {
            Log.d("PictureUploader", String.format("%d -> %d", sourceFile.length(), tempFile.length()));
            startUpload();
        }
    }

    /**
     * Ignored while compressing or sending. From state 0 or 3 it starts over.
     */
    public void start() {
        if (state == 1 || state == 2) {
            return;
        }
        startTime = System.currentTimeMillis();
        state = 1;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                compressImage();
            }
        });
    }

    @Override
    public void onResponse(JSONObject json, Map<String, String> headers, VolleyError error) {
        state = 3;

        if (error == null) {
            // optString gives an empty string when "data" is absent, so a success without data
            // never passes null.
            result = json.optString("data");
        } else {
            result = null;
        }

        // This compares references: the file is deleted only when compression returned a separate
        // File object.
        if (tempFile != sourceFile) {
            tempFile.delete();
            Log.d("PictureUploader", "DELETE TEMP FILE " + tempFile.getName());
        }

        if (listener != null) {
            listener.onFinish(result);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Stops the request, or the upload that would follow compression, and drops pending progress
     * ticks. State goes back to 0, so start() begins again.
     */
    public synchronized void cancel() {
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
                // progress is estimated from the elapsed time, capped at 1
                double progress = (System.currentTimeMillis() - startTime) / 10000.0;
                if (progress > 1.0) {
                    progress = 1.0;
                }
                listener.onProgress(progress);
            }
            App.mainHandler.postDelayed(this, 500);
        }
    }
}
