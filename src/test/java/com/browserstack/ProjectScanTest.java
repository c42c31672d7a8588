/*
 * Applies the plugin to a Gradle test project over a temporary app folder, then checks the feature
 * list and the class-to-file map built from it. It also checks that sanitizeJsonString output
 * survives compilation as a Javassist string literal.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(File app, String path, String text) throws Exception {
        File file = new File(app, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void mapsClassesAndFeaturesOfTheAppFolder() throws Exception {
        File app = folder.newFolder("app");
        // The source holds traps: a comment and a string literal that contain the word class, and
        // a String.class expression. Only the declared class, interface, enum and annotation type
        // are expected in the map.
        String source = write(app, "src/androidTest/java/com/example/ShopTest.java", "package com.example;\n"
            + "// a class named Comment\npublic class ShopTest {\n    interface Cart {}\n    enum Size { S }\n"
            + "    @interface Tag {}\n    Object type = String.class;\n    String text = \"class Quoted\";\n}\n").getPath();
        // Files under .gradle and build are expected to be skipped, so Cached and copied.feature
        // appear in neither result.
        write(app, ".gradle/Cached.java", "package cached;\nclass Cached {}\n");
        File feature = write(app, "src/androidTest/assets/shop.feature", "Feature: Shop\n");
        write(app, "build/intermediates/copied.feature", "Feature: Copied\n");
        ProjectBuilder.builder().withProjectDir(app).withGradleUserHomeDir(folder.newFolder("home")).build()
            .getPluginManager().apply("com.browserstack.android-transform");

        UtilityMethods.setFileMap();
        UtilityMethods.setClassNameFilePathMap();
        assertEquals(List.of(feature.getPath()), new ObjectMapper().readValue(UtilityMethods.getFeatureFileList(), List.class));
        // Nested types are keyed as package plus simple name, e.g. com.example.Cart rather than
        // com.example.ShopTest.Cart, and all point at the same file.
        assertEquals(Map.of("com.example.ShopTest", source, "com.example.Cart", source, "com.example.Size", source, "com.example.Tag", source),
            new ObjectMapper().readValue(UtilityMethods.getClassNameFilePathMap(), Map.class));
        // The text holds both double quotes and backslashes, the two characters that break a Java
        // string literal if left raw.
        String features = "[\"C:\\\\app\\\\shop.feature\"]";
        CtClass probe = ClassPool.getDefault().makeClass("com.browserstack.Probe");
        // The sanitized text is placed inside a string literal that Javassist compiles; the method
        // returning the unchanged text proves the escaping is exact.
        probe.addMethod(CtNewMethod.make("public static String json() { return \"" + UtilityMethods.sanitizeJsonString(features) + "\"; }", probe));
        assertEquals(features, probe.toClass(ProjectScanTest.class).getMethod("json").invoke(null));
    }
}
