package com.browserstack.junit4;

import com.browserstack.utils.EspressoUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Receives the JUnit 4 events of the patched JUnit classes and logs them.
 */
public class Junit4ExecutionListener {

    // Display names of the tests that have started and not finished, and of those that finished
    private static final HashSet<String> runningTests = new HashSet<>();
    private static final HashSet<String> finishedTests = new HashSet<>();

    /**
     * Logs testStarted, unless the test is already running.
     * @param data className, methodName and displayName of the test
     */
    public static synchronized void testStarted(HashMap data) {
        String test = String.valueOf(data.get("displayName"));
        if (runningTests.add(test)) {
            finishedTests.remove(test);
            EspressoUtils.logEvent("testStarted", data);
        }
    }

    /**
     * Logs testFinished, unless the test has already finished; a finish without a result passed.
     * @param data className, methodName, displayName and, if not passed, result and error of the test
     */
    public static synchronized void testFinished(HashMap data) {
        String test = String.valueOf(data.get("displayName"));
        if (finishedTests.add(test)) {
            runningTests.remove(test);
            data.putIfAbsent("result", "passed");
            EspressoUtils.logEvent("testFinished", data);
        }
    }

    /**
     * Logs parameterizedRunner with className, name and testCount of one parameter set's runner.
     */
    public static void parameterizedRunner(HashMap data) {
        EspressoUtils.logEvent("parameterizedRunner", data);
    }

    /**
     * Logs hookStart with className, methodName and hookType of the hook.
     */
    public static void hookStart(HashMap data) {
        EspressoUtils.logEvent("hookStart", data);
    }

    /**
     * Logs hookFinish with className, methodName, hookType and, if the hook threw, result and error.
     */
    public static void hookFinish(HashMap data) {
        EspressoUtils.logEvent("hookFinish", data);
    }
}
