/*
 * Builds each of the two notice activities in turn and checks that its close icon is shown and it
 * isn't finishing. It then clicks the icon and expects the activity to finish; the class name
 * labels that last check, so a failure names the notice.
 */
package com.pelvevik.dategame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The under-18 and technical-difficulties notices: shown, and closed by their close icon. */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {

    @Test
    public void eachNoticeShowsAndItsCloseIconFinishesIt() {
        for (Class<? extends Activity> notice : java.util.Arrays.asList(MinAgeActivity.class, TechDifficultiesActivity.class)) {
            Activity a = Robolectric.buildActivity(notice).setup().get();
            assertTrue(a.findViewById(R.id.imgClose).isShown());
            assertFalse(a.isFinishing());
            a.findViewById(R.id.imgClose).performClick();
            assertTrue(notice.getSimpleName(), a.isFinishing());
        }
    }
}
