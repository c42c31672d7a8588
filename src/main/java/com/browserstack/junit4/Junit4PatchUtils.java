package com.browserstack.junit4;

import com.browserstack.utils.UtilityMethods;

/**
 * Javassist source snippets for JUnit 4's RunListener, Result$Listener, Parameterized and
 * FrameworkMethod.
 */
public class Junit4PatchUtils {

    private static final String LISTENER = "com.browserstack.junit4.Junit4ExecutionListener.";

    private static final String[] HOOK_TYPES = {"Before", "After", "BeforeClass", "AfterClass"};

    /**
     * @return Code for testStarted and testFinished that declares data with the Description in $1
     */
    public static String getJunit4PatchForTest() {
        return getTestDataPatch("$1");
    }

    /**
     * @return Code for testFailure that declares data with the Failure in $1
     */
    public static String getPatchForFailedTest() {
        return getTestDataPatch("$1.getDescription()")
            + "data.put(\"result\", \"failed\");"
            + "data.put(\"error\", $1.getMessage());"
            + "data.put(\"stackTrace\", $1.getTrace());";
    }

    /**
     * @return Code for testIgnored that declares data with the Description in $1
     */
    public static String getPatchForIgnoredTest() {
        return getTestDataPatch("$1") + "data.put(\"result\", \"ignored\");";
    }

    /**
     * @return Code for testAssumptionFailure that declares data with the Failure in $1
     */
    public static String getPatchForAssumptionFailure() {
        return getTestDataPatch("$1.getDescription()")
            + "data.put(\"result\", \"skipped\");"
            + "data.put(\"error\", $1.getMessage());";
    }

    /**
     * Reports each runner of a Parameterized class: before JUnit 4.12 the Parameterized(Class)
     * constructor's children, from 4.12 on the list that createRunnersForParameters returns.
     * @param junit4Version Detected JUnit 4 version
     * @return Patch code to insert after the constructor or method
     */
    public static String getPatchForParameterizedTest(String junit4Version) {
        String runners = UtilityMethods.isComparableVersionSmall(junit4Version, "4.12") ? "getChildren()" : "$_";
        return "{"
            + "java.util.List parameterizedRunners = " + runners + ";"
            + "for (int parameterizedIndex = 0; parameterizedIndex < parameterizedRunners.size(); parameterizedIndex++) {"
            + "org.junit.runners.ParentRunner parameterizedRunner = (org.junit.runners.ParentRunner) parameterizedRunners.get(parameterizedIndex);"
            + "java.util.HashMap parameterizedData = new java.util.HashMap();"
            + "parameterizedData.put(\"className\", parameterizedRunner.getTestClass().getName());"
            + "parameterizedData.put(\"name\", parameterizedRunner.getDescription().getDisplayName());"
            + "parameterizedData.put(\"testCount\", Integer.valueOf(parameterizedRunner.testCount()));"
            + LISTENER + "parameterizedRunner(parameterizedData);"
            + "}}";
    }

    /**
     * Reports a FrameworkMethod that is a @Before, @After, @BeforeClass or @AfterClass hook.
     * @param event hookStart or hookFinish, the listener method to call
     * @return Patch code for invokeExplosively
     */
    public static String getEspressoHookPatchCode(String event) {
        return getHookPatch(event, event, "");
    }

    /**
     * Reports a hook that threw as finished with result failed, then rethrows.
     * @return Catch code for invokeExplosively
     */
    public static String getEspressoHookFailCatchCode() {
        return getHookPatch("hookFinish", "hookFailed",
            "%1$s.put(\"result\", \"failed\");%1$s.put(\"error\", $e.getMessage());") + "throw $e;";
    }

    private static String getTestDataPatch(String description) {
        return "java.util.HashMap data = new java.util.HashMap();"
            + "data.put(\"className\", " + description + ".getClassName());"
            + "data.put(\"methodName\", " + description + ".getMethodName());"
            + "data.put(\"displayName\", " + description + ".getDisplayName());";
    }

    // One if block a hook type, each with its own local
    private static String getHookPatch(String event, String prefix, String resultCode) {
        StringBuilder patch = new StringBuilder();
        for (String hookType : HOOK_TYPES) {
            String data = prefix + hookType;
            patch.append("if (getAnnotation(org.junit.").append(hookType).append(".class) != null) {")
                .append("java.util.HashMap ").append(data).append(" = new java.util.HashMap();")
                .append(data).append(".put(\"className\", getMethod().getDeclaringClass().getName());")
                .append(data).append(".put(\"methodName\", getName());")
                .append(data).append(".put(\"hookType\", \"").append(hookType).append("\");")
                .append(String.format(resultCode, data))
                .append(LISTENER).append(event).append("(").append(data).append(");}");
        }
        return patch.toString();
    }
}
