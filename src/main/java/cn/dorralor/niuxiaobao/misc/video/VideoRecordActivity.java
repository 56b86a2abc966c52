/*
 * Records video to a path the caller supplies. The camera opens only after both permission and a
 * created preview surface, so whichever of onRequestPermissionsResult and surfaceCreated arrives
 * second opens it. The record button switches between startRecording and stopRecording depending
 * on whether recorder is set. While recording, the camera is unlocked for the recorder, and
 * releaseRecorder locks it again. Losing the surface discards any recording and releases the
 * camera; a clean stop returns the path and finishes.
 */
package cn.dorralor.niuxiaobao.misc.video;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

import java.io.File;

/**
 * Records a video with the back camera into the path of the "output" extra
 * (MediaStore.EXTRA_OUTPUT) and returns RESULT_OK with the same path under the same key.
 */
public class VideoRecordActivity extends BaseActivity implements SurfaceHolder.Callback {
    private String outputPath;
    private SurfaceHolder holder;
    private TextView recordButton;
    private Camera camera;
    /**
     * Sensor rotation of camera 0 in degrees. It is used for the preview and as the recorded
     * file's orientation hint.
     */
    private int cameraOrientation;
    /**
     * Set only from startRecording until releaseRecorder; onClick uses it to tell start from stop.
     */
    private MediaRecorder recorder;
    /** The camera opens once both hold: CAMERA and RECORD_AUDIO granted, and the surface created. */
    private boolean permitted, surfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        // Read once. The recorder writes to this path, it is returned to the caller, or it is
        // deleted when a recording is dropped.
        outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

        SurfaceView preview = (SurfaceView) findViewById(R.id.sv_preview);
        holder = preview.getHolder();
        holder.addCallback(this);
        recordButton = (TextView) findViewById(R.id.tv_record);
        // The activity itself is the listener; clicks on other views go to BaseActivity through
        // super.onClick.
        recordButton.setOnClickListener(this);
        // Asked before the surface exists; the camera then waits for surfaceReady.
        checkCameraPermission();
    }

    /**
     * Below Android M, or when both permissions are already granted, the granted result is fed
     * straight into onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
            // Calling the callback directly gives one path for both the already-granted case and
            // the asked case; the request code is not checked there.
            onRequestPermissionsResult(1, permissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        } else {
            requestPermissions(permissions, 1);
        }
    }

    /** A refused (or interrupted) request closes the screen as a camera that cannot open does. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request can come back with empty arrays, which the length check treats as
        // refused.
        permitted = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
        if (!permitted) {
            MiscHelper.showToast(this, "无法打开相机");
            finish();
        } else if (surfaceReady) {
            openCamera();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_record) {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Always opens camera id 0.
     */
    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            cameraOrientation = info.orientation;
            camera = Camera.open(0);
            // The screen is held in portrait, so the preview turns by the sensor's orientation.
            camera.setDisplayOrientation(cameraOrientation);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // releaseCamera also covers a camera that opened but then failed in setPreviewDisplay
            // or startPreview.
            releaseCamera();
            MiscHelper.showToast(this, "无法打开相机");
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        // unlock hands the camera to MediaRecorder. releaseRecorder locks it back, so every path
        // after this line must end there.
        camera.unlock();
        recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);
            // MediaRecorder needs the sources set before setProfile, and setProfile before
            // setOutputFile and prepare. Reordering these calls makes a setter or prepare throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // 480p keeps a video of a few minutes under the 50 MB the upload accepts.
            int quality = CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
            recorder.setProfile(CamcorderProfile.get(0, quality));
            recorder.setOutputFile(outputPath);
            // Only written into the file's metadata; the frames themselves stay in sensor
            // orientation.
            recorder.setOrientationHint(cameraOrientation);
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // Resets the recorder and relocks the camera, so the preview keeps running for another
            // try.
            releaseRecorder();
            MiscHelper.showToast(this, "无法录制视频");
            return;
        }
        recordButton.setText(R.string.video_stop);
    }

    /**
     * Returns the file when the recording stopped cleanly; a recording too short to hold a frame
     * is dropped and the screen stays for another try.
     */
    private void stopRecording() {
        boolean recorded = true;
        try {
            // stop throws a RuntimeException when no valid data was received, as happens when it
            // follows start almost at once.
            recorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        releaseRecorder();
        recordButton.setText(R.string.video_record);
        if (recorded) {
            Intent result = new Intent();
            result.putExtra(MediaStore.EXTRA_OUTPUT, outputPath);
            setResult(RESULT_OK, result);
            finish();
        } else {
            // The unusable file is removed so that the caller never receives it.
            new File(outputPath).delete();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            // camera is not null here, because startRecording returns before creating a recorder
            // when there is no camera.
            camera.lock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (permitted) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The surface goes away when the screen is left: a recording in progress is dropped.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A failing stop is ignored, since the file is deleted either way.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
            }
            releaseRecorder();
            recordButton.setText(R.string.video_record);
            new File(outputPath).delete();
        }
        surfaceReady = false;
        // Runs after releaseRecorder has locked the camera back; surfaceCreated reopens it when
        // the screen returns.
        releaseCamera();
    }
}
