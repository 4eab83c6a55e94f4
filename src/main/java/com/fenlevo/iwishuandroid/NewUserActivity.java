/*
 * Registration screen: it checks the name, surname, email, password and repeated password, fills
 * the birthdate from a date picker, and sends the data as a SOAP UserRegister envelope.
 * tryRegister builds the envelope and an MD5 hash over the fields and a timestamp, shows the
 * obscuring overlay, and hands the URL and body to backgroundSOAPRequest. That task posts off the
 * UI thread and keeps the response in a field. onPostExecute reads the HTTP status and the reply's
 * status tag: success opens LoginActivity with the email and password, and every failure hides the
 * overlay and shows a centred toast.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NewUserActivity extends Activity {
	
	private static final String LOGTAG = "NewUserActivity";
		
	public SharedPreferences settings;

	/**
	 * Overlay that is visible while a registration request is in flight; obscuredWaiting toggles
	 * it.
	 */
	private RelativeLayout loginObscureView;
	
	private TextView registrationLabelTextView;
	private EditText registrationName;
	private EditText registrationSurname;
	private EditText registrationEmail;
	private EditText registrationPassword;
	private EditText registrationRepeatPassword;
	private EditText registrationBirthdate;
	private Button registrationDismiss;
	private Button registrationRegister;
	/**
	 * Created on the first tap of the birthdate field and reused after that, so the picker keeps
	 * the last chosen date.
	 */
	private DatePickerDialog dp;
	/**
	 * Date chosen in the dialog; the month is zero-based as in Calendar, so May is 4.
	 */
	private int mYear, mMonth, mDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lifts StrictMode checks on the main thread, so disk or network work done there is not
		// reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		final Typeface LatoBold = Typeface.createFromAsset(getAssets(), "font/Lato-Bold.ttf");
		final Typeface LatoRegular = Typeface.createFromAsset(getAssets(), "font/Lato-Regular.ttf");
		
		settings = getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE);
		
		setContentView(R.layout.activity_new_user);
		
		loginObscureView = (RelativeLayout)findViewById(R.id.loginObscureView);

		registrationLabelTextView = (TextView)findViewById(R.id.registrationLabelTextView);
		registrationName = (EditText)findViewById(R.id.registrationName);
		registrationSurname = (EditText)findViewById(R.id.registrationSurname);
		registrationEmail = (EditText)findViewById(R.id.registrationEmail);
		registrationPassword = (EditText)findViewById(R.id.registratioPassword);
		registrationRepeatPassword = (EditText)findViewById(R.id.registratioRepeatPassword);
		registrationBirthdate = (EditText)findViewById(R.id.registratioBirthdate);
		registrationDismiss = (Button)findViewById(R.id.registrationDismiss);
		registrationRegister = (Button)findViewById(R.id.registrationRegister);
		
		registrationLabelTextView.setTypeface(LatoBold);
		registrationDismiss.setTypeface(LatoBold);
		registrationRegister.setTypeface(LatoBold);
		registrationName.setTypeface(LatoRegular);
		registrationSurname.setTypeface(LatoRegular);
		registrationEmail.setTypeface(LatoRegular);		
		registrationPassword.setTypeface(LatoRegular);
		registrationRepeatPassword.setTypeface(LatoRegular);
		registrationBirthdate.setTypeface(LatoRegular);
		
		registrationBirthdate.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
				// The dialog is built with the still-zero fields and then moved to today's date,
				// so the first opening shows today; later taps reuse the same dialog with the
				// picked date.
				if (dp == null)	{
		             dp = new DatePickerDialog(NewUserActivity.this,
		                     android.R.style.Theme_Holo_Dialog, mDateSetListener, mYear, mMonth,
		                     mDay);
		             Calendar c = Calendar.getInstance(Locale.ITALIAN);
		             mYear = c.get(Calendar.YEAR);
		     			 mMonth = c.get(Calendar.MONTH);
		     			 mDay = c.get(Calendar.DAY_OF_MONTH);
		     			 dp.updateDate(mYear,mMonth,mDay);
		     			 dp.getDatePicker().setSpinnersShown(true);
					}
	             // Avoids calling show again while the dialog is already on screen.
	             if (!dp.isShowing()) {
	             	dp.show();
	             }
	         }
	    });
		
	}
	
	/**
	 * Called by the dialog when a date is confirmed; it stores the date and rewrites the text
	 * field.
	 */
	protected DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
        }

	};


	/**
	 * Builds a Calendar from the stored fields and formats it as yyyy-MM-dd; year Y with mMonth 4
	 * and mDay 7 shows Y-05-07. This text is later sent unchanged as datanascita.
	 */
	protected void updateDisplay() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, mYear); 
		c.set(Calendar.MONTH, mMonth);
		c.set(Calendar.DAY_OF_MONTH, mDay);
		String myFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);
		registrationBirthdate.setText(sdf.format(c.getTime()));
	}
	
	/*---------- Custom text validation ----------*/	
	public boolean ValidaCampi(){
		// Every check runs even after a failure, so all wrong fields are marked at once. Each
		// failing check also requests focus, and name is checked last, so with an empty name and a
		// bad email the focus ends on name.
		Boolean controllo = true;
				
        // REQUIRED CHECK REP. PWD
        if (registrationRepeatPassword.getText().toString().length() == 0 ||
        	!registrationRepeatPassword.getText().toString().equals(registrationPassword.getText().toString())){
        	
        	// Fails when the repeat is empty or differs from the password, so two empty password
        	// fields are caught here as well as below.
        	controllo = false;
        	registrationRepeatPassword.setError(getResources().getString(R.string.req_repeatpassword));
    		registrationRepeatPassword.requestFocus();
    	
        } else {
        	// Clearing the error removes a mark left by an earlier failed attempt once the field
        	// is corrected.
        	registrationRepeatPassword.setError(null);
        }
        
        // REQUIRED CHECK PWD
        if (registrationPassword.getText().toString().length() == 0){
        	controllo = false;
        	registrationPassword.setError(getResources().getString(R.string.req_password));
    		registrationPassword.requestFocus();
    	
        } else {
        	registrationPassword.setError(null);
        }
        
		// REQUIRED CHECK EMAIL
		if (registrationEmail.getText().toString().length() == 0 ||
			!Patterns.EMAIL_ADDRESS.matcher(registrationEmail.getText().toString()).matches()){
			// An empty value already fails the length test; otherwise the text must match
			// Android's Patterns.EMAIL_ADDRESS.
			controllo = false;
			registrationEmail.setError(getResources().getString(R.string.req_email));
    		registrationEmail.requestFocus();
    	
        } else {
        	registrationEmail.setError(null);
        }
		
		// REQUIRED CHECK SURNAME
		if (registrationSurname.getText().toString().length() == 0){
			controllo = false;
			registrationSurname.setError(getResources().getString(R.string.req_surname));
    		registrationSurname.requestFocus();
    	
        } else {
        	registrationSurname.setError(null);
        }
		
		// REQUIRED CHECK NAME
		if (registrationName.getText().toString().length() == 0){
			controllo = false;
			registrationName.setError(getResources().getString(R.string.req_name));
    		registrationName.requestFocus();
    	
        } else {
        	registrationName.setError(null);
        }
		
		return controllo;
	}
	/*---------- Listener for clicking outside created dialog ----------*/	
	public void hideSoftKeyboard(Activity activity) {
	    // getCurrentFocus can return null when no view holds focus, hence the check; hiding needs
	    // that view's window token.
	    InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View focused = activity.getCurrentFocus();
	    if (focused != null) {
	        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	    }
	}
	/**
	 * Takes a View so it fits a click-handler signature; it ignores v and only hides the keyboard.
	 */
	public void touchedOutside (View v) {
		hideSoftKeyboard(this);
	}
	
	/**
	 * Called from onPostExecute after a successful reply: it passes the registered email and
	 * password to LoginActivity under the keys email and password, then finishes so back does not
	 * return to the form.
	 */
	protected void goLoginActivity(String username, String Password){
		Intent finishIntent = new Intent(this, LoginActivity.class);
		finishIntent.putExtra("email", username);
		finishIntent.putExtra("password", Password);
		startActivity(finishIntent);
		
		Log.d(LOGTAG, "Finishing the video capture activity now...");
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOGTAG, "onDestroy called");		
	}
	
	/**
	 * INVISIBLE hides the overlay but keeps its space in the layout.
	 */
	private void obscuredWaiting(boolean toBeEnabled){
		if(toBeEnabled){
			loginObscureView.setVisibility(View.VISIBLE);
		}
		else{
			loginObscureView.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * Only logs; it gives a click a handler with no other effect.
	 */
	public void discardClick(View view){
		Log.d(LOGTAG, "Discarded click!");
	}
	
	/**
	 * The fields are read only after ValidaCampi passes; otherwise nothing is sent and the error
	 * marks stay on screen.
	 */
	public void tryRegister(View view){
		String name = "";
		String surname = "";
		String email = "";
		String password = "";
		String birthdate = "";
		
		if (ValidaCampi()){
			
			name = registrationName.getText().toString();
			surname = registrationSurname.getText().toString();
			email = registrationEmail.getText().toString();
			password = registrationPassword.getText().toString();
			birthdate = registrationBirthdate.getText().toString();
			
			// Fourteen-digit timestamp, down to seconds, in the default locale; the same string
			// goes into the hash input and into the ts element.
			Date currentTime = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String formattedDate = df.format(currentTime);
			Log.d(LOGTAG, "Formatted timestamp:" + formattedDate);
			
			// The hash input is the raw, unescaped field text in order, then MEN, which matches
			// the sesso M and lingua EN sent below, then the timestamp and a fixed suffix. The
			// envelope, by contrast, carries escaped text.
			String toHash = name + surname + email + password + birthdate + "MEN" +  formattedDate + "HASH_SALT";
			String hash = Utilities.md5(toHash);
			
			String soapRequest;
			String wsURL;
			
			// user input is XML-escaped before being placed in the envelope
			soapRequest = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:com=\"https://www.service.example/flex/FixedPages/Common/\">\n";
			soapRequest += "<soapenv:Header/>\n";
			soapRequest += "<soapenv:Body>\n";
			soapRequest += "<com:UserRegister>";
			soapRequest += "<in>\n";
			soapRequest += "<nome>" + TextUtils.htmlEncode(name) +"</nome>\n";
			soapRequest += "<cognome>" + TextUtils.htmlEncode(surname) + "</cognome>\n";
			soapRequest += "<email>" + TextUtils.htmlEncode(email) + "</email>\n";
			soapRequest += "<password>" + TextUtils.htmlEncode(password) + "</password>\n";
			soapRequest += "<datanascita>" + TextUtils.htmlEncode(birthdate) + "</datanascita>\n";
			soapRequest += "<sesso>" + "M" + "</sesso>\n";
			soapRequest += "<lingua>" + "EN" + "</lingua>\n";
			soapRequest += "<ts>" + formattedDate + "</ts>\n";
			soapRequest += "<hash>" + hash + "</hash>\n";
			soapRequest += "</in>\n";
			soapRequest += "</com:UserRegister>\n";
			soapRequest += "</soapenv:Body>\n";
			soapRequest += "</soapenv:Envelope>";
        		
        	try {		
        		// The overlay goes up before the task starts. Every failure path hides it again;
        		// success leaves it up while the activity finishes.
        		obscuredWaiting(true);
        		
        		wsURL = getString(R.string.ws_url);
        		// The task gets the email and password so it can open LoginActivity on success;
        		// params[0] is the URL and params[1] the envelope.
        		new backgroundSOAPRequest(this, email, password).execute(wsURL, soapRequest);
        	}
        	catch (Exception e) {
        		// Reached only if creating or starting the task throws; request errors are handled
        		// inside the task.
        		obscuredWaiting(false);
				Toast toast = Toast.makeText(NewUserActivity.this, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
				// The message TextView may not be found, so the text is centred only when it is.
				TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
				if(myText != null) myText.setGravity(Gravity.CENTER_HORIZONTAL);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();        		
        	}
		}
	}
	
	/**
	 * Leaves the form without sending anything.
	 */
	public void Dismiss(View view){
		System.out.println("Back to Login...");
		finish();
	}
	
	//----------------------------------------------------------------
	//------------------  BACKGROUND SOAP REQUEST  -------------------
	//----------------------------------------------------------------
	class backgroundSOAPRequest extends AsyncTask<String, String, String> { 
		
		/**
		 * The owning activity; the callbacks cast it to NewUserActivity to reach obscuredWaiting
		 * and goLoginActivity, so the task must be started from that class.
		 */
		Activity parentActivity;
		String email;
		String password;
		
		HttpClient httpclient;
        HttpPost httppost;
        StringEntity se;
    	
        /**
         * Carries the response from doInBackground to onPostExecute, because the task's own result
         * is always null.
         */
        BasicHttpResponse httpResponse;
        
        /**
         * Set on the background thread when the request fails; onPostExecute then skips all
         * handling because the error toast was already posted.
         */
        boolean somethingGoesWrong;
    
    
	    public backgroundSOAPRequest(Activity pA, String email, String password)
	    {
	        parentActivity = pA;        
	        
	        this.email = email;
			this.password = password;
	    }
	
	    @Override
		protected void onPreExecute() {
	            super.onPreExecute();
	
	    }
	
	    protected String doInBackground(String... params) {
			try {
				// Reset first, so the flag reflects only this run.
				somethingGoesWrong = false;
				    
			    Log.d(LOGTAG, "Connecting to: " +  params[0]);
			    httppost = new HttpPost(params[0]);
			    
			    // The body is sent as UTF-8 text/xml with an empty SOAPAction header.
			    se = new StringEntity(params[1], HTTP.UTF_8);
			    se.setContentType("text/xml");
			    
			    httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			    httppost.setHeader("SOAPAction", "");
			    
		        // Fixed HTTP Basic credentials, Base64-encoded with NO_WRAP so the header value
		        // has no line breaks.
		        httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(("APP_USER:APP_PASSWORD").getBytes(), Base64.NO_WRAP));

			    httppost.setEntity(se); 
			    
			    httpclient = new DefaultHttpClient();
			    
			    Log.d(LOGTAG, "Sending request");
			    httpResponse = (BasicHttpResponse)httpclient.execute(httppost);
			    // Buffering copies the body into memory so onPostExecute can still read it after
			    // the connection manager is shut down on the next line.
			    httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
			    httpclient.getConnectionManager().shutdown();
		    
			} catch (Exception e) {
			    // Any exception, from building the request to buffering the response, ends up
			    // here.
			    Log.e("Error: ", "" + e.getMessage());
			    
			    somethingGoesWrong = true;
			    
			    // views and toasts belong to the UI thread
			    parentActivity.runOnUiThread(new Runnable() {
			    	public void run() {
			    		((NewUserActivity)parentActivity).obscuredWaiting(false);
			    		Toast infoToast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
			    		TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
			    		if(infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
			    		infoToast.setGravity(Gravity.CENTER, 0, 0);
			    		infoToast.show();
			    	}
			    });
			}
			// Always null; the outcome travels through httpResponse and somethingGoesWrong.
			return null;
	    }
	

	    protected void onProgressUpdate(String... progress) {
	     
	    }
	
	    @Override
	    protected void onPostExecute(String file_url) {
	    	// Runs on the UI thread; when the flag is set, the failure was already reported from
	    	// doInBackground.
	    	if(!somethingGoesWrong){
	    		try {
		    		Log.d(LOGTAG, httpResponse.getStatusLine().toString());
		    		
		    		int statusCode = httpResponse.getStatusLine().getStatusCode();
		    		// Reads the buffered body as a string; an IOException here falls to the catch
		    		// below.
		    		String result = EntityUtils.toString(httpResponse.getEntity());
		            switch(statusCode)
		            {
		            	case 200:
			    			Log.d(LOGTAG, "Succesfully registered!");
			                
			            	//----------------------------------------
			                //------  PARSE THE XML RESPONSE  --------
			            	//----------------------------------------
			                int startIndex = result.indexOf("<status>");
			            	int endIndex = result.indexOf("</status>");
			            	// Takes the text between the first status tags. The length of
			            	// "<status>" is 8, so a reply starting with <status>true</status>
			            	// gives substring(8, 12), which is true. A missing tag gives indexOf
			            	// -1, so begin is 7 and end is -1; the substring throws and the catch
			            	// shows a connection error.
			            	String status = result.substring("<status>".length() + startIndex, endIndex);
			            	Log.d(LOGTAG, "status:" + status);
			            		
			            	// Only the exact text false counts as a refusal; any other value,
			            	// empty included, is taken as success.
			            	if (status.compareTo("false") == 0) {
			            		
			            		((NewUserActivity)parentActivity).obscuredWaiting(false);
			            		
			            		startIndex = result.indexOf("<message>");
				            	endIndex = result.indexOf("</message>");
				            	// Extracted the same way as status; a missing message tag throws
				            	// into the same catch.
				            	String message = result.substring("<message>".length() + startIndex, endIndex);
			            		
			            		Toast infoToast = Toast.makeText(parentActivity, "REGISTRATION ERROR!\n" + message, Toast.LENGTH_SHORT);
	            				TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
	            				if(infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
	            				infoToast.setGravity(Gravity.CENTER, 0, 0);
	            		    	infoToast.show();
			            	}
			            	else {
			            		((NewUserActivity)parentActivity).goLoginActivity(email, password);
			            	}
		            		
		            	break;

		            	case 401:
		            		((NewUserActivity)parentActivity).obscuredWaiting(false);
		            		
		            		Toast infoToast = Toast.makeText(parentActivity, "AUTHORIZATION ERROR!\nYou are trying an unauthorized access", Toast.LENGTH_SHORT);
		    				TextView infoText = (TextView) infoToast.getView().findViewById(android.R.id.message);
		    				if(infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
		    				infoToast.setGravity(Gravity.CENTER, 0, 0);
		    		    	infoToast.show();
		    		    	
		    		    	break;
		    		    	
		            	case 500:
		            		((NewUserActivity)parentActivity).obscuredWaiting(false);
		            		
		            		int startIndexfaultstring = result.indexOf("<faultstring>");
			            	int endIndexfaultstring = result.indexOf("</faultstring>");
			            	// Unlike status, the fault text falls back to a fixed message when
			            	// either tag is missing; an end tag placed before the start tag still
			            	// throws into the catch.
			            	String statusfaultstring = (startIndexfaultstring < 0 || endIndexfaultstring < 0) ? "Something goes wrong with your request"
			            			: result.substring("<faultstring>".length() + startIndexfaultstring, endIndexfaultstring);
		            		
		            		Toast infoToast500 = Toast.makeText(parentActivity, "SERVER ERROR!\n" + statusfaultstring, Toast.LENGTH_SHORT);
		    				TextView infoText500 = (TextView) infoToast500.getView().findViewById(android.R.id.message);
		    				if(infoText500 != null) infoText500.setGravity(Gravity.CENTER_HORIZONTAL);
		    				infoToast500.setGravity(Gravity.CENTER, 0, 0);
		    		    	infoToast500.show();
		    		    	
		    		    	break;
		            
		            	// Any other status code, such as 404 or 503, gets a generic message.
		            	default: 
			    			((NewUserActivity)parentActivity).obscuredWaiting(false);
			    			
			    			Toast infoToastDef = Toast.makeText(parentActivity, "GENERIC ERROR!\nSomething goes wrong with your request", Toast.LENGTH_SHORT);
		    				TextView infoTextDef = (TextView) infoToastDef.getView().findViewById(android.R.id.message);
		    				if(infoTextDef != null) infoTextDef.setGravity(Gravity.CENTER_HORIZONTAL);
		    				infoToastDef.setGravity(Gravity.CENTER, 0, 0);
		    		    	infoToastDef.show();
		    		    	
		    		    	break;
		            }     		
		    	} 
		    	catch (IOException | StringIndexOutOfBoundsException e) {
		    		((NewUserActivity)parentActivity).obscuredWaiting(false);
		    		
		    		// Covers a body that cannot be read and tag parsing that fails; both are shown
		    		// as a connection error after the overlay is hidden.
		    		Toast toast = Toast.makeText(parentActivity, "CONNECTION ERROR!\nCheck your internet connection", Toast.LENGTH_SHORT);
					TextView myText = (TextView) toast.getView().findViewById(android.R.id.message);
					if(myText != null) myText.setGravity(Gravity.CENTER_HORIZONTAL);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
		    	}
	    	}
	
	    }

	}
	
}
