package com.fenlevo.iwishuandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, register, account and logout. */
public class AccountTest extends AppTest {

    LoginActivity login(String email, String password) throws Exception {
        // launch starts whatever the manifest names as launcher, so the cast also checks that
        // LoginActivity is the launcher.
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.loginEmail, email);
        type(login, R.id.loginPassword, password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void signInStoresTheUserAndOpensHome() throws Exception {
        soap("UserRegister", "<nome>Anna</nome><cognome>Bianchi</cognome><email>anna@example.com</email><password>secret</password>");
        LoginActivity login = login("anna@example.com", "secret");
        // Polls until the task's reply has started HomeActivity; peek leaves the intent in place
        // for next to read.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, HomeActivity.class);
        SharedPreferences settings = login.getSharedPreferences(login.getString(R.string.settings_file_name), 0);
        assertEquals("1", settings.getString("id", null));
        assertEquals("Anna", settings.getString("nome", null));
        assertEquals("Bianchi", settings.getString("cognome", null));
        assertEquals("anna@example.com", settings.getString("email", null));
        assertEquals("yes", settings.getString("loggedIn", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        soap("UserRegister", "<nome>Anna</nome><cognome>Bianchi</cognome><email>anna@example.com</email><password>secret</password>");
        LoginActivity login = login("anna@example.com", "wrong");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The text after the prefix comes from the reply's message element, and the overlay must
        // be hidden again.
        assertEquals("LOGIN ERROR!\nWrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginObscureView).getVisibility());
    }

    @Test
    public void emptyFieldWarnsAndSendsNothing() throws Exception {
        LoginActivity login = login("anna@example.com", "");
        // No wait is needed, because the check is synchronous and no request is sent, so the
        // overlay was never shown.
        assertEquals("WARNING!\nInsert both username and password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginObscureView).getVisibility());
    }

    @Test
    public void signedInUserGoesStraightHome() throws Exception {
        // Writing the settings before launch makes onCreate forward to HomeActivity and finish
        // without showing the form.
        signIn();
        Activity login = launch();
        next(login, HomeActivity.class);
        assertTrue(login.isFinishing());
    }

    NewUserActivity newUser(String email, String password, String repeat) {
        // Opens the registration form as a user does, through LoginActivity's new-user button, and
        // fills every field.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.newUserButton).performClick();
        NewUserActivity newUser = start(NewUserActivity.class, next(login, NewUserActivity.class));
        type(newUser, R.id.registrationName, "Anna");
        type(newUser, R.id.registrationSurname, "Bianchi");
        type(newUser, R.id.registrationEmail, email);
        type(newUser, R.id.registratioPassword, password);
        type(newUser, R.id.registratioRepeatPassword, repeat);
        return newUser;
    }

    @Test
    public void registerPicksTheBirthdateAndReturnsToLogin() throws Exception {
        NewUserActivity newUser = newUser("anna@example.com", "secret", "secret");
        newUser.findViewById(R.id.registratioBirthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May, shown as 1990-05-12.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's pending work before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-12", ((TextView) newUser.findViewById(R.id.registratioBirthdate)).getText().toString());

        newUser.findViewById(R.id.registrationRegister).performClick();
        waitUntil(() -> shadowOf(newUser).peekNextStartedActivity() != null);
        // Registration hands the email and password back to LoginActivity, which fills its form
        // from the extras.
        Intent back = next(newUser, LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, back);
        assertEquals("anna@example.com", ((TextView) login.findViewById(R.id.loginEmail)).getText().toString());
        assertEquals("secret", ((TextView) login.findViewById(R.id.loginPassword)).getText().toString());

        NewUserActivity again = newUser("anna@example.com", "other", "other");
        again.findViewById(R.id.registrationRegister).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("REGISTRATION ERROR!\nThe email anna@example.com is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void registerReportsALostConnectionAndAServerFault() throws Exception {
        server.stop();
        NewUserActivity newUser = newUser("anna@example.com", "secret", "secret");
        newUser.findViewById(R.id.registrationRegister).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("CONNECTION ERROR!\nSomething goes wrong with your request", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, newUser.findViewById(R.id.loginObscureView).getVisibility());

        // An HTML 500 page has no faultstring, so the fixed fallback text must appear.
        serve(500, "<html>Internal Server Error</html>");
        newUser.findViewById(R.id.registrationRegister).performClick();
        // The first toast stays the latest until the second arrives, so this wait counts toasts
        // instead.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("SERVER ERROR!\nSomething goes wrong with your request", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(newUser).getNextStartedActivity());
    }

    @Test
    public void badFieldsShowTheirErrorsAndSendNothing() {
        // Three faults at once: an empty name, an invalid email, and a repeat that differs from
        // the password only in case. Surname and password stay valid.
        NewUserActivity newUser = newUser("not-an-email", "secret", "secreT");
        type(newUser, R.id.registrationName, "");
        newUser.findViewById(R.id.registrationRegister).performClick();
        assertEquals(newUser.getString(R.string.req_name), ((EditText) newUser.findViewById(R.id.registrationName)).getError());
        assertNull(((EditText) newUser.findViewById(R.id.registrationSurname)).getError());
        assertEquals(newUser.getString(R.string.req_email), ((EditText) newUser.findViewById(R.id.registrationEmail)).getError());
        assertNull(((EditText) newUser.findViewById(R.id.registratioPassword)).getError());
        assertEquals(newUser.getString(R.string.req_repeatpassword), ((EditText) newUser.findViewById(R.id.registratioRepeatPassword)).getError());
        assertEquals(View.INVISIBLE, newUser.findViewById(R.id.loginObscureView).getVisibility());

        newUser.findViewById(R.id.registrationDismiss).performClick();
        assertTrue(newUser.isFinishing());
    }

    @Test
    public void accountShowsTheUserAndLogoutClearsTheSettings() {
        signIn();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Tab 2 is the account page, and the looper must idle before its fragment is shown.
        home.MyTabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mario Rossi", ((TextView) home.findViewById(R.id.nome)).getText().toString());
        assertEquals("mario@example.com", ((TextView) home.findViewById(R.id.mail)).getText().toString());

        home.findViewById(R.id.logoutButton).performClick();
        next(home, LoginActivity.class);
        SharedPreferences settings = home.getSharedPreferences(home.getString(R.string.settings_file_name), 0);
        // Logout sets the flag back to "no" and removes the stored id.
        assertEquals("no", settings.getString("loggedIn", null));
        assertFalse(settings.contains("id"));
    }
}
