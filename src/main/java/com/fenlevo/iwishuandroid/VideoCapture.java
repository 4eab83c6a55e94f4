/*
 * Opens the camera when created, shows its preview once the surface exists, and toggles recording
 * from a single button. Recording hands the camera to a MediaRecorder that writes an MP4 to
 * external storage. It also schedules a timeout on the Handler, which stops the recording after
 * max_video_duration milliseconds unless the button stops it first. Stopping releases recorder and
 * camera and passes the file path to UploadActivity. If the camera cannot be opened or the
 * recorder cannot be started, the activity returns to HomeActivity with status 1 and a message.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a video of at most max_video_duration ms with the camera, while the PieProgressBar
 * counts down, then hands the file's path to UploadActivity.
 */
public class VideoCapture extends Activity implements SurfaceHolder.Callback {

    private static final String LOGTAG = "VIDEOCAPTURE";

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder previewHolder;
    private PieProgressBar pieProgressBar;
    private Button recordButton;
    private String videoPath;
    /**
     * True between a successful recorder.start and stopRecording; record uses it to choose which
     * of the two to call.
     */
    private boolean recording = false;
    private int max_video_duration;
    private final Handler timeoutHandler = new Handler();

    // stops the recording when the time runs out
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);

        Typeface LatoBold = Typeface.createFromAsset(getAssets(), "font/Lato-Bold.ttf");
        max_video_duration = getResources().getInteger(R.integer.max_video_duration);

        pieProgressBar = (PieProgressBar)findViewById(R.id.pieProgressBar);
        recordButton = (Button)findViewById(R.id.recordButton);
        recordButton.setTypeface(LatoBold);

        try {
            // Camera.open opens the first back-facing camera and returns null when there is none,
            // so both the exception and the null case lead home.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(LOGTAG, "Camera error: " + e.getMessage());
        }
        if (camera == null) {
            goHomeActivity(1, "The camera can't be opened");
            // Returning skips registering the surface callback, so surfaceCreated never runs with
            // a null camera.
            return;
        }

        previewHolder = ((SurfaceView)findViewById(R.id.cameraPreview)).getHolder();
        previewHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can only be attached once the surface exists, which is why it starts
            // here and not in onCreate.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(LOGTAG, "Preview error: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    //press the record button: starts, or stops, the recording
    public void record(View v) {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        Log.d(LOGTAG, "Start recording...");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        videoPath = Environment.getExternalStorageDirectory().getPath() + "/VIDEO_" + dateFormat.format(new Date()) + ".mp4";
        try {
            // The camera must be unlocked before setCamera can use it. The setters follow the
            // order MediaRecorder requires: sources, then output format, then encoders and file,
            // then prepare and start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(previewHolder.getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(LOGTAG, "Recorder error: " + e.getMessage());
            releaseCamera();
            goHomeActivity(1, "The video can't be recorded");
            return;
        }
        recording = true;
        recordButton.setText("STOP");
        pieProgressBar.setVisible(View.VISIBLE);
        pieProgressBar.startToAnimate(max_video_duration);
        // The timeout uses the same duration as the pie animation, so recording stops when the
        // countdown ends.
        timeoutHandler.postDelayed(timeout, max_video_duration);
    }

    private void stopRecording() {
        Log.d(LOGTAG, "Stop recording...");
        // The timeout is removed first, so a manual stop is not followed by the timeout calling
        // this method again after the recorder is released.
        timeoutHandler.removeCallbacks(timeout);
        recording = false;
        pieProgressBar.stopAnimating();
        recorder.stop();
        releaseCamera();

        //OPEN UPLOAD ACTIVITY
        Intent finishIntent = new Intent(this, UploadActivity.class);
        // Despite its name, the videoURI extra carries a plain file path.
        finishIntent.putExtra("videoURI", videoPath);
        startActivity(finishIntent);
        Log.d(LOGTAG, "Finishing the video capture activity now...");
        finish();
    }

    private void releaseCamera() {
        // Each field is set to null after release, so a later call does nothing, as when onDestroy
        // follows stopRecording.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void goHomeActivity(int status, String message) {
        Intent finishIntent = new Intent(this, HomeActivity.class);
        finishIntent.putExtra("status", status);
        finishIntent.putExtra("message", message);
        startActivity(finishIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back leaves through HomeActivity with status 0 and no message, instead of the default
        // back navigation.
        goHomeActivity(0, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending timeout is cancelled here so stopRecording cannot run after destruction, and
        // the camera and recorder are freed if they are still held.
        timeoutHandler.removeCallbacks(timeout);
        releaseCamera();
    }
}
