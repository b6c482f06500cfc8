/*
 * Resolves the manifest's launcher activity through PackageManager, starts it with the intent a
 * launcher would send, and prints its title and view tree. launch() does the lookup and the start.
 * dump() then walks the views depth-first, printing one line per view with its class, id name,
 * text and size, and indenting two spaces per level.
 */
package com.pelvevik.dategame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Not a test: boots Robolectric, finds the manifest's launcher activity, starts it and prints its view tree.
 * Its name matches none of surefire's default includes, so `mvn test` skips it; run it with
 * `mvn test -Dtest=LaunchApp` or through {@link Launch#main}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        // Thrown as an assertion so JUnitCore records the failure and Launch exits with 1.
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest of " + pkg);
        // If several activities match, only the first is started.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        main.setClassName(pkg, name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Runs tasks the activity posted while starting, so the printed tree includes their
        // effects.
        ShadowLooper.idleMainLooper();
        System.out.println("title: " + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "");
    }

    static void dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" id=").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (Exception e) { sb.append(" id=0x").append(Integer.toHexString(v.getId())); }
        }
        if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        // Sizes come from the last layout pass; a view never laid out prints 0x0.
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
