/*
 * Covers Login, Register, ForgotPass and MainActivity's sign-out paths against the test server,
 * checking the toast each case shows, whether the activity finishes and which SharedPreferences
 * keys are written or left null. Checks the app makes by itself show their toast at once, while
 * answers from the server are waited for with waitFor. Several tests read fields of the activities
 * directly, such as tcs, chosenDate and buttonReset.
 */
package com.valtelor.yiga.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.valtelor.yiga.AppTest;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Test
    public void loginStoresTheAccountAndOpensTheApp() throws Exception {
        // The capital letter in the email still signs in as user 1.
        signIn("Anna@example.com", "sunshine");
        assertEquals("1", prefs().getString(Keys.USER_ID, null));
        assertEquals("Anna", prefs().getString(Keys.NAME, null));
        assertEquals("Best", prefs().getString(Keys.SNAME, null));
        assertEquals("Barbados", prefs().getString(Keys.ISLAND, null));
        assertEquals("1", prefs().getString(Keys.ISLANDID, null));
        assertEquals("YG-1001", prefs().getString(Keys.NUMBER, null));
        // The empty default makes a missing token fail as well.
        assertFalse(prefs().getString(Keys.TOKEN, "").isEmpty());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) find(login, R.id.emailBox)).setText("anna@example.com");
        login.findViewById(R.id.loginButton).performClick();
        // No wait is needed: the empty password is refused before any server call.
        assertEquals("Please enter your email and password", toast());

        ((EditText) find(login, R.id.passBox)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Wrong email or password".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(prefs().getString(Keys.USER_ID, null));
    }

    @Test
    public void loginWithTheServerDownShowsAnError() throws Exception {
        // With the server stopped the request fails, so an error toast shows and Login stays open.
        server.stop();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) find(login, R.id.emailBox)).setText("anna@example.com");
        ((EditText) find(login, R.id.passBox)).setText("sunshine");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "An error occurred".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginLinksOpenRegisterAndForgotPasswordWithTheEmail() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) find(login, R.id.emailBox)).setText("ben@example.com");
        login.findViewById(R.id.registerButton).performClick();
        next(login, Register.class);

        login.findViewById(R.id.forgotButton).performClick();
        // The typed email is carried over into ForgotPass.
        ForgotPass forgot = next(login, ForgotPass.class);
        assertEquals("ben@example.com", ((EditText) find(forgot, R.id.emailBox)).getText().toString());
    }

    /**
     * Fills in a fixed name and the password "mango", lets the caller choose the email, the second
     * password and the terms tick, and presses register.
     */
    private Register fillRegister(String email, String pass2, boolean tcs) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) find(register, R.id.nameBox)).setText("Gail");
        ((EditText) find(register, R.id.snameBox)).setText("Hinds");
        ((EditText) find(register, R.id.emailBox)).setText(email);
        ((EditText) find(register, R.id.passBox)).setText("mango");
        ((EditText) find(register, R.id.passBox2)).setText(pass2);
        register.tcs.setChecked(tcs);
        register.registerButton.performClick();
        return register;
    }

    @Test
    public void registerCreatesTheAccountAndOpensTheApp() throws Exception {
        Register register = fillRegister("gail@example.com", "mango", true);
        waitFor(register::isFinishing);
        next(register, MainActivity.class);
        // The new account gets the next id, 6, and the number YG-1006; signing in afterwards shows
        // the server kept the password.
        assertEquals("6", prefs().getString(Keys.USER_ID, null));
        assertEquals("Gail", prefs().getString(Keys.NAME, null));
        assertEquals("YG-1006", prefs().getString(Keys.NUMBER, null));

        signIn("gail@example.com", "mango");
    }

    @Test
    public void registerRefusesMismatchedPasswordsUntickedTermsAndATakenEmail() throws Exception {
        // Mismatched passwords and unticked terms are refused at once; the taken email needs the
        // server's answer.
        fillRegister("gail@example.com", "papaya", true);
        assertEquals("Passwords do not match", toast());
        fillRegister("gail@example.com", "mango", false);
        assertEquals("You must agree to the terms and conditions", toast());
        Register register = fillRegister("ben@example.com", "mango", true);
        waitFor(() -> "This email is already registered".equals(toast()));
        assertFalse(register.isFinishing());
        assertNull(prefs().getString(Keys.USER_ID, null));
    }

    /**
     * Opens the date dialog (with a null view), sets the date a number of years before today,
     * presses OK and idles the looper so the app's listener runs.
     */
    private void pickDate(Register register, int yearsAgo) {
        register.chooseDOB(null);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        dialog.updateDate(date.get(Calendar.YEAR) - yearsAgo, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateOfBirthUnder16IsRejectedAndNotKept() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // 15 years is refused and nothing is kept; 20 years is kept and shown as two digits, two
        // digits and four digits separated by slashes.
        pickDate(register, 15);
        assertEquals("You must be 16 years old to use this app", toast());
        assertNull(register.chosenDate);

        pickDate(register, 20);
        assertTrue(register.chosenDate != null);
        assertTrue(((TextView) find(register, R.id.DOB)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void termsLinkOpensTheBrowserAndCancelCloses() {
        installBrowser();
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.tcsText.performClick();
        Intent browser = shadowOf(register).getNextStartedActivity();
        assertEquals("https://app-vendor.example/user-terms-and-conditions", browser.getDataString());
        register.cancelButton.performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersAnswer() throws Exception {
        ForgotPass forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
        EditText email = find(forgot, R.id.emailBox);
        // Empty, "anna" (no @) and an unknown address are refused in turn, the last by the server;
        // only anna's address finishes the screen.
        forgot.buttonReset.performClick();
        assertEquals("Please enter your email", toast());
        email.setText("anna");
        forgot.buttonReset.performClick();
        assertEquals("Please a valid email", toast());
        email.setText("nobody@example.com");
        forgot.buttonReset.performClick();
        waitFor(() -> "An error occurred".equals(toast()));
        assertFalse(forgot.isFinishing());

        email.setText("anna@example.com");
        forgot.buttonReset.performClick();
        waitFor(forgot::isFinishing);
        assertEquals("An email has been sent to anna@example.com", toast());
    }

    @Test
    public void anInvalidTokenSignsOut() throws Exception {
        MainActivity main = signIn("anna@example.com", "sunshine");
        // The next server call, here loadDraw, sees the replaced token, clears the stored user,
        // shows the toast and goes back to Login.
        prefs().edit().putString(Keys.TOKEN, "expired").commit();
        main.loadDraw();
        waitFor(main::isFinishing);
        assertEquals("An error occurred and you need to login again", toast());
        assertNull(prefs().getString(Keys.USER_ID, null));
        next(main, Login.class);
    }

    @Test
    public void signOutClearsTheUserAndOpensLogin() throws Exception {
        MainActivity main = signIn("anna@example.com", "sunshine");
        ((DrawerLayout) find(main, R.id.my_drawer_layout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        clickText(main.getWindow().getDecorView(), "Sign out");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs().getString(Keys.USER_ID, null));
        next(main, Login.class);
        assertTrue(main.isFinishing());
    }
}
