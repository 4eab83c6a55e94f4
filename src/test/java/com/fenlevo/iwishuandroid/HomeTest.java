/*
 * Robolectric tests of HomeActivity covering its three tabs, the status extras it is started with,
 * the list of the user's videos with its play and share options, and picking a stored video, which
 * is refused when too long or else handed to UploadActivity and uploaded. The static helpers build
 * on AppTest's start, next, signIn and waitUntil, so tests in other classes can reuse them.
 * Uploads are put on the server straight through soap, while the server's own reply is replaced
 * with serve where the test needs a broken one. pick's metadata and the content resolver's stream
 * are both keyed by the one PICKED URI.
 */
package com.fenlevo.iwishuandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The home tabs, your videos, play and share, picking a video. */
public class HomeTest extends AppTest {

    /**
     * Reads the three tab icons as resource ids: each tab's custom view must be an ImageView, and
     * the Robolectric shadow of its drawable gives the id it was inflated from, so the result can
     * be compared with R.drawable constants.
     */
    static int[] icons(HomeActivity home) {
        int[] icons = new int[3];
        for (int tab = 0; tab < 3; tab++) {
            ImageView image = (ImageView) home.MyTabs.getTabAt(tab).getCustomView();
            icons[tab] = shadowOf(image.getDrawable()).getCreatedFromResId();
        }
        return icons;
    }

    static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.text_current_section)).getText().toString();
    }

    @Test
    public void tabsSwitchThePageTheIconsAndTheTitle() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(1, home.MyPage.getCurrentItem());
        assertEquals("CREATE", title(home));
        // The activity opens on page 1, and in each of the three checks only the selected tab
        // shows its _on drawable while the other two show _off.
        assertArrayEquals(new int[] {R.drawable.videos_off, R.drawable.create_on, R.drawable.account_off}, icons(home));

        home.MyTabs.getTabAt(0).select();
        assertEquals(0, home.MyPage.getCurrentItem());
        assertEquals("YOUR VIDEOS", title(home));
        assertArrayEquals(new int[] {R.drawable.videos_on, R.drawable.create_off, R.drawable.account_off}, icons(home));

        home.MyTabs.getTabAt(2).select();
        assertEquals(2, home.MyPage.getCurrentItem());
        assertEquals("ACCOUNT", title(home));
        assertArrayEquals(new int[] {R.drawable.videos_off, R.drawable.create_off, R.drawable.account_on}, icons(home));
    }

    @Test
    public void anErrorStatusShowsItsMessage() {
        start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("status", 1).putExtra("message", "No camera"));
        assertTrue(ShadowToast.showedToast("APPLICATION ERROR!\nNo camera"));
    }

    /**
     * Uploads straight through the SOAP VideoUpload operation rather than through the screens, so
     * a test can fill the list before the activity starts. The video field is the Base64 of the
     * code's own bytes; for example, GIFT1 sends its five ASCII bytes.
     */
    void uploaded(String code, String password) {
        soap("VideoUpload", "<videocode>" + code + "</videocode><pass>" + password + "</pass><userid>1</userid><video>"
                + Base64.getEncoder().encodeToString(code.getBytes()) + "</video>");
    }

    static ListView videoList(HomeActivity home, int rows) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.ll_video);
        // The list fills asynchronously, so this waits until the adapter is set and holds exactly
        // the expected number of rows; a list with more rows than expected keeps the wait going.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void yourVideosShowsARowForEachUpload() throws Exception {
        signIn();
        uploaded("GIFT1", "rose");
        uploaded("GIFT2", "tulip");
        ListView list = videoList(Robolectric.setupActivity(HomeActivity.class), 2);
        // Each row is expected to show its upload day in dd-MM-yyyy form, which is why the date is
        // formatted this way.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("GIFT" + (i + 1), ((TextView) row.findViewById(R.id.videocode)).getText().toString());
            assertEquals(today, ((TextView) row.findViewById(R.id.uploaded)).getText().toString());
            // Nothing has fetched either mp4 yet, so each row's play count is 0.
            assertEquals("0", ((TextView) row.findViewById(R.id.played)).getText().toString());
            assertEquals(View.GONE, row.findViewById(R.id.loading).getVisibility());
        }
    }

    /**
     * Always clicks row 0, then clicks the entry at the given index in the latest AlertDialog's
     * list, passing that index as both position and id. Option 0 plays the video and option 1
     * shares it.
     */
    static void choose(HomeActivity home, ListView list, int option) {
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
    }

    @Test
    public void aRowPlaysAndSharesItsVideo() throws Exception {
        signIn();
        uploaded("GIFT1", "rose");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = videoList(home, 1);
        // This is the mp4 link the row is expected to hold: the server's /videos/ base followed by
        // the code and .mp4.
        String url = "http://127.0.0.1:18080/videos/GIFT1.mp4";

        choose(home, list, 0);
        // Playing starts VideoStreaming, which is created from the intent that home started. Its
        // VideoView is expected to hold the row's URL and to be in the START state.
        VideoStreaming streaming = start(VideoStreaming.class, next(home, VideoStreaming.class));
        ShadowVideoView video = shadowOf((VideoView) streaming.findViewById(R.id.videoStreaming));
        assertEquals(url, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        choose(home, list, 1);
        // Sharing starts a chooser that wraps an intent carrying the same URL as EXTRA_TEXT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Fixed content URI for the picked video. pick registers its duration metadata under it, and
     * aPickedVideoUploadsItsBytes registers its bytes under it.
     */
    static final Uri PICKED = Uri.parse("content://media/external/video/media/7");

    @Test
    public void aReplyWithoutAStatusShowsAnError() throws Exception {
        signIn();
        // A 200 reply with no status element in it is expected to be treated like a failed
        // connection. The obscure view, which covers the screen while a request runs, must be
        // hidden again afterwards.
        serve(200, "<html>Down for maintenance</html>");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("CONNECTION ERROR!\nCheck your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loginObscureView).getVisibility());
    }

    /**
     * Clicks browse and checks that a GET_CONTENT request was started. It then answers that
     * request with RESULT_OK and PICKED. A duration in milliseconds is registered first, so it is
     * already there when the activity handles the result; a null duration registers nothing.
     */
    static HomeActivity pick(String duration) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.browseButton).performClick();
        Intent getContent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        if (duration != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(home, PICKED),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        shadowOf(home).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(PICKED));
        return home;
    }

    @Test
    public void onlyATooLongVideoIsRefused() {
        // With no duration known, the video is not refused and UploadActivity follows.
        next(pick(null), UploadActivity.class);
        // 33001 ms is refused while 33000 ms is accepted in aPickedVideoUploadsItsBytes, so the
        // cutoff sits at 33000 ms even though the toast says 30 seconds.
        HomeActivity home = pick("33001");
        assertEquals("VIDEO TOO LONG!\nChoose a video of 30 seconds maximum", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aPickedVideoUploadsItsBytes() throws Exception {
        signIn();
        Intent intent = next(pick("33000"), UploadActivity.class);
        assertEquals(PICKED.toString(), intent.getStringExtra("videoURI"));
        byte[] bytes = "the picked video".getBytes();
        // The stream is registered before the upload runs, because the upload is expected to read
        // the video through the content resolver from the PICKED URI that was passed as videoURI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(bytes));
        tieAndUpload(start(UploadActivity.class, intent), "GIFT2", "tulip");
        assertArrayEquals(bytes, server.videoBytes("GIFT2"));
    }
}
