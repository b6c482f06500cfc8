package com.pelvevik.dategame;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plain main(): starts the app's launcher activity under Robolectric (via JUnitCore) and prints its view tree.
 * Ends with System.exit: Robolectric leaves a non-daemon "SDK 35 Main Thread" behind, so returning normally
 * would hang exec:java (which joins non-daemon threads) and a plain `java` run.
 */
public final class Launch {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
