/*
 * Checks that framework detection reads group, name and version from the Gradle cache paths of
 * class-path entries, and that a later call replaces the earlier result. Each call gets real jars
 * made by jar, so the test can also see which entries end up in the Javassist pool.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.ClassPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameworkDetectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A jar at its Gradle cache path, holding the class probe.<name>
    private String jar(String group, String name, String version) throws Exception {
        // The layout is files-2.1/group/name/version/a hash folder/name-version.jar; for example
        // junit, junit, 4.13.2 gives files-2.1/junit/junit/4.13.2/ab12/junit-4.13.2.jar.
        File file = new File(folder.getRoot(), String.join("/", "files-2.1", group, name, version, "ab12", name + "-" + version + ".jar"));
        file.getParentFile().mkdirs();
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(file))) {
            // The entry is empty, since ClassPool.find only looks for the resource. Dashes become
            // underscores to keep the class name valid, so browserstack-java-sdk gives
            // probe/browserstack_java_sdk.class.
            output.putNextEntry(new JarEntry("probe/" + name.replace('-', '_') + ".class"));
        }
        return file.getPath();
    }

    @Test
    public void detectsJunit4ThenCucumberFromGradleCachePaths() throws Exception {
        ClassPool pool = new ClassPool();
        // This is a folder, not a jar, whose path still names cucumber-core 4.8.1; the first call
        // must not count it as Cucumber.
        String classDirectory = folder.newFolder("io.cucumber", "cucumber-core", "4.8.1", "classes").getPath();
        UtilityMethods.insertRequiredClassPath(List.of(classDirectory, jar("junit", "junit", "4.13.2"),
            jar("com.browserstack", "browserstack-java-sdk", "1.2.3")), pool);
        assertEquals("Espresso-Junit4", UtilityMethods.getFrameworkDetail().get("frameworkName"));
        assertEquals("4.13.2", UtilityMethods.getFrameworkDetail().get("frameworkVersion"));
        assertEquals("1.2.3", UtilityMethods.getFrameworkDetail().get("sdkVersion"));
        assertFalse(UtilityMethods.isCucumberSession());
        // Only the SDK jar is expected in the pool; the JUnit jar is read for its version but not
        // added.
        assertNull(pool.find("probe.junit"));
        assertNotNull(pool.find("probe.browserstack_java_sdk"));

        UtilityMethods.insertRequiredClassPath(List.of(jar("io.cucumber", "cucumber-core", "4.8.1"), jar("junit", "junit", "4.12"),
            jar("com.browserstack", "browserstack-java-sdk", "1.2.4")), pool);
        assertEquals("Espresso-Cucumber-Junit4", UtilityMethods.getFrameworkDetail().get("frameworkName"));
        // With Cucumber present, the reported version is cucumber-core's 4.8.1, not JUnit's 4.12.
        assertEquals("4.8.1", UtilityMethods.getFrameworkDetail().get("frameworkVersion"));
        assertEquals("1.2.4", UtilityMethods.getFrameworkDetail().get("sdkVersion"));
        assertTrue(UtilityMethods.isCucumberSession());
        assertNotNull(pool.find("probe.cucumber_core"));
    }
}
