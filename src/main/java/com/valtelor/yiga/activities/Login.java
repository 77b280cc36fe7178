/*
 * Signs a user in. login checks that both fields are filled and asks the server on a background
 * thread. Back on the UI thread it either saves the returned profile and token to shared
 * preferences and moves to MainActivity, or shows the server's message. The register and
 * forgotPass handlers only open other screens, and forgotPass carries along whatever email has
 * been typed so far.
 */
package com.valtelor.yiga.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.util.ServerUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen; button handlers are bound by name from the layout (login, register, forgotPass).
 */
public class Login extends AppCompatActivity {
    EditText emailBox, passBox;
    Button loginButton;
    Typeface opensans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailBox = findViewById(R.id.emailBox);
        passBox = findViewById(R.id.passBox);
        loginButton = findViewById(R.id.loginButton);

        opensans = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        emailBox.setTypeface(opensans);
        passBox.setTypeface(opensans);
        loginButton.setTypeface(opensans);
    }

    public void login(View v) {
        final String email = emailBox.getText().toString();
        final String pass = passBox.getText().toString();
        // Only emptiness is checked here; the server judges the address and password.
        if (email.length() < 1 || pass.length() < 1) {
            Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the request runs so repeated taps cannot start parallel logins; it is
        // re-enabled on the UI thread whatever the answer.
        loginButton.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                // The call blocks on the network, hence the worker thread; a failed call yields ""
                // rather than throwing.
                final String result = ServerUtils.login(Login.this, email, pass);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginButton.setEnabled(true);
                        try {
                            // An empty or non-JSON answer throws JSONException here and ends in
                            // the generic error toast.
                            JSONObject res = new JSONObject(result);
                            if (res.getBoolean("success")) {
                                // The same keys Register stores: the login state the rest of the
                                // app reads.
                                SharedPreferences.Editor edit = getSharedPreferences(Keys.PREF, MODE_PRIVATE).edit();
                                // getString throws if any field is missing; apply is then never
                                // reached, so nothing from this answer is stored.
                                edit.putString(Keys.USER_ID, res.getString("user"));
                                edit.putString(Keys.NAME, res.getString("first_name"));
                                edit.putString(Keys.SNAME, res.getString("last_name"));
                                edit.putString(Keys.ISLAND, res.getString("island"));
                                edit.putString(Keys.ISLANDID, res.getString("island_id"));
                                edit.putString(Keys.NUMBER, res.getString("yiga_number"));
                                edit.putString(Keys.TOKEN, res.getString("token"));
                                edit.apply();
                                startActivity(new Intent(Login.this, MainActivity.class));
                                // finish removes the sign-in screen, so Back from MainActivity
                                // does not return to it.
                                finish();
                            } else {
                                // The message falls back to "An error occurred" when the server
                                // sends none.
                                Toast.makeText(Login.this, res.optString("message", "An error occurred"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Login.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    public void register(View v) {
        startActivity(new Intent(this, Register.class));
    }

    public void forgotPass(View v) {
        Intent intent = new Intent(this, ForgotPass.class);
        // This may be empty; the field's current text is passed as it stands.
        intent.putExtra(Keys.EMAIL, emailBox.getText().toString());
        startActivity(intent);
    }
}
