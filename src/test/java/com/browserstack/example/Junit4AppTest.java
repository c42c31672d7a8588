/*
 * Runs the JUnit 4 sample app once for the class and checks its run, test, hook, runner and scan
 * events. runApp fills the static events list, which both tests read, so neither test runs the app
 * again.
 */
package com.browserstack.example;

import static com.browserstack.example.Events.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class Junit4AppTest {

    private static List<Map<String, Object>> events;

    @BeforeClass
    public static void runApp() throws Exception {
        events = Events.run(new File("example/junit4-app"));
    }

    @Test
    public void reportsSuiteTestsHooksAndParameterizedRunners() {
        assertEquals(List.of("Espresso-Junit4"), values(events, "runStarted", "frameworkName"));
        assertEquals(List.of("4.13.2"), values(events, "runStarted", "frameworkVersion"));
        assertTrue(values(events, "runStarted", "classNameFilePathMap").get(0).toString().contains("junit4app.ClickTest"));
        assertEquals(8, values(events, "testStarted", "methodName").size());
        // Collectors.toMap throws on a repeated method name, so this also checks that each of the
        // eight tests finishes once. Ignored and skipped are reported as different results, and
        // neverRuns as failed.
        assertEquals(Map.of("squares[0]", "passed", "squares[1]", "passed", "passes", "passed", "fails", "failed",
                "ignored", "ignored", "skipped", "skipped", "neverRuns", "failed", "clicksButton", "passed"),
            events.stream().filter(data -> "testFinished".equals(data.get("event")))
                .collect(Collectors.toMap(data -> data.get("methodName"), data -> data.get("result"))));
        // JUnit 4 hooks log hookStart and hookFinish, not the hookStarted and hookFinished names
        // of the Cucumber run.
        assertEquals(7, values(events, "hookStart", "hookType").size());
        assertTrue(values(events, "hookFinish", "error").contains("no connection"));
        assertEquals(List.of("[0]", "[1]"), values(events, "parameterizedRunner", "name"));
        // runFinished is expected as the very last event in the log.
        assertEquals("runFinished", events.get(events.size() - 1).get("event"));
    }

    @Test
    public void requestsScanForEspressoAction() {
        // Exactly one scan request is expected, naming the ViewAction class GeneralClickAction.
        assertEquals(List.of("androidx.test.espresso.action.GeneralClickAction"), values(events, "a11yScan", "action"));
    }
}
