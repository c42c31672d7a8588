/*
 * Runs the Cucumber sample app and checks, in log order, the run, feature, scenario, step and hook
 * events it logs.
 */
package com.browserstack.example;

import static com.browserstack.example.Events.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CucumberAppTest {

    @Test
    public void reportsFeatureScenariosStepsAndHooks() throws Exception {
        List<Map<String, Object>> events = Events.run(new File("example/cucumber-app"));
        assertEquals(List.of("Espresso-Cucumber-Junit4"), values(events, "runStarted", "frameworkName"));
        assertEquals(List.of("4.8.1"), values(events, "runStarted", "frameworkVersion"));
        assertEquals(List.of(true), values(events, "runStarted", "isCucumber"));
        assertTrue(values(events, "featureStarted", "featureFiles").get(0).toString().endsWith("cart.feature\"]"));
        assertEquals(List.of("Adding an item", "Counting wrongly"), values(events, "scenarioStarted", "name"));
        assertEquals(List.of("passed", "failed"), values(events, "scenarioFinished", "result"));
        // Six steps finish, and only the last carries the assertion message; the others have no
        // error key, which values turns into null.
        assertEquals(Arrays.asList(null, null, null, null, null, "expected:<3> but was:<2>"), values(events, "stepFinished", "error"));
        assertEquals(4, values(events, "hookStarted", "location").size());
        // Each of the two scenarios has one before and one after hook, giving the four hook
        // events.
        assertEquals(List.of("before", "after", "before", "after"), values(events, "hookFinished", "hookType"));
        // A Cucumber run is expected to log no per-method testStarted events.
        assertTrue(values(events, "testStarted", "methodName").isEmpty());
    }
}
