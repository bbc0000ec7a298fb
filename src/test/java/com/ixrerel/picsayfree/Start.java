/*
 * Runs StartScreen through JUnit, prints the trace of each failure and exits with status 0 on
 * success or 1 on failure.
 */
package com.ixrerel.picsayfree;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The app's start here: Robolectric is the host. Runs {@link StartScreen}, which creates MainApp,
 * starts the manifest's launcher activity and writes its screen to target/start-screen.png.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
