package com.browserstack.cucumberListeners.v4;

import java.util.HashMap;
import java.util.Map;

/**
 * Javassist source snippets for the suite start and for Cucumber 4's CucumberFeature and
 * ThreadLocalRunnerSupplier$LocalEventBus.
 */
public class PatchUtils {

    private static final String LISTENER = "com.browserstack.cucumberListeners.v4.CucumberListener.";

    // Entries of the data map (%2$s) read from the cast event (%1$s)
    private static final String SCENARIO = "%2$s.put(\"name\", %1$s.testCase.getName());"
        + "%2$s.put(\"uri\", %1$s.testCase.getUri());"
        + "%2$s.put(\"line\", Integer.valueOf(%1$s.testCase.getLine()));";

    private static final String STEP = "%2$s.put(\"text\", ((cucumber.api.PickleStepTestStep) %1$s.testStep).getStepText());"
        + "%2$s.put(\"line\", Integer.valueOf(((cucumber.api.PickleStepTestStep) %1$s.testStep).getStepLine()));";

    private static final String HOOK = "%2$s.put(\"hookType\", String.valueOf(((cucumber.api.HookTestStep) %1$s.testStep).getHookType()));"
        + "%2$s.put(\"location\", %1$s.testStep.getCodeLocation());";

    private static final String RESULT = "%2$s.put(\"result\", %1$s.result.getStatus().lowerCaseName());"
        + "%2$s.put(\"error\", %1$s.result.getError() == null ? null : %1$s.result.getError().getMessage());";

    /**
     * Passes the run's values, embedded as constants, to EspressoUtils.espressoExecutionStarted.
     * @param frameworkDetail frameworkName, frameworkVersion and, if known, sdkVersion
     * @param isCucumber "true" or "false"
     * @param projectDir Project folder, escaped for a string literal
     * @param classNameFilePathMap Class-to-file JSON, escaped for a string literal
     * @param versionControlInfo Git data JSON, escaped for a string literal
     * @return Patch code for testRunStarted
     */
    public static String getPatchForSuiteStart(HashMap<String, String> frameworkDetail, String isCucumber,
            String projectDir, String classNameFilePathMap, String versionControlInfo) {
        StringBuilder patch = new StringBuilder("{java.util.HashMap suiteStartData = new java.util.HashMap();");
        for (Map.Entry<String, String> detail : frameworkDetail.entrySet()) {
            patch.append(String.format("suiteStartData.put(\"%s\", \"%s\");", detail.getKey(), detail.getValue()));
        }
        return patch.append("suiteStartData.put(\"isCucumber\", Boolean.valueOf(").append(isCucumber).append("));")
            .append(String.format("suiteStartData.put(\"projectDir\", \"%s\");", projectDir))
            .append(String.format("suiteStartData.put(\"classNameFilePathMap\", \"%s\");", classNameFilePathMap))
            .append(String.format("suiteStartData.put(\"versionControl\", \"%s\");", versionControlInfo))
            .append("com.browserstack.utils.EspressoUtils.espressoExecutionStarted(suiteStartData);}")
            .toString();
    }

    /**
     * Declares data with the name and uri of the CucumberFeature.
     * @return Patch code for sendTestSourceRead
     */
    public static String getFeatureStartedPatch() {
        return "java.util.HashMap data = new java.util.HashMap();"
            + "data.put(\"name\", getName());"
            + "data.put(\"uri\", String.valueOf(getUri()));";
    }

    /**
     * @return Code for send that reports a TestCaseStarted event
     */
    public static String getScenarioStartedPatch() {
        return getSendPatch("scenarioStarted", "TestCaseStarted", null, SCENARIO);
    }

    /**
     * @return Code for send that reports a TestStepFinished event of a Gherkin step
     */
    public static String getStepFinishedPatch() {
        return getSendPatch("stepFinished", "TestStepFinished", "PickleStepTestStep", STEP + RESULT);
    }

    /**
     * @return Code for send that reports a TestCaseFinished event
     */
    public static String getScenarioFinishedPatch() {
        return getSendPatch("scenarioFinished", "TestCaseFinished", null, SCENARIO + RESULT);
    }

    /**
     * @return Code for send that reports a TestStepStarted event of a hook
     */
    public static String getPatchForHookStarted() {
        return getSendPatch("hookStarted", "TestStepStarted", "HookTestStep", HOOK);
    }

    /**
     * @return Code for send that reports a TestStepFinished event of a hook
     */
    public static String getPatchForHookFinished() {
        return getSendPatch("hookFinished", "TestStepFinished", "HookTestStep", HOOK + RESULT);
    }

    // An if block on the event's class (and its step's class) whose locals are named after the event
    private static String getSendPatch(String event, String eventClass, String stepClass, String entries) {
        String type = "cucumber.api.event." + eventClass;
        String condition = stepClass == null ? "" : " && ((" + type + ") $1).testStep instanceof cucumber.api." + stepClass;
        return "if ($1 instanceof " + type + condition + ") {"
            + type + " " + event + "Event = (" + type + ") $1;"
            + "java.util.HashMap " + event + "Data = new java.util.HashMap();"
            + String.format(entries, event + "Event", event + "Data")
            + LISTENER + event + "(" + event + "Data);}";
    }
}
