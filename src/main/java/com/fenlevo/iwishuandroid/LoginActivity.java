/*
 * Checks the settings file on start and, when the user is already marked signed in, forwards to
 * HomeActivity before any layout is shown. Otherwise it shows the sign-in form, builds a SOAP
 * UserLogin envelope with a timestamp and an MD5 hash from the entered email and password, and
 * posts it on an AsyncTask. The task keeps the HTTP response in its own fields. onPostExecute,
 * back on the main thread, reads the status and either writes the user to the settings or hides
 * the waiting overlay and shows a toast.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The launcher. Signs the user in with the web service and stores the user in the settings file;
 * a user already signed in goes straight on to HomeActivity.
 */
public class LoginActivity extends Activity {

	private static final String LOGTAG = "LoginActivity";

	public SharedPreferences settings;

	private RelativeLayout loginObscureView;

	private TextView loginLabelTextView;
	private EditText loginEmail;
	private EditText loginPassword;
	private Button loginButton;
	private Button newUserButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		settings = getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE);
		// Only the exact value "yes" counts, and a missing key reads as "no". Returning here skips
		// setContentView, so the view fields stay null in this case.
		if (settings.getString("loggedIn", "no").equals("yes")) {
			goHomeActivity();
			return;
		}

		final Typeface LatoBold = Typeface.createFromAsset(getAssets(), "font/Lato-Bold.ttf");
		final Typeface LatoRegular = Typeface.createFromAsset(getAssets(), "font/Lato-Regular.ttf");

		setContentView(R.layout.activity_login);

		loginObscureView = (RelativeLayout)findViewById(R.id.loginObscureView);

		loginLabelTextView = (TextView)findViewById(R.id.loginLabelTextView);
		loginEmail = (EditText)findViewById(R.id.loginEmail);
		loginPassword = (EditText)findViewById(R.id.loginPassword);
		loginButton = (Button)findViewById(R.id.loginButton);
		newUserButton = (Button)findViewById(R.id.newUserButton);

		loginLabelTextView.setTypeface(LatoBold);
		loginButton.setTypeface(LatoBold);
		newUserButton.setTypeface(LatoBold);
		loginEmail.setTypeface(LatoRegular);
		loginPassword.setTypeface(LatoRegular);

		// NewUserActivity hands on the new user's email and password
		Intent callerIntent = getIntent();
		// Each field is filled only when its extra is present, so a plain launch leaves both
		// empty.
		if (callerIntent.getStringExtra("email") != null) loginEmail.setText(callerIntent.getStringExtra("email"));
		if (callerIntent.getStringExtra("password") != null) loginPassword.setText(callerIntent.getStringExtra("password"));
	}

	/*---------- Listener for clicking outside created dialog ----------*/
	public void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View focused = activity.getCurrentFocus();
	    // getCurrentFocus returns null when no view has focus, and then there is no window token
	    // to hide the keyboard from.
	    if (focused != null) {
	        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	    }
	}
	public void touchedOutside (View v) {
		hideSoftKeyboard(this);
	}

	private void obscuredWaiting(boolean toBeEnabled){
		if(toBeEnabled){
			loginObscureView.setVisibility(View.VISIBLE);
		}
		else{
			loginObscureView.setVisibility(View.INVISIBLE);
		}
	}

	public void discardClick(View view){
		Log.d(LOGTAG, "Discarded click!");
	}

	private void showToast(String text){
		Toast infoToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
		// The message TextView is looked up by the platform id and may be absent from the toast's
		// view, hence the null check before centring the text.
		if(infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
		infoToast.setGravity(Gravity.CENTER, 0, 0);
		infoToast.show();
	}

	public void newUser(View view){
		Intent intent = new Intent(this, NewUserActivity.class);
		startActivity(intent);
	}

	protected void goHomeActivity(){
		Intent finishIntent = new Intent(this, HomeActivity.class);
		// Status is 0 here; VideoCapture sends 1 with a message when something fails. Finishing
		// afterwards removes the sign-in screen, so back from HomeActivity does not return to it.
		finishIntent.putExtra("status", 0);
		startActivity(finishIntent);

		Log.d(LOGTAG, "Finishing the login activity now...");
		finish();
	}

	public void tryLogin(View view){
		String email = loginEmail.getText().toString();
		String password = loginPassword.getText().toString();

		// This check runs before any request. An empty field only shows a warning, and the waiting
		// overlay is never shown.
		if (email.length() == 0 || password.length() == 0) {
			showToast("WARNING!\nInsert both username and password");
			return;
		}

		Date currentTime = new Date();
		// The timestamp has fourteen digits, from year down to second, in the device's local time.
		// The same string goes into the hash and into the ts element.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String formattedDate = df.format(currentTime);
		Log.d(LOGTAG, "Formatted timestamp:" + formattedDate);

		String toHash = email + password + formattedDate + "HASH_SALT";
		// The hash covers email, password, timestamp and a fixed string, joined in that order with
		// no separators. The result is 32 lowercase hex characters.
		String hash = Utilities.md5(toHash);

		// user input is XML-escaped before being placed in the envelope
		String soapRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"https://www.service.example/flex/FixedPages/Common/\">\n";
		soapRequest += "<soapenv:Header/>\n";
		soapRequest += "<soapenv:Body>\n";
		soapRequest += "<com:UserLogin>";
		soapRequest += "<in>\n";
		soapRequest += "<email>" + TextUtils.htmlEncode(email) + "</email>\n";
		soapRequest += "<password>" + TextUtils.htmlEncode(password) + "</password>\n";
		soapRequest += "<ts>" + formattedDate + "</ts>\n";
		soapRequest += "<hash>" + hash + "</hash>\n";
		soapRequest += "</in>\n";
		soapRequest += "</com:UserLogin>\n";
		soapRequest += "</soapenv:Body>\n";
		soapRequest += "</soapenv:Envelope>";

		try {
			// The overlay goes up before the task starts, and onPostExecute hides it again on
			// every failure. This catch only covers a failure to start the task; a failed request
			// arrives later through somethingGoesWrong.
			obscuredWaiting(true);
			new backgroundSOAPRequest(this).execute(getString(R.string.ws_url), soapRequest);
		}
		catch (Exception e) {
			obscuredWaiting(false);
			showToast("CONNECTION ERROR!\nCheck your internet connection");
		}
	}

	/**
	 * The text between the first opening and closing tag of that name.
	 */
	private static String tagValue(String result, String tag){
		// For example, with "<a><id>7</id>" and tag "id", startIndex is 3, so the value starts at
		// 3 + 2 + 2 = 7; endIndex is 8, which gives "7". When the closing tag is missing,
		// substring throws StringIndexOutOfBoundsException, which onPostExecute catches. Only the
		// first occurrence of each tag is read.
		int startIndex = result.indexOf("<" + tag + ">");
		int endIndex = result.indexOf("</" + tag + ">");
		return result.substring(tag.length() + 2 + startIndex, endIndex);
	}

	/**
	 * Writes the signed-in user to the settings file, then opens HomeActivity.
	 */
	protected void loginSuccessful(String result){
		// Every tagValue call runs before commit, so a reply lacking one of the tags throws before
		// anything is written and the user stays signed out. commit writes synchronously, so
		// HomeActivity can read the stored user.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("id", tagValue(result, "id"));
		editor.putString("nome", tagValue(result, "nome"));
		editor.putString("cognome", tagValue(result, "cognome"));
		editor.putString("email", tagValue(result, "email"));
		editor.putString("loggedIn", "yes");
		editor.commit();
		goHomeActivity();
	}

	//----------------------------------------------------------------
	//------------------  BACKGROUND SOAP REQUEST  -------------------
	//----------------------------------------------------------------
	class backgroundSOAPRequest extends AsyncTask<String, String, String> {

		/**
		 * The activity whose overlay, toasts and settings onPostExecute updates.
		 */
		LoginActivity parentActivity;

		HttpClient httpclient;
		HttpPost httppost;
		StringEntity se;

		BasicHttpResponse httpResponse;

		/**
		 * Set by doInBackground and read by onPostExecute in place of a return value;
		 * doInBackground always returns null.
		 */
		boolean somethingGoesWrong;

		public backgroundSOAPRequest(LoginActivity pA)
		{
			parentActivity = pA;
		}

		protected String doInBackground(String... params) {
			try {
				somethingGoesWrong = false;

				Log.d(LOGTAG, "Connecting to: " +  params[0]);
				httppost = new HttpPost(params[0]);

				// The body is encoded as UTF-8 to match the charset in the Content-Type header set
				// below.
				se = new StringEntity(params[1], HTTP.UTF_8);
				se.setContentType("text/xml");

				httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				httppost.setHeader("SOAPAction", "");

				// NO_WRAP keeps the Base64 text on one line; a trailing newline would break the
				// header value.
				httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(("APP_USER:APP_PASSWORD").getBytes(), Base64.NO_WRAP));

				httppost.setEntity(se);

				httpclient = new DefaultHttpClient();

				Log.d(LOGTAG, "Sending request");
				httpResponse = (BasicHttpResponse)httpclient.execute(httppost);
				// The body is buffered into memory before the connection manager is shut down on
				// the next line, so onPostExecute can still read it afterwards.
				httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
				httpclient.getConnectionManager().shutdown();

			} catch (Exception e) {
				Log.e("Error: ", "" + e.getMessage());
				// Any failure while building or sending ends here, including a network error.
				// httpResponse may then be unset, which is why onPostExecute checks this flag
				// first.
				somethingGoesWrong = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if(somethingGoesWrong){
				parentActivity.obscuredWaiting(false);
				parentActivity.showToast("CONNECTION ERROR!\nSomething goes wrong with your request");
				return;
			}
			try {
				Log.d(LOGTAG, httpResponse.getStatusLine().toString());

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				String result = EntityUtils.toString(httpResponse.getEntity());
				switch(statusCode)
				{
					case 200:
						// A 200 reply can still be a refused sign-in, because the service's status
						// element decides. Any value other than "false" is taken as success.
						String status = tagValue(result, "status");
						Log.d(LOGTAG, "status:" + status);

						if (status.compareTo("false") == 0) {
							parentActivity.obscuredWaiting(false);
							parentActivity.showToast("LOGIN ERROR!\n" + tagValue(result, "message"));
						}
						else {
							Log.d(LOGTAG, "Logged in succesfully!");
							parentActivity.loginSuccessful(result);
						}
						break;

					case 401:
						parentActivity.obscuredWaiting(false);
						parentActivity.showToast("AUTHORIZATION ERROR!\nYou are trying an unauthorized access");
						break;

					case 500:
						parentActivity.obscuredWaiting(false);
						// A 500 reply shows the SOAP faultstring only when both its tags are
						// present; otherwise the fixed text is shown.
						parentActivity.showToast("SERVER ERROR!\n" + (result.contains("<faultstring>") && result.contains("</faultstring>")
								? tagValue(result, "faultstring") : "Something goes wrong with your request"));
						break;

					default:
						parentActivity.obscuredWaiting(false);
						parentActivity.showToast("GENERIC ERROR!\nSomething goes wrong with your request");
						break;
				}
			}
			catch (IOException | StringIndexOutOfBoundsException e) {
				parentActivity.obscuredWaiting(false);
				parentActivity.showToast("CONNECTION ERROR!\nCheck your internet connection");
			}
		}

	}

}
