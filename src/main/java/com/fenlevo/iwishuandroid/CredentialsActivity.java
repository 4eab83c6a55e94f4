/*
 * Collects a video code and password, checks them with a SOAP TagCheck request, and hands accepted
 * credentials back to the activity that opened this screen. onCreate fills the code field from the
 * "videocode" extra and keeps the "videoURI" extra. tagCheck requires both fields, builds the
 * envelope with a timestamp and an MD5 hash, shows the obscuring overlay and starts
 * backgroundSOAPRequest. That task posts to the ws_url string resource, and its onPostExecute
 * routes on the HTTP status and on the <status> and <message> elements: acceptance goes through
 * tagCheckPassed, while each shown failure path hides the overlay and shows a centred toast.
 * cancel instead opens UploadActivity with the same video URI.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

public class CredentialsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);

        // permit all
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Allows network I/O on the main thread. The request and its response body are read in
        // doInBackground, off the UI thread.
        StrictMode.setThreadPolicy(policy);

        Typeface LatoBold = Typeface.createFromAsset(getAssets(),  "font/Lato-Bold.ttf");
        Typeface LatoRegular = Typeface.createFromAsset(getAssets(),  "font/Lato-Regular.ttf");

        Intent myIntent = getIntent(); // gets the previously created intent
        String videocode = myIntent.getStringExtra("videocode");
        // Kept in a field because cancel passes it on to UploadActivity.
        videoURI = myIntent.getStringExtra("videoURI");

        // get fields
        videoCodeEditText = (EditText)findViewById(R.id.videocodeEditText);
        videoPasswordEditText = (EditText)findViewById(R.id.videopasswordEditText);
        credentialsObscureView = (RelativeLayout)findViewById(R.id.credentialsObscureView);

        credentialsTextView = (TextView)findViewById(R.id.credentialsTextView);
        uploadCredentialsButton = (TextView)findViewById(R.id.uploadCredentialsButton);
        closeCredentialsButton = (TextView)findViewById(R.id.closeCredentialsButton);

        // The code from the caller goes both into the editable field and into the header label;
        // the label is not updated if the user edits the field.
        videoCodeEditText.setText(videocode);
        credentialsTextView.setText(videocode);

        // set fonts
        credentialsTextView.setTypeface(LatoBold);
        uploadCredentialsButton.setTypeface(LatoBold);
        closeCredentialsButton.setTypeface(LatoBold);

    }
    // methods to dismiss the soft keyboard
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focused != null)
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    /**
     * The single View parameter matches the signature Android requires for a click handler named
     * in a layout; it only hides the keyboard.
     */
    public void touchedOutside(View v) {
        hideSoftKeyboard(this);
    }
    // .......................................................................

    private static final String LOGTAG = "CredentialsActivity";

    private EditText videoCodeEditText;
    private EditText videoPasswordEditText;
    /**
     * These hold the values sent in the most recent request, and tagCheckPassed returns them. They
     * are written in tagCheck before the task starts, so they are set by the time a response
     * arrives.
     */
    private String theVideoCode;
    private String theVideoPassword;
    private TextView credentialsTextView;
    private TextView uploadCredentialsButton;
    private TextView closeCredentialsButton;

    /**
     * Shown while a request is in flight and hidden again on every failure path.
     */
    private RelativeLayout credentialsObscureView;
    String videoURI;

    // check the credentials
    public void tagCheck(View v) {
        Log.d(LOGTAG, "tag checking...");
        // check if tag is not empty
        if((videoCodeEditText.getText().length() != 0) && (videoPasswordEditText.getText().length() != 0))
        {
            theVideoCode = videoCodeEditText.getText().toString();
            theVideoPassword = videoPasswordEditText.getText().toString();
            // generate the request
            Date now = new Date();
            // Gives a 14-digit local-time stamp. The same string goes into the <ts> element and
            // into the hash input, so both carry one value.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStamp = formatter.format(now);
            Log.d(LOGTAG, "Formatted timestamp:"+timeStamp);
            // The parts are joined with no separator in the order code, password, timestamp, fixed
            // suffix, and the MD5 of that string becomes the <hash> element.
            String toHash = theVideoCode+theVideoPassword+timeStamp+"HASH_SALT_PLACEHOLDER";
            String hash = Utilities.md5(toHash);
            // Open Connection, Send Request, Response Processing
            String soapRequest="<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"https://www.service.example/flex/FixedPages/Common/\">\n";
            soapRequest += "<soapenv:Header/>\n";
            soapRequest += "<soapenv:Body>\n";
            soapRequest += "<com:TagCheck>";
            soapRequest += "<in>\n";
            soapRequest += "<appid></appid>\n";
            // htmlEncode escapes markup characters in user input so that a code or password
            // containing them cannot break the XML. The timestamp holds only digits and is
            // inserted as it is.
            soapRequest += "<videocode>"+TextUtils.htmlEncode(theVideoCode)+"</videocode>\n";
            soapRequest += "<pass>"+TextUtils.htmlEncode(theVideoPassword)+"</pass>\n";
            soapRequest += "<ts>"+timeStamp+"</ts>\n";
            soapRequest += "<hash>"+hash+"</hash>\n";
            soapRequest += "</in>\n";
            soapRequest += "</com:TagCheck>\n";
            soapRequest += "</soapenv:Body>\n";
            soapRequest += "</soapenv:Envelope>";

            try{

                // The overlay is shown before execute, which returns at once; the task's callbacks
                // are responsible for hiding it again.
                obscuredWaiting(true);

                String wsURL = getString(R.string.ws_url);
                // The argument order matters: doInBackground reads params[0] as the URL and
                // params[1] as the request body.
                new backgroundSOAPRequest(this).execute(wsURL, soapRequest);

            }catch(Exception e){

                // This path covers only exceptions thrown while the task is being started. Network
                // failures arrive later through the task itself.
                obscuredWaiting(false);

                Toast toast = Toast.makeText(this, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                // The message text is centred only when the toast's view has the standard message
                // id; otherwise the default alignment stays.
                TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
                if (myText != null)
                    myText.setGravity(Gravity.CENTER_HORIZONTAL);
                toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                toast.show();
            }
        }else
        {
            // Reached when either field is empty; no request is sent and the overlay is never
            // shown.
            Toast toast = Toast.makeText(this, "WARNING!\nInsert both videocode and password", Toast.LENGTH_SHORT);
            TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
            if (myText != null)
                myText.setGravity(Gravity.CENTER_HORIZONTAL);
            toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * INVISIBLE hides the overlay but keeps its layout space, unlike GONE.
     */
    private void obscuredWaiting(boolean obscure) {
        if(obscure == true)
        {
            credentialsObscureView.setVisibility(View.VISIBLE);
        }else{
            credentialsObscureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only logs the click; it has no other effect.
     */
    public void discardClick(View v) {
        Log.d(LOGTAG, "Discarded click!");
    }

    /**
     * Runs on the UI thread from onPostExecute. The result carries the extras "videoCode" and
     * "videoPassword", and finish returns control to whatever activity is below this one.
     */
    public void tagCheckPassed(){
        Log.d(LOGTAG, "Tag check passed...");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("videoCode", theVideoCode);
        resultIntent.putExtra("videoPassword", theVideoPassword);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void cancel(View v) {

        // This starts a new UploadActivity instead of setting a result, and passes on the videoURI
        // this activity received.
        Intent finishIntent = new Intent(this, UploadActivity.class);
        finishIntent.putExtra("videoURI",videoURI );
        startActivity(finishIntent);

        Log.d(LOGTAG, "Cancel...");
        finish();
    }

    /**
     * Takes the URL and the SOAP body as parameters and always returns null. The response and the
     * failure flag are handed to onPostExecute through the fields httpResponse and
     * somethingGoesWrong.
     */
    class backgroundSOAPRequest extends AsyncTask<String, String, String> {

        StringEntity se;
        HttpPost httppost;
        HttpClient httpclient;
        BasicHttpResponse httpResponse;
        boolean somethingGoesWrong;
        Activity parentActivity;

        public backgroundSOAPRequest(Activity pA) {
            parentActivity = pA;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The flag is cleared first, so onPostExecute sees it set only when this run
                // threw.
                somethingGoesWrong = false;
                Log.d(LOGTAG, "Connecting to: "+params[0]);
                httppost = new HttpPost(params[0]);
                // The body is encoded as UTF-8 to match the charset named in the Content-Type
                // header.
                se = new StringEntity(params[1], "UTF-8");
                se.setContentType("text/xml");
                httppost.setHeader("Content-Type","text/xml;charset=UTF-8");
                httppost.setHeader("SOAPAction", "");
                // The Basic credentials are Base64 encoded with NO_WRAP so the value stays on one
                // line; a line break inside would end the header early.
                httppost.setHeader("Authorization", "Basic "+Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
                httppost.setEntity(se);
                httpclient = new DefaultHttpClient();
                Log.d(LOGTAG, "Sending request");
                httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
                // Wrapping the entity in BufferedHttpEntity reads the whole body into memory on
                // this worker thread. That allows the connection manager to be shut down on the
                // next line and lets onPostExecute read the body on the UI thread without touching
                // the network.
                httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
                httpclient.getConnectionManager().shutdown();

            }catch(Exception e){
                // Setting the flag makes onPostExecute skip all handling. The overlay and the
                // toast are posted to the UI thread because this code runs on the worker thread.
                somethingGoesWrong = true;
                Log.e("Error: ", "" + e.getMessage());
                // views and toasts belong to the UI thread
                parentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                        Toast toast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                        TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (myText != null)
                            myText.setGravity(Gravity.CENTER_HORIZONTAL);
                        toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
            // Nothing uses the return value; onPostExecute gets everything it needs from the
            // fields.
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // When the flag is set, the error toast has already been shown from doInBackground, so
            // nothing more is done here.
            if(!somethingGoesWrong)
            {
                try{
                    Log.d(LOGTAG, httpResponse.getStatusLine().toString());
                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    // get the response
                    String result = EntityUtils.toString(httpResponse.getEntity());

                    // switch on status
                    final int WS_OK = 200;
                    // A 401 is treated as an authorization failure with its own message; 500 and
                    // any other code get separate generic messages.
                    final int WS_ALERT = 401;
                    final int WS_ERROR = 500;

                    switch(statusCode){
                        case WS_OK:
                            Log.d(LOGTAG, "Logged in succesfully!");
                            // get some fields
                            int startIndex, endIndex;
                            String status, message;

                            // The value is cut out with plain string searches, not an XML parser.
                            // For "<status>true</status>" the start moves past the 8 characters of
                            // "<status>" and the result is "true". If the tag is missing, indexOf
                            // returns -1, substring throws StringIndexOutOfBoundsException, and
                            // that is reported as a connection error below.
                            startIndex = result.indexOf("<status>");
                            endIndex = result.indexOf("</status>");
                            status = result.substring(startIndex+"<status>".length(), endIndex);
                            Log.d(LOGTAG, "status:"+status);

                            // Only the exact text "false" counts as a rejection; any other value,
                            // including an empty one, is treated as acceptance.
                            if(status.compareTo("false") == 0)
                            {
                                ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                                // The server's own message text is shown after the fixed prefix; a
                                // missing <message> element also ends in the catch below.
                                startIndex = result.indexOf("<message>");
                                endIndex = result.indexOf("</message>");
                                message = result.substring(startIndex+"<message>".length(), endIndex);
                                Toast infoToast = Toast.makeText(parentActivity, "CREDENTIAL ERROR!\n"+message, Toast.LENGTH_SHORT);
                                TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                                if (infoText != null)
                                    infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                                infoToast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                                infoToast.show();
                            }else
                            {
                                // return the accepted credentials to the caller
                                ((CredentialsActivity)parentActivity).tagCheckPassed();

                            }
                            break;
                        // For 401 the overlay is hidden and the user is told that access is
                        // unauthorized; the credentials are not returned.
                        case WS_ALERT:
                            ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                            Toast infoToast = Toast.makeText(parentActivity, "AUTHORIZATION ERROR!\nYou are trying an unauthorized access", Toast.LENGTH_SHORT);
                            TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
                            if (infoText != null)
                                infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                            infoToast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                            infoToast.show();
                            break;
                        // A 500 response gets the server error message; the response body is not
                        // inspected.
                        case WS_ERROR:
                            ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                            Toast serverToast = Toast.makeText(parentActivity, "SERVER ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                            TextView serverText = (TextView) serverToast.getView().findViewById(android.R.id.message);
                            if (serverText != null)
                                serverText.setGravity(Gravity.CENTER_HORIZONTAL);
                            serverToast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                            serverToast.show();
                            break;
                        // Any other status, such as a redirect or 404, ends here with a generic
                        // error.
                        default:
                            ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                            Toast genericToast = Toast.makeText(parentActivity, "GENERIC ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
                            TextView genericText = (TextView) genericToast.getView().findViewById(android.R.id.message);
                            if (genericText != null)
                                genericText.setGravity(Gravity.CENTER_HORIZONTAL);
                            genericToast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                            genericToast.show();
                            break;
                    }

                }catch(IOException | StringIndexOutOfBoundsException ioExc){
                    ((CredentialsActivity)parentActivity).obscuredWaiting(false);
                    // Both a failure to read the buffered body and a missing tag in the response
                    // end in the same connection error toast, and the overlay is hidden first.
                    Toast toast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
                    TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (myText != null)
                        myText.setGravity(Gravity.CENTER_HORIZONTAL);
                    toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        }
    }
}
