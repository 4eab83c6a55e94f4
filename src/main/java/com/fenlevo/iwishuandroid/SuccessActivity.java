/*
 * Shows a success message and a back button, both in Lato Bold. goBack opens HomeActivity with the
 * extra status set to 0 and finishes, so this screen does not stay on the back stack.
 */
package com.fenlevo.iwishuandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SuccessActivity extends Activity {
	
	private static final String LOGTAG = "SuccessActivity";
	
	private TextView uploadSuccessTextView;
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_success);
		
		final Typeface LatoBold = Typeface.createFromAsset(getAssets(), "font/Lato-Bold.ttf");
		
		backButton = (Button)findViewById(R.id.backButton);
		uploadSuccessTextView = (TextView)findViewById(R.id.uploadSuccessTextView);
		
		backButton.setTypeface(LatoBold);
		uploadSuccessTextView.setTypeface(LatoBold);
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the view itself is not used.
	 */
	public void goBack(View view){
		Log.d(LOGTAG, "Going back to Home...");
		
		Intent finishIntent = new Intent(this, HomeActivity.class);
		finishIntent.putExtra("status", 0);
		startActivity(finishIntent);
		finish();
	}

}
