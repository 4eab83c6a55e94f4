/*
 * Fetches the signed-in user's video list from a SOAP web service and shows it in a list with play
 * and share actions. onCreateView and onResume both call getVideoList with the id and email stored
 * in shared preferences. getVideoList builds the request envelope, shows a blocking overlay and
 * starts backgroundSOAPRequest. That task posts the request off the UI thread and keeps the
 * response in its fields. Its onPostExecute then checks the HTTP status and the status element,
 * hides the overlay, parses the body with parseXML and binds the resulting videos to an
 * AdapterVideos.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentYourVideos extends Fragment {

    /**
     * Read from shared preferences in onCreateView and reused by onResume; an absent key yields an
     * empty string, which getVideoList rejects.
     */
    String userid , email ;
    private static final String LOGTAG = "YourVideosActivity";
    /**
     * Overlay shown while a request is in flight; it is toggled only through obscuredWaiting.
     */
    private RelativeLayout loginObscureView;
    private ListView ll_video;
    private AdapterVideos adapter;
    public SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_your_video, container, false);

        // Replaces this thread's StrictMode policy with one that permits everything. The task
        // below reads the response body in the background, and onPostExecute parses the copy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        loginObscureView = (RelativeLayout) view.findViewById(R.id.loginObscureView);
        ll_video = (ListView)view.findViewById(R.id.ll_video);


        // This is the same preferences file that HomeActivity.logout clears, so after a logout
        // both values fall back to the empty default.
        settings = getActivity().getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE);

        userid = settings.getString("id","");
        email = settings.getString("email", "");
        getVideoList(userid, email);

        return view;


    }

    /**
     * Validates the credentials, builds the VideoList SOAP envelope and starts the request. The
     * result arrives later in backgroundSOAPRequest.onPostExecute, not as a return value.
     */
    public void getVideoList(String userid, String email) {
        System.out.println("get video list...");

        // Empty values, such as the defaults after a logout, stop here with a warning toast and no
        // network call, so the overlay is never shown.
        if ( (email.length() == 0) || (userid.length() == 0) ) {
            Toast infoToast = Toast.makeText(getActivity(), "WARNING!\nInsert both username and password", Toast.LENGTH_SHORT);
            TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
            if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
            infoToast.setGravity(Gravity.BOTTOM, 0, 40);
            infoToast.show();
            return;
        }

        // The formatted time only goes to the log; it is not part of the envelope.
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp=dateFormat.format(now);
            Log.d(LOGTAG, "Formatted timestamp:" + timeStamp);

            String tmpRequestString = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"https://www.videoapp.example/flex/FixedPages/Common/\">\n";
            tmpRequestString += "<soapenv:Header/>\n";
            tmpRequestString += "<soapenv:Body>\n";
            tmpRequestString += "<com:VideoList>";
            tmpRequestString += "<in>\n";
            // htmlEncode escapes XML-special characters, so a value like a&b becomes a&amp;b and
            // can't break the envelope's markup.
            tmpRequestString += "<userid>" + TextUtils.htmlEncode(userid) + "</userid>\n";
            tmpRequestString += "<email>" + TextUtils.htmlEncode(email) + "</email>\n";
            tmpRequestString += "</in>\n";
            tmpRequestString += "</com:VideoList>\n";
            tmpRequestString += "</soapenv:Body>\n";
            tmpRequestString += "</soapenv:Envelope>";

            try {
                // The overlay goes up before the task starts; the task's onPostExecute is what
                // normally hides it again.
                obscuredWaiting(true);
                String wsURL = getString(R.string.ws_url);
                // params[0] is the endpoint URL and params[1] the envelope body, the order
                // doInBackground reads them in. This catch only sees exceptions raised while
                // starting the task; network failures surface later through somethingGoesWrong.
                new backgroundSOAPRequest(getActivity()).execute(wsURL, tmpRequestString);
            } catch (Exception e) {
                obscuredWaiting(false);
                Toast infoToast = Toast.makeText(getActivity(), "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                infoToast.setGravity(Gravity.CENTER, 0, 0);
                infoToast.show();
            }

        }



    /**
     * Walks the pull parser's events once and returns one Video per videodata element. A videodata
     * start tag opens a new Video, each known child tag fills one field from its text, and the
     * videodata end tag appends it. Child tags seen before any videodata, and unknown tags, are
     * skipped. A response with no videodata elements yields an empty list.
     */
    private ArrayList<Video> parseXML(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        ArrayList<Video> videolist = null;
        int eventType = parser.getEventType();
        Video currentVideo = null;

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    // The parser reports START_DOCUMENT first after setInput, so the list exists
                    // before any video is added.
                    videolist = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    if (name.equals("videodata")){
                        currentVideo = new Video();
                    } else if (currentVideo != null){
                        if (name.equals("idvideo")){
                            // nextText reads the element's text and leaves the parser on its
                            // END_TAG, so the next() at the bottom of the loop moves past that
                            // element.
                            currentVideo.idvideo = parser.nextText();
                        } else if (name.equals("mp4")){
                            currentVideo.mp4 = parser.nextText();
                        } else if (name.equals("web")){
                            currentVideo.web = parser.nextText();
                        } else if (name.equals("ogv")){
                            currentVideo.ogv = parser.nextText();
                        } else if (name.equals("thumbnail")){
                            currentVideo.thumbnail = parser.nextText();
                        } else if (name.equals("uploaded")){
                            currentVideo.uploaded = parser.nextText();
                        } else if (name.equals("firstplayed")){
                            currentVideo.firstplayed = parser.nextText();
                        } else if (name.equals("lastplayed")){
                            currentVideo.lastplayed = parser.nextText();
                        } else if (name.equals("played")){
                            currentVideo.played = parser.nextText();
                        } else if (name.equals("videocode")){
                            currentVideo.videocode = parser.nextText();
                        } else if (name.equals("passcode")){
                            currentVideo.passcode = parser.nextText();
                        } else if (name.equals("urlnopass")){
                            currentVideo.urlnopass = parser.nextText();
                        } else if (name.equals("urlwpass")){
                            currentVideo.urlwpass = parser.nextText();
                        } 
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // currentVideo is not cleared here; the next videodata start tag replaces it
                    // with a fresh object.
                    if (parser.getName().equalsIgnoreCase("videodata") && currentVideo != null){
                        videolist.add(currentVideo);
                    }
            }
            eventType = parser.next();
        }
        return videolist;
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout space.
     */
    private void obscuredWaiting(boolean waiting) {
        if (waiting == true) {
            loginObscureView.setVisibility(View.VISIBLE);
        } else {
            loginObscureView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getVideoList(userid, email);
    }

    /**
     * Runs the HTTP POST on a background thread and hands the outcome to onPostExecute through its
     * fields rather than the return value. httpResponse holds the buffered response and
     * somethingGoesWrong records any exception. AsyncTask runs onPostExecute on the UI thread
     * after doInBackground finishes, so the fields are set before they are read.
     */
    class backgroundSOAPRequest extends AsyncTask<String, String, String> {
        HttpPost httppost;
        HttpClient httpclient;
        StringEntity se;
        BasicHttpResponse httpResponse;
        Activity parentActivity;
        boolean somethingGoesWrong;

        public backgroundSOAPRequest (Activity activity) {parentActivity = activity;}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Reset at the start of each run; any exception below sets it, leaving
                // httpResponse unset or incomplete.
                somethingGoesWrong = false;
                Log.d(LOGTAG, "Connecting to: " + params[0]);
                httppost = new HttpPost(params[0]);
                // The body is encoded as UTF-8, matching the charset declared in the Content-Type
                // header below.
                se = new StringEntity(params[1], "UTF-8");
                se.setContentType("text/xml");
                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
                httppost.setHeader("SOAPAction", "");
                // The header value is the Base64 of a fixed string; NO_WRAP keeps the encoder from
                // appending a line break, which would corrupt the header.
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
                httppost.setEntity(se);
                httpclient = new DefaultHttpClient();
                Log.d(LOGTAG, "Sending:" + params[1]);
                httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
                // Buffering copies the body into memory, so it can still be read in onPostExecute
                // after the connection manager is shut down on the next line.
                httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                somethingGoesWrong = true;
            }
            // Always returns null; onPostExecute reads httpResponse instead of its argument.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {
            if (!somethingGoesWrong){
                try {
                    Log.d(LOGTAG, httpResponse.getStatusLine().toString());
                    Toast infoToast;
                    TextView infoText;
                    // Only 200 leads to parsing; 401 and 500 get their own messages and any other
                    // code gets the generic one.
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    String returnString = EntityUtils.toString(httpResponse.getEntity());
                    int startIndex, endIndex;
                    switch (statusCode) {
                        case 200:
                            Log.d(LOGTAG, "VideoList downloaded succesfully!");
                            //status
                            startIndex = returnString.indexOf("<status>");
                            endIndex = returnString.indexOf("</status>");
                            // The text between the tags is taken by position. For
                            // "<status>true</status>" at index 0, this is substring(8, 12), which
                            // is "true". If a tag is absent, indexOf returns -1 and substring
                            // throws StringIndexOutOfBoundsException, which the connection error
                            // handler below catches.
                            String responseCode = returnString.substring("<status>".length() + startIndex, endIndex);
                            Log.d(LOGTAG, "status:" + responseCode);
                            // Only an exact "false" counts as failure; any other status text, such
                            // as "true", goes on to parse the list.
                            if (responseCode.compareTo("false") == 0) {
                                obscuredWaiting(false);
                                //message
                                startIndex = returnString.indexOf("<message>");
                                endIndex = returnString.indexOf("</message>");
                                // Same position-based extraction as for status; a missing message
                                // tag throws into the connection error handler.
                                String errorMessage = returnString.substring("<message>".length() + startIndex, endIndex);
                                infoToast = Toast.makeText(parentActivity, "DOWNLOAD ERROR!\n" + errorMessage, Toast.LENGTH_SHORT);
                                infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                                if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                                infoToast.setGravity(Gravity.CENTER, 0, 0);
                                infoToast.show();
                                return;
                            }
                            // Hidden before parsing, so neither success nor a parse error leaves
                            // the screen blocked.
                            obscuredWaiting(false);

                            try
                            {
                                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                                XmlPullParser parser = pullParserFactory.newPullParser();

                                // The whole SOAP response, envelope included, goes to the parser;
                                // parseXML only reacts to the video element names.
                                parser.setInput(new StringReader (returnString ));
                                final ArrayList<Video> videolist = parseXML(parser);


                                // With no videos, the ListView keeps whatever adapter it already
                                // had.
                                if(videolist != null && videolist.size() > 0){


                                    // The cast requires the hosting activity to be HomeActivity.
                                    adapter = new AdapterVideos(((HomeActivity)getActivity()), videolist);
                                    ll_video.setAdapter(adapter);

                                    ll_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                                            // position indexes the same list that was given to the
                                            // adapter, so the clicked row and the video match.
                                            final Video v = videolist.get(position);
                                            // Rows whose mp4 value lacks ".mp4" open no dialog.
                                            if (v.mp4.contains(".mp4")) {
                                                final CharSequence[] items = {"Play", "Share"};
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light));
                                                    builder.setTitle("Select Option");
                                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Log.e("value is", "" + which);
                                                            // which is the index into items: 0 plays the mp4 URL
                                                            // in VideoStreaming, and 1 shares it as plain text
                                                            // through a chooser.
                                                            switch (which) {
                                                                case 0:
                                                                    Intent intent = new Intent(getActivity(), VideoStreaming.class);
                                                                    intent.putExtra("url", v.mp4);
                                                                    startActivity(intent);
                                                                    break;
                                                                case 1:
                                                                    Intent i = new Intent(Intent.ACTION_SEND);
                                                                    i.setType("text/plain");
                                                                    i.putExtra(Intent.EXTRA_SUBJECT, "VIDEOAPP Say it with a video" );
                                                                    i.putExtra(Intent.EXTRA_TEXT, v.mp4);
                                                                    startActivity(Intent.createChooser(i, "Share Video"));
                                                                    break;
                                                            }
                                                        }
                                                    });
                                                    builder.show();
                                            }
                                        }
                                    });


                                }

                            }
                            catch (XmlPullParserException e) {
                                // The overlay was already hidden above, so the screen is not left
                                // blocked.
                                e.printStackTrace();
                                infoToast = Toast.makeText(parentActivity, "DOWNLOAD ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                                infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                                if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                                infoToast.setGravity(Gravity.CENTER, 0, 0);
                                infoToast.show();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }

                            break;

                        case 401:
                            obscuredWaiting(false);
                            infoToast = Toast.makeText(parentActivity, "AUTHORIZATION ERROR!\nYou are trying an unauthorized access", Toast.LENGTH_SHORT);
                            infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                            if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER, 0, 0);
                            infoToast.show();
                            break;

                        case 500:
                            obscuredWaiting(false);
                            infoToast = Toast.makeText(parentActivity, "SERVER ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                            infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                            if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER, 0, 0);
                            infoToast.show();
                            break;

                        default:
                            obscuredWaiting(false);
                            infoToast = Toast.makeText(parentActivity, "GENERIC ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                            infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                            if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER, 0, 0);
                            infoToast.show();
                    }
                }
                catch(IOException | StringIndexOutOfBoundsException e)
                {
                    obscuredWaiting(false);
                    Toast infoToast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                    TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                    if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                    infoToast.setGravity(Gravity.CENTER, 0, 0);
                    infoToast.show();
                }

            } else {
                // request failed in the background; report it on the UI thread
                obscuredWaiting(false);
                Toast infoToast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                infoToast.setGravity(Gravity.CENTER, 0, 0);
                infoToast.show();
            }

        }
    }


}
