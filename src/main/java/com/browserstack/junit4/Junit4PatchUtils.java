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
            + "data.put(\"result\", \"failed\");\n"
            + "data.put(\"error\", $1.getMessage());\n"
            + "data.put(\"stackTrace\", $1.getTrace());\n";
    }

    /**
     * @return Code for testIgnored that declares data with the Description in $1
     */
    public static String getPatchForIgnoredTest() {
        return getTestDataPatch("$1") + "data.put(\"result\", \"ignored\");\n";
    }

    /**
     * @return Code for testAssumptionFailure that declares data with the Failure in $1
     */
    public static String getPatchForAssumptionFailure() {
        return getTestDataPatch("$1.getDescription()")
            + "data.put(\"result\", \"skipped\");\n"
            + "data.put(\"error\", $1.getMessage());\n";
    }

    /**
     * Reports each runner of a Parameterized class: before JUnit 4.10 the Parameterized(Class)
     * constructor's children, from 4.10 on the list that createRunnersForParameters returns.
     * @param junit4Version Detected JUnit 4 version
     * @return Patch code to insert after the constructor or method
     */
    public static String getPatchForParameterizedTest(String junit4Version) {
        String runners = UtilityMethods.isComparableVersionSmall(junit4Version, "4.10").booleanValue() ? "getChildren()" : "$_";
        return "if (true) {\n"
            + "java.util.List parameterizedRunners = " + runners + ";\n"
            + "for (int parameterizedIndex = 0; parameterizedIndex < parameterizedRunners.size(); parameterizedIndex++) {\n"
            + "org.junit.runners.ParentRunner parameterizedRunner = (org.junit.runners.ParentRunner) parameterizedRunners.get(parameterizedIndex);\n"
            + "java.util.HashMap parameterizedData = new java.util.HashMap();\n"
            + "parameterizedData.put(\"className\", parameterizedRunner.getTestClass().getName());\n"
            + "parameterizedData.put(\"name\", parameterizedRunner.getDescription().getDisplayName());\n"
            + "parameterizedData.put(\"testCount\", Integer.valueOf(parameterizedRunner.testCount()));\n"
            + LISTENER + "parameterizedRunner(parameterizedData);\n"
            + "}\n}\n";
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
            "%1$s.put(\"result\", \"failed\");\n%1$s.put(\"error\", $e.getMessage());\n") + "throw $e;";
    }

    private static String getTestDataPatch(String description) {
        return "java.util.HashMap data = new java.util.HashMap();\n"
            + "data.put(\"className\", " + description + ".getClassName());\n"
            + "data.put(\"methodName\", " + description + ".getMethodName());\n"
            + "data.put(\"displayName\", " + description + ".getDisplayName());\n";
    }

    // One if block a hook type, each with its own local
    private static String getHookPatch(String event, String prefix, String resultCode) {
        StringBuilder patch = new StringBuilder();
        for (String hookType : HOOK_TYPES) {
            String data = prefix + hookType;
            patch.append("if (getAnnotation(org.junit.").append(hookType).append(".class) != null) {\n")
                .append("java.util.HashMap ").append(data).append(" = new java.util.HashMap();\n")
                .append(data).append(".put(\"className\", getMethod().getDeclaringClass().getName());\n")
                .append(data).append(".put(\"methodName\", getName());\n")
                .append(data).append(".put(\"hookType\", \"").append(hookType).append("\");\n")
                .append(String.format(resultCode, data))
                .append(LISTENER).append(event).append("(").append(data).append(");\n}\n");
        }
        return patch.toString();
    }
}
