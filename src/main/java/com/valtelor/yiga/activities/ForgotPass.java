/*
 * Password-reset screen: it takes an email, checks it roughly, and asks the server to send a reset
 * email. onCreate pre-fills the box from the EMAIL Intent extra when that extra is non-empty.
 * submit validates the email on the UI thread and calls ServerUtils.forgotPass on a new thread. It
 * then parses the reply back on the UI thread, because it shows Toasts and may finish the
 * activity.
 */
package com.valtelor.yiga.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.util.ServerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPass extends AppCompatActivity {
    Button buttonReset;
    TextView title, info;
    EditText emailBox;
    Typeface opensans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        emailBox = findViewById(R.id.emailBox);
        title = findViewById(R.id.forgotPassTitle);
        info = findViewById(R.id.forgotPassInfo);
        buttonReset = findViewById(R.id.buttonReset);

        String param = getIntent().getStringExtra(Keys.EMAIL);
        if(param != null && param.length() > 0)
            emailBox.setText(param);

        opensans = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        emailBox.setTypeface(opensans);
        title.setTypeface(opensans);
        info.setTypeface(opensans);
        buttonReset.setTypeface(opensans);
    }

    public void submit(View v){
        final String email = emailBox.getText().toString();
        // Empty input is rejected first, so the format check below never sees an empty string.
        if(email.length() < 1)
            Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
        else if(!email.contains("@") || !email.contains("."))
            Toast.makeText(this, "Please a valid email", Toast.LENGTH_SHORT).show();
        else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String result = ServerUtils.forgotPass(ForgotPass.this, email);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(result);
                                // A reply with "success" true closes the screen. A false value
                                // gives the generic error, and so does a missing key or an
                                // unparseable reply, since both throw JSONException.
                                if(json.getBoolean("success")) {
                                    Toast.makeText(ForgotPass.this, "An email has been sent to " + email, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                else
                                    Toast.makeText(ForgotPass.this, "An error occurred", Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ForgotPass.this, "An error occurred", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
            }).start();
        }
    }

}
