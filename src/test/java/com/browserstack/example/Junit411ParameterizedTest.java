/*
 * Builds a sample app that pins JUnit 4.11 and reuses the JUnit 4 app's SquareTest. It then checks
 * the reported version and the runner events of the parameterized test.
 */
package com.browserstack.example;

import static com.browserstack.example.Events.values;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Junit411ParameterizedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsRunnersOfPatchedConstructor() throws Exception {
        File app = folder.newFolder("junit411-app");
        // androidTest.txt holds the single line junit:junit:4.11.
        Files.writeString(app.toPath().resolve("androidTest.txt"), "junit:junit:4.11\n");
        File sources = new File(app, "src/androidTest/java");
        sources.mkdirs();
        Files.copy(new File("example/junit4-app/src/androidTest/java/com/example/junit4app/SquareTest.java").toPath(),
            sources.toPath().resolve("SquareTest.java"));
        List<Map<String, Object>> events = Events.run(app);
        assertEquals(List.of("4.11"), values(events, "runStarted", "frameworkVersion"));
        assertEquals(List.of("[0]", "[1]"), values(events, "parameterizedRunner", "name"));
        // Jackson reads the counts as Integer, so they equal List.of(1, 1); each of the two
        // parameter sets holds one test.
        assertEquals(List.of(1, 1), values(events, "parameterizedRunner", "testCount"));
    }
}
