/*
 * Robolectric tests of the start and sign-in screens against the game server started by mvn test,
 * whose log stubs/.run/gameserver.log stands in for the text messages it would send. Each test
 * gets a fresh random phone number. submitNumber builds MainActivity, fills in the form and clicks
 * register, then waits for the button to be enabled again. next peeks at the last started screen
 * without removing it, so polling loops can call it repeatedly. smsCode scans the log for the
 * codes sent to one number.
 */
package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start and sign-in against the stand-in game server (stubs/gameserver, started by `mvn test`). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new instance for each test, so each test registers its own number, between
     * 600000000 and 699999998.
     */
    private final String number = String.valueOf(600000000 + new Random().nextInt(99999999));

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing was started; a class name that does not load fails the test with
     * AssertionError.
     */
    private static Class<?> next(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        if (i == null) return null;
        try { return Class.forName(i.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /**
     * The text of the most recent toast, or null when none was shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The code the stand-in "sent by SMS": its log line for this number, and how many it has sent it. */
    private static String[] smsCode(String fullphone) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("stubs/.run/gameserver.log")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("SMS to " + fullphone + ": code (\\d+)").matcher(log);
        String code = null;
        int count = 0;
        // Keeps the last match and counts all matches: after two sends it returns the second code
        // and "2".
        while (m.find()) { code = m.group(1); count++; }
        return new String[] {code, String.valueOf(count)};
    }

    private MainActivity submitNumber(String countrycode, String phone) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.et_countrycode)).setText(countrycode);
        ((TextView) main.findViewById(R.id.et_phonenumber)).setText(phone);
        main.findViewById(R.id.btnregister).performClick();
        // The click's request finishes off the main thread; this returns once the register button
        // is enabled again.
        Device.waitFor(() -> main.findViewById(R.id.btnregister).isEnabled());
        return main;
    }

    @Test
    public void launcherShowsTheFormToANewUserAndSendsAStoredLoginToTheDashboard() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(fresh.findViewById(R.id.et_phonenumber).isShown());
        assertFalse(fresh.isFinishing());

        // Robolectric gives each test a fresh application, so the first activity above saw no
        // login. apply() updates the in-memory preferences at once, so the next activity sees this
        // one.
        prefs().edit().putString("loggedin", "1").putString("jwt", "stored").apply();
        MainActivity known = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored login sends the launcher straight to the dashboard, and the launcher finishes
        // itself.
        assertEquals(DashboardActivity.class, next(known));
        assertTrue(known.isFinishing());
    }

    @Test
    public void phoneRegistrationConfirmsWithTheCodeFromTheStandInAndRefusesAWrongOne() throws Exception {
        MainActivity main = submitNumber("48", number);
        assertEquals(PopRegisterActivity.class, next(main));
        // Index 0 is the last code sent to this number.
        String code = smsCode("48" + number)[0];

        // The intent MainActivity started is passed on, so the confirm screen gets the number it
        // shows.
        final PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("48" + number, ((TextView) pop.findViewById(R.id.tv_phone)).getText().toString());
        TextView codeField = pop.findViewById(R.id.confirmcode);

        // Whichever of "0000" and "1111" differs from the real code is entered, so this attempt is
        // wrong.
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        pop.findViewById(R.id.btconfirm).performClick();
        Device.waitFor(() -> "Nieprawidłowy kod".equals(toast()));
        // A wrong code opens no screen.
        assertEquals(null, next(pop));

        codeField.setText(code);
        pop.findViewById(R.id.btconfirm).performClick();
        Device.waitFor(() -> next(pop) != null);
        assertEquals(DashboardActivity.class, next(pop));
        assertTrue(prefs().getString("jwt", "").length() > 0);
    }

    @Test
    public void anEmptyNumberToastsTheStandInsReason() throws Exception {
        MainActivity main = submitNumber("48", "");
        // The toast shows the server's refusal text exactly as received.
        assertEquals("Podaj numer telefonu", toast());
        assertEquals(null, next(main));
    }

    @Test
    public void resendIsDisabledFor59SecondsThenAsksForAnotherCode() throws Exception {
        // The screen is built without an intent, so the number it resends to comes from these
        // preferences.
        prefs().edit().putString("countrycode", "48").putString("phonenumber", number).apply();
        PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class).setup().get();
        final Button resend = pop.findViewById(R.id.btresend);

        // After 58 seconds the button is still off, and after 60 it is on, which brackets the
        // 59-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());

        resend.performClick();
        Device.waitFor(() -> !resend.isEnabled());
        assertEquals("Please wait for the code", toast());
        // Exactly one code went to this number, the resend, so opening the screen did not send
        // one.
        assertEquals("1", smsCode("48" + number)[1]);
    }

    @Test
    public void aFocusChangeOnTheCodeFieldLeavesNoScrollRunning() {
        PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class).setup().get();
        TextView codeField = pop.findViewById(R.id.confirmcode);
        // Calls the listener as a real focus change would, which schedules the scroll.
        codeField.getOnFocusChangeListener().onFocusChange(codeField, true);
        // Sixty seconds run both the scroll and the resend countdown to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));  // the scroll, and the resend countdown
        // Duration.ZERO means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void emailRegistrationOpensTheDashboard() throws Exception {
        final RegisterEmailActivity reg = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        ((TextView) reg.findViewById(R.id.tx_email)).setText(number + "@mail.example");
        reg.findViewById(R.id.btnreg).performClick();
        Device.waitFor(() -> next(reg) != null);
        assertEquals(DashboardActivity.class, next(reg));
        // For an email sign-in the address itself is stored as the phone number.
        assertEquals(number + "@mail.example", prefs().getString("phonenumber", ""));
        assertTrue(prefs().getString("jwt", "").length() > 0);
    }

    @Test
    public void theTermsLinkShowsTheStandInsTermsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_terms).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TosPrivacyActivity.class.getName(), open.getComponent().getClassName());

        final TosPrivacyActivity tos = Robolectric.buildActivity(TosPrivacyActivity.class, open).setup().get();
        // The test expects the terms screen to show the entry under key "4" of the server's pages
        // file.
        JSONObject page = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gameserver/pages.json")),
                StandardCharsets.UTF_8)).getJSONObject("4");
        // The page is loaded from the server in the background, so the title is polled for.
        Device.waitFor(() -> page.getString("title").equals(((TextView) tos.findViewById(R.id.topText)).getText().toString()));
        // The description is expected to be loaded into the web view as given, through
        // loadDataWithBaseURL.
        assertEquals(page.getString("description"),
                shadowOf((android.webkit.WebView) tos.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
    }
}
