/*
 * Previews a recorded or picked video and uploads it as a SOAP request once a video code is known.
 * The code comes from a QR scan, whose last path segment goes to CredentialsActivity; the code and
 * password it returns start the upload. startVideoUpload reads the whole file, Base64-encodes it,
 * adds a timestamp and a hash, and builds the XML envelope. multipartBackgroundSOAPRequest posts
 * that XML off the main thread, moves the progress bar and parses the reply's status and message
 * tags. A grey overlay stays up from the moment credentials come back until the upload ends, fails
 * or is cancelled.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.blikoon.qrcodescanner.QrCodeActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Implements OnCompletionListener so the preview can report when playback ends; onCreate registers
 * this activity as that listener.
 */
public class UploadActivity extends Activity implements MediaPlayer.OnCompletionListener{

    /**
     * Request code for the credentials form; onActivityResult tells its result apart from the QR
     * scanner's by comparing against this value and REQUEST_CODE_QR_SCAN.
     */
    private static final int TAG_CHECK_REQUEST = 1;
    // UI references.
    private VideoView videoPreview;
    private ImageView playButton;
    private ImageView videoFrame;
    private RelativeLayout uploadObscureView;
    private ProgressBar uploadProgressBar;
    private String videoURIString; // The URI of the video on the external storage
    /**
     * Set only from a successful credentials result and read by startVideoUpload for both the XML
     * body and the hash input.
     */
    private String videoCode;
    private String videoPassword;
    private TextView UploadingTextView;

    /**
     * Replaced by a new task on every startVideoUpload call; cancelUpload cancels whichever task
     * was stored last.
     */
    private multipartBackgroundSOAPRequest currentMPSOAPRequest;
    private backgroundSOAPRequest currentBackgroundSOAPRequest;
    /**
     * Loaded inside startVideoUpload, not in onCreate, so it is unset until the first upload
     * starts.
     */
    public SharedPreferences settings;

    private final static String LOGTAG = "UploadActivity";

    private static final int REQUEST_CODE_QR_SCAN = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // Lifts every StrictMode thread check for the main thread, so disk and network calls made
        // on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        videoURIString = getIntent().getStringExtra("videoURI");
        if(videoURIString!=null)
            Log.d(LOGTAG, "Preview of:" + videoURIString);

        Typeface LatoBold = Typeface.createFromAsset(getAssets(), "font/Lato-Bold.ttf");

