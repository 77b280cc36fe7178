/*
 * Collects sign-up details, checks them, and sends them to the server on a background thread, then
 * saves the returned account data and opens the main screen. chooseDOB fills chosenDate through a
 * date picker with an age check. register reads the form, stops on mismatched or empty passwords
 * or an unchecked terms box, and turns chosenDate and the gender spinner into the nullable strings
 * that doRegister sends. doRegister shows a progress bar in place of the register button until the
 * reply is handled on the UI thread.
 */
package com.valtelor.yiga.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.util.ServerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    Typeface opensans;

    EditText emailBox, passBox, passBox2, nameBox, snameBox;
    ProgressBar loading;
    Button cancelButton, registerButton;
    TextView DOB, createText, islandText, tcsText;
    Spinner genderSpinner;
    CheckBox tcs;

    /**
     * Birth date from the picker; null until a date passes the age check, and set back to null
     * when a later pick fails it, so register then sends no date.
     */
    Date chosenDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        emailBox = findViewById(R.id.emailBox);
        passBox = findViewById(R.id.passBox);
        passBox2 = findViewById(R.id.passBox2);
        nameBox = findViewById(R.id.nameBox);
        snameBox = findViewById(R.id.snameBox);
        registerButton = findViewById(R.id.registerButton);
        cancelButton = findViewById(R.id.buttonCancel);
        DOB = findViewById(R.id.DOB);
        genderSpinner = findViewById(R.id.genderSpin);
        tcs = findViewById(R.id.tcs);
        createText = findViewById(R.id.createText);
        islandText = findViewById(R.id.islandText);
        tcsText = findViewById(R.id.tcsText);
        loading = findViewById(R.id.registerload);

        // Loaded once per creation and applied to every text view below so the whole form shares
        // one font.
        opensans = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");


        tcsText.setText(Html.fromHtml("You agree to the <font color='#2fb6bc'>Terms & Conditions</font>"));


        emailBox.setTypeface(opensans);
        passBox.setTypeface(opensans);
        passBox2.setTypeface(opensans);
        nameBox.setTypeface(opensans);
        snameBox.setTypeface(opensans);
        registerButton.setTypeface(opensans);
        DOB.setTypeface(opensans);
        tcs.setTypeface(opensans);
        tcsText.setTypeface(opensans);
        createText.setTypeface(opensans);
        islandText.setTypeface(opensans);
        cancelButton.setTypeface(opensans);
    }

    public void chooseDOB(View v) {
        // Holds the current date and time; it seeds the picker's starting date and, because
        // onDateSet reads it before changing it, also serves as "now" for the age check.
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Taken before the set calls below overwrite the calendar, so it is still the
                // moment chooseDOB ran; the chosen date keeps that time of day, so the gap is
                // counted between equal times of day.
                Date current = myCalendar.getTime();

                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                chosenDate = myCalendar.getTime();

                // 16 years in milliseconds
                if (current.getTime() - chosenDate.getTime() < 504921600000L) {
                    chosenDate = null;
                    Toast.makeText(Register.this, "You must be 16 years old to use this app", Toast.LENGTH_SHORT).show();
                } else {
                    String myFormat = "dd/MM/yyyy";
                    // Locale.US keeps the digits ASCII whatever the device locale; this day-first
                    // pattern is only for display.
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                    DOB.setText(sdf.format(chosenDate));
                    DOB.setTextColor(Color.BLACK);
                }
            }

        };


        // Calendar months are zero-based and DatePickerDialog takes and returns them the same way,
        // so no adjustment is needed here or in onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();


    }


    /**
     * Validates in order and stops at the first failure with a toast, then converts the optional
     * fields to nullable strings for doRegister.
     */
    public void register(final View v) {

        final String name = nameBox.getText().toString();
        final String sname = snameBox.getText().toString();
        final String email = emailBox.getText().toString();
        final String pass = passBox.getText().toString();
        String pass2 = passBox2.getText().toString();

        // An empty first password fails here even when both boxes are empty, so one message covers
        // both the mismatch and the blank case.
        if (!pass.equals(pass2) || pass.length() < 1) {
            Toast.makeText(Register.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!tcs.isChecked()) {
            Toast.makeText(Register.this, "You must agree to the terms and conditions", Toast.LENGTH_SHORT).show();
            return;
        }


        // Position 0 sends null; any other position is sent as its number, so the third entry,
        // position 2, is sent as "2".
        int selected = genderSpinner.getSelectedItemPosition();
        String gender = null;
        if (selected > 0) {
            gender = String.valueOf(selected);
        }

        final String dobString;
        if (chosenDate != null) {
            // The server gets year-month-day, unlike the day-first display text.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dobString = format.format(chosenDate);
        } else {
            dobString = null;
        }

        doRegister(email, pass, name, sname, dobString, gender);
    }

    /**
     * Swaps the register button for the progress bar so it cannot be pressed again while the
     * request runs, and restores both on the UI thread whatever the reply.
     */
    public void doRegister(final String email, final String pass, final String name, final String sname, final String dobString, final String gender) {
        loading.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.GONE);

        new Thread(new Runnable() {
            public void run() {
                // Runs on the worker thread because it blocks until the server answers.
                final String result = ServerUtils.register(Register.this, email, pass, name, sname, dobString, gender, "1");
                // Views may only be touched on the UI thread, so the reply is handled there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        registerButton.setVisibility(View.VISIBLE);
                        try {
                            // A non-JSON result throws JSONException, which shows an error.
                            JSONObject res = new JSONObject(result);
                            // getBoolean throws JSONException if success is missing, which lands
                            // in the catch below.
                            if (res.getBoolean("success")) {
                                Toast.makeText(Register.this, "You have been logged in", Toast.LENGTH_SHORT).show();
                                SharedPreferences pref = getSharedPreferences(Keys.PREF, MODE_PRIVATE);

                                // Each getString throws if its key is missing; nothing is saved
                                // then, because the edits are only applied further down.
                                String userID = res.getString("user");
                                String island = res.getString("island");
                                String islandID = res.getString("island_id");
                                String number = res.getString("yiga_number");
                                String token = res.getString("token");

                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString(Keys.USER_ID, userID);
                                // Name and surname come from the form, not from the reply.
                                edit.putString(Keys.NAME, name);
                                edit.putString(Keys.SNAME, sname);
                                edit.putString(Keys.ISLAND, island);
                                edit.putString(Keys.ISLANDID, islandID);
                                edit.putString(Keys.NUMBER, number);
                                edit.putString(Keys.TOKEN, token);
                                // apply writes to disk asynchronously but updates the in-memory
                                // values at once, so MainActivity sees them.
                                edit.apply();
                                startActivity(new Intent(Register.this, MainActivity.class));
                                // Finishing removes the form from the back stack, so Back from the
                                // main screen does not return here.
                                finish();
                            } else {
                                // getString throws if message is absent, which shows the generic
                                // error instead.
                                Toast.makeText(Register.this, res.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Register.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * resolveActivity is checked first because startActivity with no matching handler would throw
     * ActivityNotFoundException.
     */
    public void tcs(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://app-vendor.example/user-terms-and-conditions"));
        if (getPackageManager().resolveActivity(i, 0) != null) {
            startActivity(i);
        } else {
            Toast.makeText(this, "Failed to open browser. Please visit https://app-vendor.example/user-terms-and-conditions", Toast.LENGTH_LONG).show();
        }
    }

    public void cancel(View v) {
        finish();
    }


}
