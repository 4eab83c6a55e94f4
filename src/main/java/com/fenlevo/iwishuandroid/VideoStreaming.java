/*
 * Streams the video at the URL passed in the intent's url extra in a VideoView with standard
 * playback controls.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the URL given in the "url" extra.
 */
public class VideoStreaming extends Activity {

    private static final String LOGTAG = "VideoStreaming";

    private VideoView videoStreaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_streaming);

        String url = getIntent().getStringExtra("url");
        Log.d(LOGTAG, "Playing:" + url);

        videoStreaming = (VideoView)findViewById(R.id.videoStreaming);
        MediaController mediaController = new MediaController(this);
        // The controller bar is positioned against the VideoView it controls.
        mediaController.setAnchorView(videoStreaming);
        videoStreaming.setMediaController(mediaController);
        videoStreaming.setVideoURI(Uri.parse(url));
        videoStreaming.requestFocus();
        // start is called right away, because VideoView holds playback until the media has been
        // prepared.
        videoStreaming.start();
    }
}
