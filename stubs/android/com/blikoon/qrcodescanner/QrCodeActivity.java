/*
 * Stand-in for the camera QR code scanner (com.blikoon.qrcodescanner.QrCodeActivity), which is not
 * rebuilt here: the user types the text that the camera would read, and OK returns it with
 * RESULT_OK under the scanner's result key.
 */
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class QrCodeActivity extends Activity {

    private static final String RESULT_KEY = "com.blikoon.qrcodescanner.got_qr_scan_relult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText scannedText = new EditText(this);
        scannedText.setHint("QR code text");
        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(RESULT_KEY, scannedText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(scannedText);
        layout.addView(okButton);
        setContentView(layout);
    }
}
