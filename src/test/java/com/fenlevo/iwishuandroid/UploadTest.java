/*
 * Robolectric tests of recording a video, previewing it, tying it to a gift code and uploading it.
 * capture opens VideoCapture from the home screen with recording already started, and upload
 * starts UploadActivity directly on a file path. The credentials tests go through scan to
 * CredentialsActivity: a missing field is caught locally, a wrong password is refused by the
 * server, and the right one uploads the file's bytes. Stopping the server shows how a lost
 * connection is handled, and the last test checks that SuccessActivity returns home.
 */
package com.fenlevo.iwishuandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.blikoon.qrcodescanner.QrCodeActivity;

/** Record, preview, tie to a code and upload, success. */
public class UploadTest extends AppTest {

    /**
     * Presses capture on a fresh home screen and starts the VideoCapture that it launched, then
     * presses record once, so the returned activity is already recording.
     */
    static VideoCapture capture() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.captureButton).performClick();
        VideoCapture capture = start(VideoCapture.class, next(home, VideoCapture.class));
        capture.findViewById(R.id.recordButton).performClick();
        return capture;
    }

    @Test
    public void recordingCountsDownAndHandsTheFileToUpload() {
        VideoCapture capture = capture();
        PieProgressBar pie = (PieProgressBar) capture.findViewById(R.id.pieProgressBar);
        assertTrue(pie.started);
        assertEquals(View.VISIBLE, pie.getVisibility());
        // The pie animation runs 30000 ms, the same span that recordingStopsWhenTheTimeRunsOut
        // idles the looper for.
        assertEquals(30000, pie.theAnimation.getDuration());

        capture.findViewById(R.id.recordButton).performClick();
        assertFalse(pie.started);
        String path = next(capture, UploadActivity.class).getStringExtra("videoURI");
        // The recorded file must sit directly in external storage and end in .mp4.
        assertEquals(Environment.getExternalStorageDirectory(), new File(path).getParentFile());
        assertTrue(path.endsWith(".mp4"));
    }

    @Test
    public void recordingStopsWhenTheTimeRunsOut() {
        VideoCapture capture = capture();
        // Advances the main looper's clock by 30000 ms and runs the tasks that fall due. That
        // alone is expected to end the recording and start UploadActivity, with no second press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        next(capture, UploadActivity.class);
    }

    /**
     * Passes a plain file path as the videoURI extra. HomeTest passes a content URI string there
     * instead.
     */
    static UploadActivity upload(File video) {
        return start(UploadActivity.class, new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
                .putExtra("videoURI", video.getPath()));
    }

    @Test
    public void previewReplaysCancelsAndRecordsAgain() throws Exception {
        UploadActivity upload = upload(File.createTempFile("video", ".mp4"));
        ShadowVideoView preview = shadowOf((VideoView) upload.findViewById(R.id.videoPreview));
        assertEquals(ShadowVideoView.START, preview.getCurrentVideoState());
        View play = upload.findViewById(R.id.playButton);
        // Ending playback through the completion listener, with a null player, must bring back the
        // play button. Pressing it hides the button again and restarts the preview.
        preview.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(View.INVISIBLE, play.getVisibility());
        assertEquals(ShadowVideoView.START, preview.getCurrentVideoState());

        upload.findViewById(R.id.cancelButton).performClick();
        next(upload, HomeActivity.class);
        // A new UploadActivity is needed because the first one has just moved on to HomeActivity.
        UploadActivity again = upload(File.createTempFile("video", ".mp4"));
        again.findViewById(R.id.recordAgainButton).performClick();
        next(again, VideoCapture.class);
    }

    @Test
    public void aCheckedCodeUploadsTheVideosBytes() throws Exception {
        signIn();
        File video = File.createTempFile("video", ".mp4");
        byte[] bytes = "a recorded video".getBytes();
        Files.write(video.toPath(), bytes);
        UploadActivity upload = upload(video);

        Intent check = scan(upload, "https://gift.example/v/GIFT1");
        CredentialsActivity credentials = start(CredentialsActivity.class, check);
        // The code field is filled with GIFT1, the last path segment of the scanned URL.
        assertEquals("GIFT1", ((TextView) credentials.findViewById(R.id.videocodeEditText)).getText().toString());
        TextView button = (TextView) credentials.findViewById(R.id.uploadCredentialsButton);
        assertEquals(((TextView) credentials.findViewById(R.id.credentialsTextView)).getTypeface(), button.getTypeface());
        button.performClick();
        // With the password empty, the warning appears before any request is sent, so only one
        // toast has been shown at this point.
        assertEquals("WARNING!\nInsert both videocode and password", ShadowToast.getTextOfLatestToast());
        type(credentials, R.id.videopasswordEditText, "tulip");
        button.performClick();
        // The second toast is the server's answer. It refuses tulip because this test expects rose
        // as GIFT1's password, as the upload below shows.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("CREDENTIAL ERROR!\nWrong video code or password", ShadowToast.getTextOfLatestToast());
        credentials.findViewById(R.id.closeCredentialsButton).performClick();
        // Closing the credentials screen goes back to UploadActivity with the same video path.
        assertEquals(video.getPath(), next(credentials, UploadActivity.class).getStringExtra("videoURI"));

        tieAndUpload(upload, "GIFT1", "rose");
        assertArrayEquals(bytes, server.videoBytes("GIFT1"));
    }

    @Test
    public void aCancelledScanOrALostConnectionKeepsTheUpload() throws Exception {
        UploadActivity upload = upload(File.createTempFile("video", ".mp4"));
        upload.findViewById(R.id.scanButton).performClick();
        // A cancelled scan must start nothing, so the upload screen stays where it is.
        shadowOf(upload).receiveResult(next(upload, QrCodeActivity.class), Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(upload).getNextStartedActivity());

        // With the server stopped, the credentials request cannot connect. The screen is expected
        // to show the connection toast, hide its obscure view again and stay open.
        server.stop();
        CredentialsActivity credentials = start(CredentialsActivity.class, scan(upload, "https://gift.example/v/GIFT1"));
        type(credentials, R.id.videopasswordEditText, "rose");
        credentials.findViewById(R.id.uploadCredentialsButton).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("CONNECTION ERROR!\nCheck your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, credentials.findViewById(R.id.credentialsObscureView).getVisibility());
        assertFalse(credentials.isFinishing());
    }

    @Test
    public void successGoesBackHome() {
        // The success screen's back button must lead to HomeActivity.
        SuccessActivity success = Robolectric.setupActivity(SuccessActivity.class);
        success.findViewById(R.id.backButton).performClick();
        next(success, HomeActivity.class);
    }
}
