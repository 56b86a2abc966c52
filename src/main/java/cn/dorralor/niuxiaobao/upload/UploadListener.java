/*
 * Upload callbacks: progress from 0 to 1, then data or null.
 */
package cn.dorralor.niuxiaobao.upload;

public interface UploadListener {
    public void onProgress(double progress);
    public void onFinish(String url);
}
