package com.browserstack.cucumberListeners.v4;

import com.browserstack.utils.EspressoUtils;

import java.util.HashMap;

/**
 * Receives the Cucumber 4 events of the patched Cucumber classes and logs them.
 */
public class CucumberListener {

    /**
     * Logs featureStarted with name, uri and featureFiles.
     */
    public static void featureStarted(HashMap data) {
        EspressoUtils.logEvent("featureStarted", data);
    }

    /**
     * Logs scenarioStarted with name, uri and line of the scenario.
     */
    public static void scenarioStarted(HashMap data) {
        EspressoUtils.logEvent("scenarioStarted", data);
    }

    /**
     * Logs stepFinished with text, line, result and error of the step.
     */
    public static void stepFinished(HashMap data) {
        EspressoUtils.logEvent("stepFinished", data);
    }

    /**
     * Logs scenarioFinished with name, uri, line, result and error of the scenario.
     */
    public static void scenarioFinished(HashMap data) {
        EspressoUtils.logEvent("scenarioFinished", data);
    }

    /**
     * Logs hookStarted with hookType and location of the hook.
     */
    public static void hookStarted(HashMap data) {
        EspressoUtils.logEvent("hookStarted", data);
    }

    /**
     * Logs hookFinished with hookType, location, result and error of the hook.
     */
    public static void hookFinished(HashMap data) {
        EspressoUtils.logEvent("hookFinished", data);
    }
}
