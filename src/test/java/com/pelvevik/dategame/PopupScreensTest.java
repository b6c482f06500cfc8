/*
 * Opens the quiz popup activities on their own. store() seeds the shared preferences first,
 * because each screen reads its content from there during setup, and stored() reads the results
 * back. Most tests check one screen's texts, enabled state, drawables or finishing, after moving
 * the main looper's clock. The last test runs a two-question show at ShowHost through HTTP calls
 * only, and opens the extra-life, elimination and winners screens at the points the app would
 * reach them.
 */
package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The stand-alone popup screens open from the stored data, as the app leaves it in the shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {

    /**
     * Takes keys and values in alternating order. commit writes at once, so an activity built on
     * the next line sees the values.
     */
    private static void store(String... keyValues) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    /**
     * Missing keys read as "".
     */
    private static String stored(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void questionPopupShowsTheStoredQuestionAndTakesOneAnswer() {
        store("question", "Stolica Polski?", "ansA", "Warszawa", "ansB", "Krakow", "ansC", "Gdansk", "canContinue", "1",
                "userAnswer", "2");  // the last question's
        Activity popup = Robolectric.buildActivity(PopUp.class).setup().get();
        assertEquals("", stored("userAnswer"));

        assertEquals("Stolica Polski?", ((TextView) popup.findViewById(R.id.tv_question)).getText().toString());
        Button a = popup.findViewById(R.id.ansA);
        Button c = popup.findViewById(R.id.ansC);
        assertEquals("Warszawa", a.getText().toString());
        assertEquals("Gdansk", c.getText().toString());
        assertTrue(a.isEnabled());

        // The answer is stored 1-based, and every button is disabled after one pick.
        c.performClick();
        assertEquals("3", stored("userAnswer"));
        assertFalse(a.isEnabled());
        assertFalse(c.isEnabled());
    }

    @Test
    public void aWatcherCannotAnswerAndTimeRunsOut() {
        // canContinue "0" marks a watcher, so every answer button starts disabled.
        store("question", "Q", "ansA", "A", "ansB", "B", "ansC", "C", "canContinue", "0");
        Activity popup = Robolectric.buildActivity(PopUp.class).setup().get();

        assertFalse(((Button) popup.findViewById(R.id.ansA)).isEnabled());
        assertFalse(((Button) popup.findViewById(R.id.ansB)).isEnabled());
        assertFalse(((Button) popup.findViewById(R.id.ansC)).isEnabled());

        // Eleven seconds of clock take the countdown past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TextView timer = popup.findViewById(R.id.texttimer);
        assertTrue(timer.getText().toString().contains(popup.getString(R.string.tx_timesup)));
    }

    @Test
    public void updatePromptShowsTheStoredText() {
        store("textupdate", "Pobierz nowa wersje aplikacji");
        Activity update = Robolectric.buildActivity(PopupUpdateAppActivity.class).setup().get();

        assertEquals("Pobierz nowa wersje aplikacji",
                ((TextView) update.findViewById(R.id.tv_pleaseupdate)).getText().toString());
        update.findViewById(R.id.imgClose).performClick();
        assertTrue(update.isFinishing());
    }

    @Test
    public void winAndOverlayScreensOpen() {
        // Both screens open and stay open with nothing seeded.
        assertFalse(Robolectric.buildActivity(PopUpWinActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(PopUpActivity.class).setup().get().isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void statScreenShowsTheCountsAndMarksTheRightAnswerAndTheWrongPick() {
        // quizAns "2" marks B right and userAnswer "1" marks A as b's wrong pick. The stat counts
        // are shown in brackets after each answer.
        store("oriquestion", "Stolica Polski?", "oriansa", "Kraków", "oriansb", "Warszawa", "oriansc", "Gdańsk",
                "statA", "4", "statB", "7", "statC", "1", "quizAns", "2", "userAnswer", "1");
        Activity stat = Robolectric.buildActivity(PopUpStatActivity.class).setup().get();

        assertEquals("Stolica Polski?", text(stat, R.id.tv_question));
        assertEquals("Warszawa (7)", text(stat, R.id.ansB));
        assertEquals(R.drawable.button_round_correctanswer, shadowOf(stat.findViewById(R.id.ansB).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_round_wronganswer, shadowOf(stat.findViewById(R.id.ansA).getBackground()).getCreatedFromResId());
        assertTrue(text(stat, R.id.btncorrectwrong).endsWith("Tylko oglądasz"));
        // The stat screen finishes itself after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(stat.isFinishing());
    }

    /** A two-question show on the stand-in (ShowHost): x right throughout; y, whose screens these are, wrong twice with one extra life. */
    @Test
    public void extraLifeEliminationAndWinnersScreensFollowTheStandIn() throws Exception {
        String x = "x" + System.nanoTime() + "@mail.example";
        String y = "y" + System.nanoTime() + "@mail.example";
        String jwtX = ShowHost.register(x);
        String jwtY = ShowHost.register(y);
        // The invite gives y one extra life.
        ShowHost.invite(y);
        // The session id from start(500, ...) is stored as quizIDSession for the screens to use.
        store("countrycode", "", "phonenumber", y, "jwt", jwtY,
                "quizIDSession", ShowHost.start(500, new String[]{"Q1", "A", "B", "C", "1"}, new String[]{"Q2", "A", "B", "C", "2"}));
        for (String[] who : new String[][]{{x, jwtX}, {y, jwtY}}) {
            ShowHost.get("quisStatus/" + who[0], who[1]);
        }
        // Each round: x answers right ("1", then "2") and y answers "3", which is wrong both
        // times. The next step after each question is the statistics.
        for (int q = 0; q < 2; q++) {
            String id = ShowHost.next().getJSONObject("data").getString("questionId");
            ShowHost.post("sendPoll", jwtX, "id", id, "answer", q == 0 ? "1" : "2");
            ShowHost.post("sendPoll", jwtY, "id", id, "answer", "3");
            ShowHost.next();
            if (q == 0) {
                // After the first wrong answer, y spends the extra life, which sets canContinue
                // and useExtraChance to "1".
                final Activity extra = Robolectric.buildActivity(WrongXtraActivity.class).setup().get();
                extra.findViewById(R.id.btnnotnow).performClick();
                Device.waitFor(() -> extra.isFinishing());
                assertEquals("Dodatkowa szansa wykorzystana: grasz dalej", ShadowToast.getTextOfLatestToast());
                assertEquals("1", stored("canContinue"));
                assertEquals("1", stored("useExtraChance"));
            }
        }
        // After the second wrong answer y has no life left, so the elimination screen reads 0
        // right out of 2.
        final Activity out = Robolectric.buildActivity(WrongNoExtraActivity.class).setup().get();
        Device.waitFor(() -> text(out, R.id.tv_pleaseupdate).equals("Odpowiedziałeś poprawnie na 0 z 2 pytań"));

        ShowHost.next();
        ShowHost.next();
        // The winners screen lists x alone, with the whole 500.
        final Activity winners = Robolectric.buildActivity(WinnerActivity.class).setup().get();
        RecyclerView list = winners.findViewById(R.id.recyclerView);
        Device.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(x, ((TextView) row.itemView.findViewById(R.id.username)).getText().toString());
        assertEquals("500.00", ((TextView) row.itemView.findViewById(R.id.money)).getText().toString());
        // This class has no tearDown, so the session is ended here.
        ShowHost.end();
    }
}
