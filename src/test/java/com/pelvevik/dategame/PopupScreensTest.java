package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The stand-alone popup screens open from the stored data, as the app leaves it in the shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {

    private static void store(String... keyValues) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    private static String stored(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void questionPopupShowsTheStoredQuestionAndTakesOneAnswer() {
        store("question", "Stolica Polski?", "ansA", "Warszawa", "ansB", "Krakow", "ansC", "Gdansk", "canContinue", "1");
        Activity popup = Robolectric.buildActivity(PopUp.class).setup().get();

        assertEquals("Stolica Polski?", ((TextView) popup.findViewById(R.id.tv_question)).getText().toString());
        Button a = popup.findViewById(R.id.ansA);
        Button c = popup.findViewById(R.id.ansC);
        assertEquals("Warszawa", a.getText().toString());
        assertEquals("Gdansk", c.getText().toString());
        assertTrue(a.isEnabled());

        c.performClick();
        assertEquals("3", stored("userAnswer"));
        assertFalse(a.isEnabled());
        assertFalse(c.isEnabled());
    }

    @Test
    public void aWatcherCannotAnswerAndTimeRunsOut() {
        store("question", "Q", "ansA", "A", "ansB", "B", "ansC", "C", "canContinue", "0");
        Activity popup = Robolectric.buildActivity(PopUp.class).setup().get();

        assertFalse(((Button) popup.findViewById(R.id.ansA)).isEnabled());
        assertFalse(((Button) popup.findViewById(R.id.ansB)).isEnabled());
        assertFalse(((Button) popup.findViewById(R.id.ansC)).isEnabled());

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
        assertFalse(Robolectric.buildActivity(PopUpWinActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(PopUpActivity.class).setup().get().isFinishing());
    }
}
