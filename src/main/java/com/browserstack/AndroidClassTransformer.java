package com.browserstack;

import org.slf4j.Logger;

import com.browserstack.cucumberListeners.v4.PatchUtils;
import com.browserstack.junit4.Junit4PatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.EspressoUtils;

import java.util.HashMap;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Rewrites JUnit4, Cucumber and Espresso classes, matched by internal file name, by inserting Java
 * source snippets that Javassist compiles into the target methods; a class that matches no name
 * passes through unchanged.
 */
public class AndroidClassTransformer {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AndroidClassTransformer.class);

    /**
     * Main transformer method that orchestrates transformation of different Android test class types
     */
    public static void transformer(CtClass ctClass, String className) throws CannotCompileException, NotFoundException {

        // The branch below reads the Cucumber flag that setFrameworkDetail sets during the jar
        // scan, so insertRequiredClassPath must run before any class is transformed, or every
        // class takes the JUnit4 path.
        logger.info("Transforming class: " + className);

        // Transform test session start/finish events (common to both JUnit4 and Cucumber)
        transformTestSuiteStartAndFinish(ctClass, className);

        // Check if this is a Cucumber or standard JUnit4 test
        if (UtilityMethods.isCucumberSession()) {
            transformCucumberTestEvents(ctClass, className);
            transformCucumberHookEvents(ctClass, className);
        } else {
            transformJunit4TestEvents(ctClass, className);
            transformJunit4HookEvents(ctClass, className);
        }

        // Runs for both frameworks; it changes only Espresso's ViewInteraction.
        transformAppA11yEvents(ctClass,className);
    }

    /**
     * Transform and inject Espresso App A11y scan handlers
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformAppA11yEvents(CtClass ctClass, String className) throws CannotCompileException {

        // Puts the SDK's classes on the default pool so the inserted EspressoUtils call compiles;
        // this repeats on every call, for every class, not only for ViewInteraction.
        ClassPool pool = ClassPool.getDefault();
        pool.insertClassPath(new ClassClassPath(EspressoUtils.class));

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        if (className.equals("androidx/test/espresso/ViewInteraction.class")) {
            logger.info("Transforming App A11y class: " + className);
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("perform")) {
                    // $args[0] is the ViewAction varargs array of perform; only the first action's
                    // class name is used, and an empty array skips the scan. The Throwable catch
                    // keeps a failing scan from stopping the Espresso action itself.
                    StringBuilder codeToInsert = new StringBuilder()
                        .append("try {")
                        .append("   androidx.test.espresso.ViewAction[] actions = (androidx.test.espresso.ViewAction[]) $args[0];")
                        .append("   if (actions.length > 0) {")
                        .append("       String className = actions[0].getClass().getName();")
                        .append("       com.browserstack.utils.EspressoUtils.performConditionalEspressoAppA11yScan(className);")
                        .append("   }")
                        .append("} catch (Throwable e) {")
                        .append("}");
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }
    }

    /**
     * Transform and inject Cucumber hook event handlers (before/after hooks) into the test class
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformCucumberHookEvents(CtClass ctClass, String className) throws CannotCompileException {

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        // This send method is also patched in transformCucumberTestEvents. Each insertBefore puts
        // its code at the start of the body, and transformer calls this method second, so these
        // hook patches run before the scenario and step patches at runtime.
        if (className.equals("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("send")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(PatchUtils.getPatchForHookStarted())
                        .append(PatchUtils.getPatchForHookFinished());
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }
    }

    /**
     * Transform and inject Cucumber test event handlers (feature started, scenario started/finished, step finished)
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformCucumberTestEvents(CtClass ctClass, String className) throws CannotCompileException {

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        if (className.equals("cucumber/runtime/model/CucumberFeature.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("sendTestSourceRead")) {
                    // The feature list is read now and baked into the bytecode as a string
                    // literal, so setFileMap must have run before; the escaping keeps the JSON's
                    // quotes from ending the literal.
                    String featureFiles = UtilityMethods.sanitizeJsonString(UtilityMethods.getFeatureFileList());
                    // The added line writes into data, so the feature-started patch must leave a
                    // variable named data in scope or the snippet will not compile.
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(PatchUtils.getFeatureStartedPatch())
                        .append(String.format("data.put(\"featureFiles\", \"%s\");\n", featureFiles))
                        .append("com.browserstack.cucumberListeners.v4.CucumberListener.featureStarted(data);\n");
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }

        if (className.equals("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("send")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(PatchUtils.getScenarioStartedPatch())
                        .append(PatchUtils.getStepFinishedPatch())
                        .append(PatchUtils.getScenarioFinishedPatch());
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }
    }

    /**
     * Transform and inject test suite start/finish event handlers into the test class
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformTestSuiteStartAndFinish(CtClass ctClass, String className) throws CannotCompileException {

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        // Run start and run finish are patched in two different classes, each matched on its own
        // name.
        if (className.equals("org/junit/runner/notification/RunListener.class")) {
            for (CtMethod m : ctMethods) {
                if (m.getName().equals("testRunStarted")) {
                    // The suite-start values are computed once, here, and embedded as constants.
                    m.insertBefore(getPatchForSuiteStart());
                }
            }
        } else if (className.equals("org/junit/runner/Result$Listener.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("testRunFinished")) {
                    method.insertBefore("com.browserstack.utils.EspressoUtils.espressoExecutionFinished(); \n");
                }
            }
        }
    }

    /**
     * Transform and inject JUnit4 test event handlers (test started/finished, failure, ignored, parameterized runners)
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformJunit4TestEvents(CtClass ctClass, String className) throws CannotCompileException {

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();
        CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();

        if (className.equals("org/junit/runner/notification/RunListener.class")) {
            for (CtMethod m : ctMethods) {
                if (m.getName().equals("testStarted")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(Junit4PatchUtils.getJunit4PatchForTest())
                        .append("  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ");
                    m.insertBefore(codeToInsert.toString());
                }
            }
        } else if (className.equals("org/junit/runner/Result$Listener.class")) {
            for (CtMethod method : ctMethods) {
                if (method.getName().equals("testFinished")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(Junit4PatchUtils.getJunit4PatchForTest())
                        .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    method.insertBefore(codeToInsert.toString());
                }
                if (method.getName().equals("testFailure")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(Junit4PatchUtils.getPatchForFailedTest())
                        .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n");
                    method.insertBefore(codeToInsert.toString());
                }
                if (method.getName().equals("testIgnored")) {
                    // JUnit4 reports an ignored test only through testIgnored, without testStarted
                    // or testFinished, so both events are sent here to give it a start/finish
                    // pair.
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(Junit4PatchUtils.getPatchForIgnoredTest())
                        .append("com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ")
                        .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    method.insertBefore(codeToInsert.toString());
                }
                if (method.getName().equals("testAssumptionFailure")) {
                    StringBuilder codeToInsert = new StringBuilder()
                        .append(Junit4PatchUtils.getPatchForAssumptionFailure())
                        .append("com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n");
                    method.insertBefore(codeToInsert.toString());
                }
            }
        }

        // Parameterized runners are patched differently depending on the JUnit4 version
        String junit4Version = UtilityMethods.getFrameworkDetail().getOrDefault("frameworkVersion", "");
        // The version comes from frameworkDetail as a string such as "4.13.2", and is the empty
        // string when no JUnit4 jar was seen.
        boolean junit4VersionLessThan412 = com.browserstack.utils.UtilityMethods.isComparableVersionSmall(junit4Version, "4.12");

        // Below 4.12 the patch runs after Parameterized's single-Class constructor; otherwise it
        // runs after createRunnersForParameters, in whichever of Parameterized or its nested
        // RunnersFactory declares it.
        if (junit4VersionLessThan412) {
            if (className.equalsIgnoreCase("org/junit/runners/Parameterized.class")) {
                for (CtConstructor constructor : ctConstructors) {
                    String constructorDescriptor = constructor.getMethodInfo().getDescriptor();
                    // "(Ljava/lang/Class;)V" is the descriptor of a constructor taking one Class
                    // argument; other constructors are left alone.
                    if (constructorDescriptor.equals("(Ljava/lang/Class;)V")) {
                        constructor.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            }
        } else {
            if (className.equalsIgnoreCase("org/junit/runners/Parameterized.class")) {
                for (CtMethod method : ctMethods) {
                    if (method.getName().equals("createRunnersForParameters")) {
                        method.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            } else if (className.equalsIgnoreCase("org/junit/runners/Parameterized$RunnersFactory.class")) {
                for (CtMethod method : ctMethods) {
                    if (method.getName().equals("createRunnersForParameters")) {
                        method.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                    }
                }
            }
        }
    }

    /**
     * Transform and inject JUnit4 hook event handlers around FrameworkMethod invocations
     * @param ctClass Javassist CtClass being transformed
     * @param className Fully qualified class name with .class extension (use forward slashes)
     */
    public static void transformJunit4HookEvents(CtClass ctClass, String className) throws CannotCompileException, NotFoundException {

        CtMethod[] ctMethods = ctClass.getDeclaredMethods();

        if (className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod.class")) {
            for (CtMethod method : ctMethods) {
                // Order matters: addCatch covers the body as it stands after insertBefore, so a
                // Throwable from the hookStart code is caught too; hookFinish goes in at the
                // method's returns and does not run when the method ends by throwing, so a failing
                // hook reports only through the catch code. Javassist requires that catch code to
                // end with a throw or a return.
                if (method.getName().equals("invokeExplosively")) {
                    String hookStartPatchCode = Junit4PatchUtils.getEspressoHookPatchCode("hookStart");
                    String hookFinishPatchCode = Junit4PatchUtils.getEspressoHookPatchCode("hookFinish");
                    method.insertBefore(hookStartPatchCode);
                    method.addCatch(Junit4PatchUtils.getEspressoHookFailCatchCode(), ClassPool.getDefault().get("java.lang.Throwable"));
                    method.insertAfter(hookFinishPatchCode);
                }
            }
        }
    }

    /**
     * Build the patch code for test suite start event with all required parameters
     * @return Formatted patch code string for test suite start
     */
    public static String getPatchForSuiteStart() {
        // setProject must have been called, and setClassNameFilePathMap run, before this; every
        // value is read once and embedded in the patch.
        String projectDirectoryAbsolutePath = UtilityMethods.getProject().getProjectDir().getAbsolutePath();
        String classNameFilePathMap = UtilityMethods.sanitizeJsonString(UtilityMethods.getClassNameFilePathMap());
        String versionControlInfo = UtilityMethods.sanitizeJsonString(EspressoUtils.getVersionControlDataString(projectDirectoryAbsolutePath));
        HashMap<String, String> frameworkDetail = UtilityMethods.getFrameworkDetail();
        String isCucumber = String.valueOf(UtilityMethods.isCucumberSession());

        return PatchUtils.getPatchForSuiteStart(
            frameworkDetail,
            isCucumber,
            UtilityMethods.sanitizeJsonString(projectDirectoryAbsolutePath),
            classNameFilePathMap,
            versionControlInfo
        );
    }
}
