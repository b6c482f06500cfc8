/*
 * Drives each account screen under Robolectric and checks both its views and what StandIn reports
 * afterwards through details(), get() and serverLog(). Each test makes a StandIn user, starts an
 * activity with buildActivity(...).setup(), and acts on its views. It then uses Device.waitFor to
 * idle the main looper until the server's reply has reached a view, a toast or prefs. Prefs and
 * opened() record the effects that show in no view, such as the page ID a link stored or which
 * screens were started. Order matters inside a test, because later screens read what earlier posts
 * saved.
 */
package com.pelvevik.dategame;

import static com.pelvevik.dategame.Device.waitFor;
import static com.pelvevik.dategame.StandIn.opened;
import static com.pelvevik.dategame.StandIn.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** The account screens against the stand-in game server: each one's action changes what the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The cast accepts any TextView subclass, EditText included, and throws ClassCastException for
     * any other view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls the newest toast only, so an earlier toast with the same text already counts. waitFor
     * gives up with an AssertionError after 300 rounds of idle plus a 50 ms sleep, at least 15 s.
     */
    private static void toast(String expected) throws Exception {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewUserFillsInTheSettingsTheDashboardOpensThenLogsOut() throws Exception {
        StandIn inviter = new StandIn();
        // Characters 1 to 6 of the id, so the name changes whenever the id does.
        String inviterName = "Jan" + inviter.id.substring(1, 7);
        inviter.post("updateUsername", "username", inviterName);
        StandIn u = new StandIn();
        // setup() runs the lifecycle through onResume, so both detail loads are queued before the
        // wait below.
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Device.waitForQueuedTasks();  // the user's details, loaded in onCreate and again in onResume
        assertEquals(2, Collections.frequency(opened(d), SettingsActivity.class));  // no age yet, each time

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The adapter is set by the screen's start-up load; the fields are checked only after it
        // exists.
        waitFor(() -> ((AutoCompleteTextView) s.findViewById(R.id.acUniversity)).getAdapter() != null);
        EditText upline = s.findViewById(R.id.et_upline);
        EditText age = s.findViewById(R.id.et_age);
        assertTrue(upline.isEnabled() && age.isEnabled());
        // A name made from u's own id, which the toast below shows no player holds, so the refusal
        // comes first and the screen stays open.
        upline.setText("nikt" + u.id);
        age.setText("25");
        s.findViewById(R.id.btnSetUpline).performClick();
        toast("Nie ma gracza o nazwie nikt" + u.id);
        upline.setText(inviterName);
        s.findViewById(R.id.btnSetUpline).performClick();
        // Only the accepted upline finishes the screen, and the age typed before the refused
        // attempt is saved with it.
        waitFor(s::isFinishing);
        assertEquals(inviterName, u.details().getString("upline"));
        assertEquals("25", u.details().getString("age"));

        // A fresh screen reads the saved upline back; once one is set, the upline field, the age
        // field and their button are all disabled.
        final SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final AutoCompleteTextView university = again.findViewById(R.id.acUniversity);
        waitFor(() -> university.getAdapter() != null);
        assertEquals(inviterName, text(again, R.id.et_upline));
        assertFalse(again.findViewById(R.id.et_upline).isEnabled() || again.findViewById(R.id.et_age).isEnabled()
                || again.findViewById(R.id.btnSetUpline).isEnabled());
        // Needs at least four entries in the loaded list.
        String picked = (String) university.getAdapter().getItem(3);
        university.setText(picked);  // typed: the suggestions narrow down to it, and it is picked
        // A throwaway ListView over the same adapter is the parent for a direct onItemClick call
        // at position 0, which after the narrowing is the picked name.
        ListView list = new ListView(again);
        list.setAdapter(university.getAdapter());
        university.getOnItemClickListener().onItemClick(list, null, 0, 0);
        toast("Uczelnia zapisana");
        assertEquals(picked, u.details().getString("university"));

        // Each pair is a view and the page ID its click must store under pageDetailID, e.g. the
        // privacy link stores 5.
        int[][] pages = {{R.id.imgbtnHelp, 2}, {R.id.tv_term, 4}, {R.id.tv_privacy, 5}};
        for (int[] page : pages) {
            again.findViewById(page[0]).performClick();
            assertEquals(String.valueOf(page[1]), prefs().getString("pageDetailID", ""));
        }
        // Three clicks give three started screens; opened() keeps them in order, so the logout
        // screen is expected at index 3.
        assertEquals(3, opened(again).size());
        // The last click left pageDetailID at 5, so this screen loads page 5 and shows its title.
        Activity privacy = Robolectric.buildActivity(PageDetailActivity.class).setup().get();
        String title = u.get("page/5").getJSONObject("data").getString("title");
        waitFor(() -> title.equals(text(privacy, R.id.topText)));

        // The ids are kept as strings so one String[][] can pair them with detail keys; each click
        // must start ACTION_VIEW on the link stored under its key.
        String[][] links = {{"facebook", "" + R.id.btnFacebook}, {"twitter", "" + R.id.btnTwiter},
                {"instagram", "" + R.id.btnInstagram}};
        for (String[] link : links) {
            again.findViewById(Integer.parseInt(link[1])).performClick();
            Intent view = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(u.details().getString(link[0]), view.getDataString());
        }

        // Waiting for the login first means the closed entry checked below follows the logout, not
        // a socket that never opened.
        waitFor(() -> StandIn.serverLog().contains("ws login from " + u.id));
        again.findViewById(R.id.btnlogout).performClick();
        assertEquals(MainActivity.class, opened(again).get(3));
        // The "?" default would show if logout removed a key instead of setting it to an empty
        // string.
        for (String key : new String[] {"phonenumber", "countrycode", "jwt"}) assertEquals("", prefs().getString(key, "?"));
        assertEquals("0", prefs().getString("loggedin", ""));
        waitFor(() -> StandIn.serverLog().contains("ws closed " + u.id));  // closeSocket reached the dashboard
    }

    @Test
    public void aPageStillLoadingWhenTheScreenTurnsClosesItsDialogAndLoadsOnTheNewScreen() throws Exception {
        // Sets pageDetailID to 5 before the screen starts, so the screen loads page 5.
        StandIn u = new StandIn();
        prefs().edit().putString("pageDetailID", "5").commit();
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocking task holds the
        // page's request behind it.
        CountDownLatch loading = new CountDownLatch(1);  // the page's request waits until the screen has turned
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { loading.await(); } catch (InterruptedException e) { } });
        ActivityController<PageDetailActivity> page = Robolectric.buildActivity(PageDetailActivity.class).setup();
        // The please-wait dialog the first screen shows while its page loads.
        Dialog pleaseWait = ShadowDialog.getLatestDialog();
        // recreate() destroys the first screen and builds a second one while the request is still
        // held.
        page.recreate();
        loading.countDown();
        // Checked before any reply could reach the main looper, so the dialog must have closed
        // with the destroyed screen.
        assertFalse(pleaseWait.isShowing());
        String title = u.get("page/5").getJSONObject("data").getString("title");
        waitFor(() -> title.equals(text(page.get(), R.id.topText)));  // after the first screen's reply
    }

    @Test
    public void theReminderSwitchShowsAndTogglesTheStandInsReminder() throws Exception {
        StandIn u = new StandIn();
        // Sets u's reminder on the server before the screen opens, so the switch must come up
        // checked.
        u.get("reminderSet/" + u.id + "/");
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        Switch reminder = r.findViewById(R.id.switch1);
        waitFor(reminder::isChecked);
        reminder.performClick();
        toast("Przypomnienie wyłączone");
        // reminderStatus's success reads back the current state: false after the first click, true
        // after the second.
        assertFalse(u.get("reminderStatus/" + u.id).getBoolean("success"));
        reminder.performClick();
        toast("Przypomnę Ci o następnej grze");
        waitFor(reminder::isChecked);
        assertTrue(u.get("reminderStatus/" + u.id).getBoolean("success"));
    }

    @Test
    public void inviteSharesTheInviteTextWithTheUsername() throws Exception {
        StandIn u = new StandIn();
        String name = "Ola" + u.id.substring(1, 7);
        u.post("updateUsername", "username", name);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // The share text is the invite string followed directly by the name, with nothing between,
        // so the name must be loaded before the click.
        waitFor(() -> name.equals(text(invite, R.id.btnusername)));
        invite.findViewById(R.id.btnshare).performClick();
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(invite.getString(R.string.tx_invitetext) + name, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShowsWinningsReachTheLeaderboardAndTheBalanceAndPaypalIsSaved() throws Exception {
        StandIn u = new StandIn();
        String name = "Ola" + u.id.substring(1, 7);
        u.post("updateUsername", "username", name);
        // The win gives u a score: 1 in the default column, and "1000.00 zł" once spinner2
        // switches to money.
        u.winAShow();

        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        final TextView myName = board.findViewById(R.id.username);
        final TextView myScore = board.findViewById(R.id.money);
        final TextView myRank = board.findViewById(R.id.n);
        waitFor(() -> name.equals(myName.getText().toString()) && "1".equals(myScore.getText().toString()));
        ((Spinner) board.findViewById(R.id.spinner2)).setSelection(1);  // money
        waitFor(() -> "1000.00 zł".equals(myScore.getText().toString()));
        ((Spinner) board.findViewById(R.id.spinner3)).setSelection(1);  // all time
        // The all-time rank request is logged with the local date from MyDate.GetLocal. Waiting
        // for it means myRank holds the all-time rank before it is parsed.
        waitFor(() -> StandIn.serverLog().contains("showRank011/" + u.id + "/" + MyDate.GetLocal()));
        int rank = Integer.parseInt(myRank.getText().toString());
        android.support.v7.widget.RecyclerView rows = board.findViewById(R.id.recyclerView);
        rows.scrollToPosition(rank - 1);  // earlier shows on a long-running stand-in may rank others above
        // Idling lets the scroll lay out and bind the row at the user's rank;
        // findViewHolderForAdapterPosition returns null for an unbound position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = rows.findViewHolderForAdapterPosition(rank - 1).itemView;
        assertEquals(name, ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("1000.00 zł", ((TextView) row.findViewById(R.id.money)).getText().toString());
        // A trophy shows for ranks 1 to 3 only, both on the list row and on the user's own
        // summary.
        assertEquals(rank <= 3, row.findViewById(R.id.trophy).getVisibility() == View.VISIBLE);
        assertEquals(rank <= 3, board.findViewById(R.id.trophy).getVisibility() == View.VISIBLE);

        MyBalanceActivity balance = Robolectric.buildActivity(MyBalanceActivity.class).setup().get();
        // The balance shows no currency suffix, unlike the leaderboard's money column.
        waitFor(() -> "1000.00".equals(text(balance, R.id.tv_balance)));
        ((EditText) balance.findViewById(R.id.et_paypal)).setText("ola@pay.example");
        balance.findViewById(R.id.btnSEnd).performClick();
        toast("Adres PayPal zapisany");
        assertEquals("ola@pay.example", u.details().getString("paypal"));

        ChangePaypalActivity change = Robolectric.buildActivity(ChangePaypalActivity.class).setup().get();
        EditText paypal = change.findViewById(R.id.et_paypal);
        // The screen starts with the address saved above.
        waitFor(() -> "ola@pay.example".equals(paypal.getText().toString()));
        paypal.setText("ola");
        change.findViewById(R.id.btn_update).performClick();
        // "ola" is refused with a toast and not saved; only the second address reaches the server,
        // read back through userPaypal.
        toast("Podaj adres e-mail konta PayPal");
        paypal.setText("ola2@pay.example");
        change.findViewById(R.id.btn_update).performClick();
        toast("Adres PayPal zapisany");
        assertEquals("ola2@pay.example", u.get("userPaypal/" + u.id).getString("data"));
    }
}