        videoPreview = (VideoView)findViewById(R.id.videoPreview);
        playButton = (ImageView)findViewById(R.id.playButton);
        uploadObscureView = (RelativeLayout)findViewById(R.id.uploadObscureView);
        uploadProgressBar = (ProgressBar)findViewById(R.id.uploadProgressBar);
        UploadingTextView = (TextView)findViewById(R.id.UploadingTextView);
        UploadingTextView.setTypeface(LatoBold);
        //get the local video file requested
        videoPreview.setVideoURI(Uri.parse(videoURIString));
        videoPreview.setOnCompletionListener(this);
        // Playback starts at once; when it ends, onCompletion shows the play button so replay can
        // restart it.
        videoPreview.start();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(LOGTAG,"onResume");
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d(LOGTAG,"onPause");
    }


    //stop the video playback
    private void stopPlayback()
    {
        videoPreview.stopPlayback();
        videoPreview.seekTo(1); // Prepare the video to be played (showing the first video frame on screen)
        playButton.setVisibility(View.VISIBLE);//show the play button on the screen
    }

    //press the cancel button
    public void cancel(View v) {
        Log.d(LOGTAG, "Cancel...");
        //OPEN HOMEACTIVITY
        Intent finishIntent = new Intent(UploadActivity.this,HomeActivity.class);
        // HomeActivity receives a status extra of 0 here, as VideoCapture does in recordagain.
        finishIntent.putExtra("status", 0);
        startActivity(finishIntent);
        Log.d(LOGTAG,"Finishing the upload/preview activity now...");
        // Finishing takes the preview off the back stack, so pressing back on HomeActivity does
        // not return here.
        finish();
    }

    //press the record again button
    public void recordagain(View v) {
        Log.d(LOGTAG, "Record again...");
        //OPEN VideoCapture Activity again
        Intent finishIntent = new Intent(UploadActivity.this,VideoCapture.class);
        finishIntent.putExtra("status", 0);
        startActivity(finishIntent);
        Log.d(LOGTAG,"Finishing the upload/preview activity now...");
        finish();
    }

    //press the scan Qrcode button
    public void scanQRcode(View v) {
        Intent i = new Intent(UploadActivity.this, QrCodeActivity.class);
        // The scanned text comes back in onActivityResult under REQUEST_CODE_QR_SCAN.
        startActivityForResult(i, REQUEST_CODE_QR_SCAN);
    }

    /**
     * Stops the preview first so it does not keep playing behind the form; the code and the video
     * URI go to CredentialsActivity, and its answer arrives under TAG_CHECK_REQUEST.
     */
    public void requestTagCheck(String videocode)
    {
        stopPlayback();// stop the playback here

        Log.d(LOGTAG, "Opening credentials form for tag checking...");
        Intent finishIntent = new Intent(UploadActivity.this,CredentialsActivity.class);
        finishIntent.putExtra("videocode", videocode);
        finishIntent.putExtra("videoURI", videoURIString);
        startActivityForResult(finishIntent,TAG_CHECK_REQUEST);
    }

    //replay again the video
    public void replay(View v)  {
        Log.d(LOGTAG, "Replay...");
        playButton.setVisibility(View.INVISIBLE);//hide the play button again
        videoPreview.seekTo(0);//go back to the start
        videoPreview.start();//restart the video
    }

    //result from an activity with a return value
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode==TAG_CHECK_REQUEST) {
            if(resultCode==RESULT_OK) //ok!
            {
                // The result keys are videoCode and videoPassword, which differ in case from the
                // videocode key sent in requestTagCheck.
                videoCode = data.getStringExtra("videoCode");
                videoPassword = data.getStringExtra("videoPassword");
                // The overlay is shown before the file is read, so it covers the screen during
                // reading and encoding as well as the transfer.
                obscuredWaiting(true);
                startVideoUpload();
            }
        }
        else if(requestCode == REQUEST_CODE_QR_SCAN){
            // A cancelled scan or one with no data returns quietly and leaves the preview as it
            // was.
            if(resultCode != RESULT_OK || data==null)
                return;
            //Getting the passed result
            String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult");
            // Keeps the text after the last slash: a/b/XYZ123 gives XYZ123, and text with no slash
            // gives lastIndexOf -1, so substring(0) keeps the whole string.
            String videocode = result.substring(result.lastIndexOf("/")+1);
            requestTagCheck(videocode);
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Lets the user see playback has ended; replay hides the button again.
        playButton.setVisibility(View.VISIBLE);
    }

    //cancel the upload process
    public void cancelUpload(View v)
    {
        Log.d(LOGTAG, "Upload canceled...");
        obscuredWaiting(false);
        // cancel(true) interrupts the background transfer; AsyncTask then calls onCancelled
        // instead of onPostExecute, so no result toast appears.
        currentMPSOAPRequest.cancel(true);
    }

    //escape XML special characters of user supplied values
    private static String xmlEscape(String value)
    {
        // htmlEncode escapes characters such as less-than, greater-than and ampersand so a code or
        // password cannot break the XML; a null value stays null and is concatenated as the text
        // null.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    private void startVideoUpload()
    {
        settings = getSharedPreferences(getString(R.string.settings_file_name), MODE_PRIVATE);
        // A missing id gives an empty string, which is sent as an empty userid element.
        String userID = settings.getString("id", "");


        // The whole video is collected in memory before encoding, 8192 bytes per read.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // a picked video comes as a content:// URI, a recorded one as a plain file path
        Uri myUri = Uri.parse(videoURIString.contains("://") ? videoURIString : "file://"+videoURIString);
        try {

            InputStream inputStream = getContentResolver().openInputStream(myUri);
            while (true) {
                int bytesRead = inputStream.read(buffer);
                // read returns -1 only at end of stream; a read of 0 bytes just loops again.
                if (bytesRead == -1) {
                    break;
                }
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the overlay is hidden and the method returns before any request is
            // built.
            obscuredWaiting(false);
            Toast toast = Toast.makeText(this, "UPLOAD ERROR!\nThe video can't be read", Toast.LENGTH_SHORT);
            TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
            if( myText != null) myText.setGravity(Gravity.CENTER_HORIZONTAL);
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            return;
        }
        byte[] bytes = output.toByteArray();
        // NO_WRAP keeps the Base64 text on one line with no breaks; every 3 input bytes become 4
        // characters, so a 3 MB video becomes about 4 MB of text.
        String encodedVideo = Base64.encodeToString(bytes, Base64.NO_WRAP);

        //formatting the timestamp into the right format
        Date now = new Date();
        // Gives 14 digits, from four-digit year down to seconds, on a 24-hour clock; the same
        // string goes into the hash and the ts element.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = dateFormat.format(now);
        Log.d(LOGTAG,"Formatted timestamp:" + timeStamp);

        //creating the security hash
        String toHash = videoCode + videoPassword + timeStamp + "<hash-salt>";
        // The hash input joins code, password, timestamp and a fixed suffix in that order, using
        // the raw, unescaped code and password.
        String hash = Utilities.md5(toHash);

        //create the xml string
        String soapRequest="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"https://www.clipservice.example/flex/FixedPages/Common/\">\n";
        soapRequest += "<soapenv:Header/>\n";
        soapRequest += "<soapenv:Body>\n";
        soapRequest += "<com:VideoUpload>";
        soapRequest += "<in>\n";
        // The appid, email, mobile and lingua elements are always sent empty.
        soapRequest += "<appid></appid>\n";
        // User-supplied values pass through xmlEscape; the timestamp is digits only and Base64
        // text uses only letters, digits, plus, slash and equals, so those parts are not escaped.
        soapRequest += "<videocode>" + xmlEscape(videoCode) + "</videocode>\n";
        soapRequest += "<pass>" + xmlEscape(videoPassword) + "</pass>\n";
        soapRequest += "<ts>" + timeStamp + "</ts>\n";
        soapRequest += "<hash>" + hash + "</hash>\n";
        soapRequest += "<email></email>\n";
        soapRequest += "<mobile></mobile>\n";
        soapRequest += "<lingua></lingua>\n";
        soapRequest += "<userid>"+xmlEscape(userID)+"</userid>\n";
        soapRequest += "<video>" + encodedVideo + "</video>\n";
        soapRequest += "</in>\n";
        soapRequest += "</com:VideoUpload>\n";
        soapRequest += "</soapenv:Body>\n";
        soapRequest += "</soapenv:Envelope>";

        //hide the password before logging the request
        String loggedRequest = soapRequest.replace("<pass>" + xmlEscape(videoPassword) + "</pass>", "<pass>***</pass>");
        Log.d(LOGTAG, loggedRequest);//print the complete XML string for debug

        //record the request in a log file
        try {
            // Overwrites the same file on each upload; any failure here is only printed, so the
            // upload still goes ahead.
            PrintWriter out = new PrintWriter(Environment.getExternalStorageDirectory().getPath()+"/SOAPRequest.txt");
            out.print(loggedRequest);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //sending the request
        try {
            String wsURL = getString(R.string.ws_url);
            // A fresh task each time, because an AsyncTask instance can run only once.
            currentMPSOAPRequest = new multipartBackgroundSOAPRequest(this);
            // The task reads params[0] as the endpoint URL and params[1] as the XML body.
            currentMPSOAPRequest.execute(wsURL,soapRequest);
        } catch (Exception e) {
            // Catches exceptions thrown while the task is being started, not failures inside the
            // transfer, which onPostExecute reports.
            obscuredWaiting(false);
            Toast toast = Toast.makeText(this, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
            TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
            if( myText != null) myText.setGravity(Gravity.CENTER_HORIZONTAL);
            toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }


    }//startVideoUpload end


    //manage obscured waiting
    private void obscuredWaiting(boolean enabled){
        // The overlay becomes VISIBLE while an upload is pending and INVISIBLE otherwise.
        if(enabled){
            uploadObscureView.setVisibility(View.VISIBLE);
        }
        else { //disable
            uploadObscureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only logs; it does nothing else.
     */
    public void discardClick(View v)
    {
        Log.d(LOGTAG, "Discarded click!");
    }

    //upload successful
    private void uploadSuccessful()
    {
        //OPEN SUCCESS ACTIVITY
        Intent finishIntent = new Intent(UploadActivity.this,SuccessActivity.class);
        startActivity(finishIntent);
        // Finishing means back from SuccessActivity does not return to this preview.
        finish();
    }


    /**
     * Streams the XML in 1024-byte chunks over HttpURLConnection so progress can be reported; the
     * outcome is kept in fields, not in the return value.
     */
    class multipartBackgroundSOAPRequest extends AsyncTask<String, Integer, String> {

        HttpPost httppost;
        HttpClient httpclient;
        BasicHttpResponse httpResponse;
        HttpURLConnection connection;
        /**
         * HTTP status read in doInBackground and switched on in onPostExecute.
         */
        int resultCode;
        StringEntity se;
        /**
         * Filled only when the reply has a body; a non-200 reply with no error stream leaves it
         * unset, and only the 200 branch reads it.
         */
        StringBuffer response;
        Activity parentActivity;
        /**
         * Set when any exception reaches the catch in doInBackground; onPostExecute then shows a
         * generic error and skips the status switch.
         */
        boolean somethingGoesWrong;

        /**
         * The activity must be an UploadActivity, since later callbacks cast it to reach the
         * progress bar and the private overlay and success methods.
         */
        public multipartBackgroundSOAPRequest(Activity activity) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(LOGTAG,"Upload cancelled by user!");
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                // prepare variables
                byte[] payLoad = params[1].getBytes("UTF8");

                // Create connection
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type",
                        "text/xml;charset=UTF-8");
                connection.setRequestProperty("Content-Length",
                        Integer.toString(payLoad.length));
                connection.setRequestProperty("SOAPAction", "");
                // Basic authorization built from a fixed credential string encoded on one line.
                connection.setRequestProperty("Authorization","Basic " + Base64.encodeToString("<api-user>:<api-password>".getBytes(),Base64.NO_WRAP));
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Fixed-length mode sends the body as it is written instead of buffering it whole;
                // exactly payLoad.length bytes must then be written.
                connection.setFixedLengthStreamingMode(payLoad.length);

                // Send payLoad
                OutputStream os = connection.getOutputStream();
                somethingGoesWrong = false;
                int bufferLength = 1024;
                // For a 2500-byte payload, i is 0, 1024 and 2048, giving progress 0, 40 and 81 and
                // writes of 1024, 1024 and 452 bytes.
                for (int i = 0; i < payLoad.length; i += bufferLength) {
                    // update progress bar
                    int progress = (int) (((float) i / (float) payLoad.length) * 100);
                    publishProgress(progress);
                    // write bytes to the output stream
                    if (payLoad.length - i >= bufferLength) {
                        os.write(payLoad, i, bufferLength);
                    } else {
                        os.write(payLoad, i, payLoad.length - i);
                    }
                }
                // The loop reports progress before each write, so 100 is published only after the
                // last chunk.
                publishProgress(100);
                os.flush();
                os.close();

                //Executing
                Log.d(LOGTAG, "HTTP Response:" + connection.getResponseCode());

                //checking result
                resultCode = connection.getResponseCode();

                //reading the server response
                if (resultCode == 200) {
                    // A 200 reply is read from the normal input stream; other codes are read from
                    // the error stream below.
                    InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                    BufferedReader br = new BufferedReader(isr);
                    response = new StringBuffer();
                    String line;
                    // readLine strips line ends, so lines are appended with no separator; tags
                    // split over lines still join up for the later indexOf search.
                    do {
                        line = br.readLine();
                        response.append(line);
                        if (line != null) Log.d(LOGTAG, line);
                    } while (line != null);
                    isr.close();
                }
                else if (connection.getErrorStream() != null) { // a reply may have no body
                    InputStreamReader isr = new InputStreamReader(connection.getErrorStream());
                    BufferedReader br = new BufferedReader(isr);
                    response = new StringBuffer();
                    String line;
                    do {
                        line = br.readLine();
                        response.append(line);
                        if (line != null) Log.d(LOGTAG, line);
                    } while (line != null);
                    isr.close();
                }

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                e.printStackTrace();
                // The flag is checked in onPostExecute, which runs on the main thread where toasts
                // and views can be touched.
                somethingGoesWrong = true;
            }
            finally{
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
            return null;
        }


        /**
         * Runs on the main thread, so it can update the progress bar directly.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            Log.d(LOGTAG,"Progress:"+progress[0]);
            ((UploadActivity) parentActivity).uploadProgressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Exceptions take precedence over any response code already stored.
            if(somethingGoesWrong) {
                ((UploadActivity) parentActivity).obscuredWaiting(false);
                Toast infoToast = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "An unknown error has occurred", Toast.LENGTH_SHORT);
                TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                infoToast.show();
            }
            else {
                switch (resultCode) {
                    case 200:

                        Log.d(LOGTAG, "Logged in succesfully!");
                        // Pulls the text between the first status tags; with no closing tag the
                        // status counts as false and the upload is reported as failed.
                        int startIndex = response.indexOf("<status>");
                        int endIndex = response.indexOf("</status>");
                        // a reply without a status, e.g. a proxy's page, is no upload
                        String status = endIndex < 0 ? "false" : response.substring(startIndex + "<status>".length(), endIndex);
                        Log.d(LOGTAG, "status:" + status);

                        // Only the exact text false is an error; any other status, such as true,
                        // leads to SuccessActivity.
                        if (status.compareTo("false") == 0)//video upload error!
                        {
                            ((UploadActivity) parentActivity).obscuredWaiting(false);
                            startIndex = response.indexOf("<message>");
                            endIndex = response.indexOf("</message>");
                            // A reply with no closing message tag gets a generic message instead.
                            String message = endIndex < 0 ? "An unknown error has occurred" : response.substring(startIndex + "<message>".length(), endIndex);
                            Toast infoToast = Toast.makeText(parentActivity, "UPLOAD ERROR!\n" + message, Toast.LENGTH_SHORT);
                            TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                            if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                            infoToast.show();
                        } else { //successful
                            ((UploadActivity) parentActivity).uploadSuccessful();
                        }

                        break;

                    // Each non-success branch hides the overlay first so the user can retry or go
                    // back.
                    case 401:
                        ((UploadActivity) parentActivity).obscuredWaiting(false);
                        Toast infoToast = Toast.makeText(parentActivity, "AUTHORIZATION ERROR!\n" + "You are trying an unauthorized access", Toast.LENGTH_SHORT);
                        TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                        if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                        infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                        infoToast.show();


                        break;

                    case 500:

                        ((UploadActivity) parentActivity).obscuredWaiting(false);
                        Toast infoToast2 = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "Something goes wrong with your request", Toast.LENGTH_SHORT);
                        TextView infoText2 = (TextView) infoToast2.getView().findViewById(android.R.id.message);
                        if (infoText2 != null) infoText2.setGravity(Gravity.CENTER_HORIZONTAL);
                        infoToast2.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                        infoToast2.show();
                        break;

                    // Covers every code other than 200, 401 and 500.
                    default:
                        ((UploadActivity) parentActivity).obscuredWaiting(false);
                        Toast infoToast3 = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "An unknown error has occurred", Toast.LENGTH_SHORT);
                        TextView infoText3 = (TextView) infoToast3.getView().findViewById(android.R.id.message);
                        if (infoText3 != null) infoText3.setGravity(Gravity.CENTER_HORIZONTAL);
                        infoToast3.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                        infoToast3.show();
                        break;
                }
            }
        }
    }


    /**
     * Sends the XML in one HttpPost through DefaultHttpClient with no progress reporting; the
     * reply is parsed in onPostExecute.
     */
    class backgroundSOAPRequest extends AsyncTask<String, String, String> {

        HttpPost httppost;
        HttpClient httpclient;
        BasicHttpResponse httpResponse;
        StringEntity se;
        Activity parentActivity;
        boolean somethingGoesWrong;

        public backgroundSOAPRequest(Activity activity) {
            parentActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(LOGTAG,"Upload cancelled by user!");
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                // Add your data
                somethingGoesWrong = false;
                Log.d(LOGTAG, "Connecting to: " + params[0]);
                httppost = new HttpPost(params[0]);
                se = new StringEntity(params[1], "UTF-8");
                se.setContentType("text/xml");
                httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
                httppost.setHeader("SOAPAction", "");
                httppost.setHeader("Authorization","Basic " + Base64.encodeToString("<api-user>:<api-password>".getBytes(), Base64.NO_WRAP));
                httppost.setEntity(se);

                // Execute HTTP Post Request
                httpclient = new DefaultHttpClient();
                Log.d(LOGTAG, "Sending:" + params[1]);
                // Blocks until the server answers; the response is kept for onPostExecute to read.
                httpResponse = (BasicHttpResponse) httpclient.execute(httppost);


            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // The overlay is hidden and a toast shown here, inside doInBackground itself,
                // rather than in onPostExecute.
                somethingGoesWrong = true;
                ((UploadActivity) parentActivity).obscuredWaiting(false);
                Toast infoToast = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "Something goes wrong with your request", Toast.LENGTH_SHORT);
                TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                infoToast.show();
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String file_url) {

            // On failure the catch above has already reported the error, so nothing more happens.
            if(!somethingGoesWrong) {

                try {
                    Log.d(LOGTAG, httpResponse.getStatusLine().toString());
                    int resultCode = httpResponse.getStatusLine().getStatusCode();
                    // EntityUtils reads the whole body as text; an IOException here is reported as
                    // a connection error.
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    switch (resultCode) {
                        case 200:

                            Log.d(LOGTAG, "Logged in succesfully!");
                            int startIndex = result.indexOf("<status>");
                            int endIndex = result.indexOf("</status>");
                            // Unlike the streaming task, a reply without a closing status tag is
                            // not checked before the substring.
                            String status = result.substring(startIndex + "<status>".length(), endIndex);
                            Log.d(LOGTAG, "status:" + status);

                            if (status.compareTo("false") == 0)//video upload error!
                            {
                                ((UploadActivity) parentActivity).obscuredWaiting(false);
                                startIndex = result.indexOf("<message>");
                                endIndex = result.indexOf("</message>");
                                String message = result.substring(startIndex + "<message>".length(), endIndex);
                                Toast infoToast = Toast.makeText(parentActivity, "UPLOAD ERROR!\n" + message, Toast.LENGTH_SHORT);
                                TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                                if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                                infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                                infoToast.show();
                            } else { //successful
                                ((UploadActivity) parentActivity).uploadSuccessful();
                            }

                            break;

                        case 401:
                            ((UploadActivity) parentActivity).obscuredWaiting(false);
                            Toast infoToast = Toast.makeText(parentActivity, "AUTHORIZATION ERROR!\n" + "You are trying an unauthorized access", Toast.LENGTH_SHORT);
                            TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                            if (infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                            infoToast.show();


                            break;

                        case 500:

                            ((UploadActivity) parentActivity).obscuredWaiting(false);
                            Toast infoToast2 = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "Something goes wrong with your request", Toast.LENGTH_SHORT);
                            TextView infoText2 = (TextView) infoToast2.getView().findViewById(android.R.id.message);
                            if (infoText2 != null) infoText2.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast2.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                            infoToast2.show();
                            break;

                        default:
                            ((UploadActivity) parentActivity).obscuredWaiting(false);
                            Toast infoToast3 = Toast.makeText(parentActivity, "SERVER ERROR!\n" + "An unknown error has occurred", Toast.LENGTH_SHORT);
                            TextView infoText3 = (TextView) infoToast3.getView().findViewById(android.R.id.message);
                            if (infoText3 != null) infoText3.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast3.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                            infoToast3.show();
                            break;
                    }

                } catch (IOException e) {
                    ((UploadActivity) parentActivity).obscuredWaiting(false);
                    Toast toast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                    TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (myText != null) myText.setGravity(Gravity.CENTER_HORIZONTAL);
                    toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        }
    }
}
