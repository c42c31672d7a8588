package com.browserstack.example;

import com.browserstack.AndroidTransformTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.attributes.java.TargetJvmEnvironment;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stands in for Gradle with the Android Gradle Plugin and for the device, which this machine lacks:
 * builds a sample app's androidTest classes through the plug-in's AndroidTransformTask, then runs
 * its tests with JUnitCore on the task's output jar in a new JVM.
 */
public class ExampleHost {

    // What this project's jar needs at test time
    private static final List<String> RUNTIME = List.of("com.fasterxml.jackson.core:jackson-databind:2.17.2", "org.slf4j:slf4j-api:1.7.36");

    // The device: Robolectric, which fetches its SDK's Android itself, Android's classes to compile
    // and load the tests, and a logger that prints the events
    private static final List<String> DEVICE = List.of("org.robolectric:robolectric:4.18.1",
        "org.robolectric:android-all:14-robolectric-10818077", "org.slf4j:slf4j-simple:1.7.36");

    /**
     * Runs one sample app.
     * @param args The sample app's folder
     */
    public static void main(String[] args) throws Exception {
        // Exits, as Gradle's threads outlive the project
        try {
            run(new File(args[0]), null);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs the host part of one sample app, then its device part, whose failing tests are the
     * samples' own.
     * @param app Sample app folder
     * @param log File for the device's output, or null to print it
     */
    public static void run(File app, File log) throws Exception {
        app = app.getAbsoluteFile();
        Project project = ProjectBuilder.builder().withProjectDir(app)
            .withGradleUserHomeDir(new File("target/gradle-home").getAbsoluteFile()).build();
        project.getPluginManager().apply("com.browserstack.android-transform");
        project.getRepositories().mavenCentral();
        File build = project.getLayout().getBuildDirectory().get().getAsFile();

        // AGP's part: the class path of the androidTest component, with the classes of each AAR
        build.mkdirs();
        File projectJar = new File(build, "android-transform.jar");
        run("jar", "cf", projectJar.getPath(), "-C", AndroidTransformTask.class.getProtectionDomain().getCodeSource().getLocation().getPath(), ".");
        List<String> dependencies = new ArrayList<>(Files.readAllLines(app.toPath().resolve("androidTest.txt")));
        dependencies.addAll(RUNTIME);
        List<File> jars = resolve(project, "androidTest", dependencies);
        jars.add(projectJar);
        for (int i = 0; i < jars.size(); i++) {
            File file = jars.get(i);
            if (file.getName().endsWith(".aar")) {
                jars.set(i, new File(file.getPath().replaceAll("\\.aar$", ".jar")));
                try (ZipFile aar = new ZipFile(file)) {
                    Files.copy(aar.getInputStream(aar.getEntry("classes.jar")), jars.get(i).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        List<File> device = resolve(project, "device", DEVICE);
        String devicePath = join(device);
        File classes = new File(build, "classes");
        File runner = new File(build, "runner");
        String compilePath = join(jars) + File.pathSeparator + devicePath;
        compile(classes, compilePath, app.toPath().resolve("src/androidTest/java"));
        Path deviceSources = Path.of("example/device").toAbsolutePath();
        compile(runner, compilePath, deviceSources);

        AndroidTransformTask task = project.getTasks().create("debugAndroidTestAndroidTransform", AndroidTransformTask.class);
        for (File jar : jars) {
            task.getAllJars().add(project.getLayout().getProjectDirectory().file(jar.getPath()));
        }
        task.getAllDirectories().add(project.getLayout().getProjectDirectory().dir(classes.getPath()));
        task.getOutput().set(new File(build, "androidTest.jar"));
        task.transform();

        // The device's part: the transformed jar first, then what the device brings
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", task.getOutput().get().getAsFile() + File.pathSeparator + devicePath + File.pathSeparator + runner + File.pathSeparator + deviceSources,
            "-Dandroid.junit.runner=com.browserstack.example.DeviceRunner",
            "org.junit.runner.JUnitCore"));
        try (Stream<Path> files = Files.walk(classes.toPath())) {
            files.map(file -> classes.toPath().relativize(file).toString()).filter(name -> name.endsWith("Test.class"))
                .forEach(name -> command.add(name.replace(".class", "").replace(File.separatorChar, '.')));
        }
        ProcessBuilder process = new ProcessBuilder(command).directory(app);
        if (log == null) {
            process.inheritIO();
        } else {
            process.redirectErrorStream(true).redirectOutput(log);
        }
        process.start().waitFor();
    }

    private static List<File> resolve(Project project, String name, List<String> dependencies) {
        Configuration configuration = project.getConfigurations().create(name);
        // Picks the JVM variant of a library that also publishes one for Android, such as Guava
        configuration.getAttributes().attribute(TargetJvmEnvironment.TARGET_JVM_ENVIRONMENT_ATTRIBUTE,
            project.getObjects().named(TargetJvmEnvironment.class, TargetJvmEnvironment.STANDARD_JVM));
        dependencies.forEach(dependency -> project.getDependencies().add(name, dependency));
        return new ArrayList<>(configuration.resolve());
    }

    private static void compile(File output, String classPath, Path sources) throws Exception {
        try (Stream<Path> files = Files.walk(sources)) {
            List<String> arguments = new ArrayList<>(List.of("-d", output.getPath(), "-cp", classPath));
            files.map(Path::toString).filter(name -> name.endsWith(".java")).forEach(arguments::add);
            run("javac", arguments.toArray(new String[0]));
        }
    }

    private static void run(String tool, String... arguments) {
        if (ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, arguments) != 0) {
            throw new IllegalStateException(tool + " failed");
        }
    }

    private static String join(List<File> files) {
        return files.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator));
    }
}
