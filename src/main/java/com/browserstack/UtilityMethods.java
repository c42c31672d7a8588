package com.browserstack;

import org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.gradle.api.Project;

/**
 * Process-wide static state shared by the jar scan, the file scan and the transformer. Nothing is
 * synchronized or reset, so the order of the setter calls decides what the patches contain.
 */
public class UtilityMethods {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(UtilityMethods.class);

    // Fully qualified class name -> source file path
    private static final HashMap<String, String> classNameFilePathMap = new HashMap<>();

    /**
     * Null until setProject; callers dereference getProject directly.
     */
    private static Project project = null;

    // "javaFiles" and "featureFiles" -> collected file paths
    private static final HashMap<String, ArrayList<String>> fileMap = new HashMap<>();

    // Detected framework name/version and SDK version
    private static final HashMap<String, String> frameworkDetail = new HashMap<>();

    /**
     * Set to true once a cucumber-core jar is seen; transformer uses it to pick the Cucumber or
     * JUnit4 patches.
     */
    private static boolean cucumberSession = false;

    public static boolean isCucumberSession() {
        return cucumberSession;
    }

    public static void setCucumberSession(boolean cucumberSession) {
        UtilityMethods.cucumberSession = cucumberSession;
    }

    public static HashMap<String, ArrayList<String>> getFileMap() {
        return fileMap;
    }

    public static void setProject(Project value) {
        project = value;
    }

    public static Project getProject() {
        return project;
    }

    public static HashMap<String, String> getFrameworkDetail () {
        return frameworkDetail;
    }

    public static void setFrameworkDetail (String jarPath) {
        logger.info("Jar Path Found " + jarPath);

        // After a cucumber-core jar is found, only an SDK jar is still read, so a JUnit jar
        // cannot reset the flag.
        if (isCucumberSession() && !jarPath.contains("browserstack-java-sdk")) {
            return;
        }

        // Non-jar entries, such as class directories, are skipped.
        if (!jarPath.endsWith(".jar")) {
            return;
        }

        try {
            Path path = Paths.get(jarPath);
            int pathLength = path.getNameCount();

            ArrayList<String> splitPath = new ArrayList<>();
            for (int i = 0; i < pathLength; i++) {
                splitPath.add(path.getName(i).toString());
            }

            // The directory tests compare whole path segments. For example,
            // ".../io.cucumber/cucumber-core/4.8.1/ab12/cucumber-core-4.8.1.jar" gives "4.8.1",
            // and ".../junit/junit/4.13.2/x/junit-4.13.2.jar" gives "4.13.2". The version is taken
            // from the lowercased name, but the "junit-4" test uses the name as given.
            String jarName = splitPath.get(pathLength - 1).toLowerCase();

            if (splitPath.contains("io.cucumber") && splitPath.contains("cucumber-core")) {
                String frameworkVersion = jarName
                        .replace("cucumber-core-", "")
                        .replace(".jar", "");

                frameworkDetail.put("frameworkName", "Espresso-Cucumber-Junit4");
                frameworkDetail.put("frameworkVersion", frameworkVersion);

                setCucumberSession(true);

            } else if (splitPath.contains("junit") && splitPath.get(pathLength - 1).contains("junit-4")) {
                String frameworkVersion = jarName.replace("junit-", "").replace(".jar", "");

                frameworkDetail.put("frameworkName", "Espresso-Junit4");
                frameworkDetail.put("frameworkVersion", frameworkVersion);
                setCucumberSession(false);
            }

            if (splitPath.contains("browserstack-java-sdk")) {
                String version = jarName
                        .replace("browserstack-java-sdk-", "")
                        .replace(".jar", "");

                frameworkDetail.put("sdkVersion", version);
            }
        } catch (Throwable e) {
            logger.error("Error in discovering framework details: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Insert required library classpaths (Gherkin, Cucumber core, Hamcrest, Espresso, monitor, BrowserStack SDK)
     * into the ClassPool and record framework details from every given path
     * @param jarPaths List of JAR file absolute paths
     * @param pool Desired Class Pool context for modifications
     */
    public static void insertRequiredClassPath(List<String> jarPaths, ClassPool pool) throws NotFoundException {
        for (String jarPath: jarPaths) {
            // Names are matched in lower case, but the ".jar" test on the full path is
            // case-sensitive. insertClassPath puts each jar at the head of the search path, so for
            // a class found in several jars, the later jar in the list wins.
            String jarName = new File(jarPath).getName().toLowerCase();

            if ((jarName.startsWith("gherkin-") || jarName.startsWith("cucumber-core-") || jarName.contains("hamcrest")
                    || jarName.contains("espresso") || jarName.contains("monitor") || jarName.startsWith("browserstack-java-sdk"))
                    && jarPath.endsWith(".jar")) {
                pool.insertClassPath(jarPath);
                logger.info("Adding Class Path: " + jarPath);
            }
            // Runs for every path, whether or not it was added to the pool.
            setFrameworkDetail(jarPath);

        }
    }

    /**
     * Scan the project directory and store in the file map:
     * - Java file paths (outside .gradle)
     * - Feature file paths (.feature files outside the build directory)
     */
    public static void setFileMap() {
        String directoryPath = getProject().getProjectDir().getAbsolutePath();
        Path startPath = Paths.get(directoryPath);

        ArrayList<String> javaFiles = new ArrayList<>();
        ArrayList<String> featureFiles = new ArrayList<>();

        // This is outside the try, so a failure to resolve the build directory reaches the caller.
        String projectBuildDir = getProject().getLayout().getBuildDirectory().get().getAsFile().getAbsolutePath();

        try {
            Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String filePath = file.toString();

                    // Both exclusions are plain substring tests on the full path. Any path
                    // containing ".gradle" drops a Java file, and any path containing the build
                    // directory's path drops a feature file.
                    if (filePath.endsWith(".java") && !(filePath.contains(".gradle"))) {
                        javaFiles.add(filePath);
                    }
                    if (filePath.endsWith(".feature") && !(filePath.contains(projectBuildDir))) {
                        featureFiles.add(filePath);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logger.error("Failed to access file: " + file.toString());
                    return FileVisitResult.CONTINUE;
                }

            });

            // The lists replace earlier ones only when the walk completes; if it fails, the
            // previous entries stay.
            fileMap.put("javaFiles", javaFiles);
            fileMap.put("featureFiles", featureFiles);
        } catch (Throwable e) {
            logger.error("Error while creating file map: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Computes and sets a mapping from class names to their corresponding file paths
     * by scanning all Java files in the project and extracting their declared classes.
     * This map can later be used to recognize the file path for a class declared in the code.
     */
    public static void setClassNameFilePathMap() {
        HashMap<String, ArrayList<String>> filesList = getFileMap();
        // Needs setFileMap first, otherwise nothing is added. A class name found in two files maps
        // to the last one scanned, and entries from earlier calls are never removed.
        ArrayList<String> javaFiles = filesList.getOrDefault("javaFiles", new ArrayList<>());

        for (String javaFile : javaFiles) {
            ArrayList<String> classList = ClassExtractor.extract(javaFile);
            for (String fullClassName : classList) {
                classNameFilePathMap.put(fullClassName, javaFile);
            }
        }
    }

    /**
     * Safely converts the private classNameFilePathMap to a JSON string.
     * @return JSON string of classNameFilePathMap or "{}" if failure
     */
    public static String getClassNameFilePathMap() {
        try {
            // The "{}" fallback keeps the embedded value valid JSON.
            return new ObjectMapper().writeValueAsString(classNameFilePathMap);
        } catch (Throwable e) {
            logger.error("Failed to get classNameFilePathMap as string: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
            return "{}";
        }
    }

    /**
     * Safely converts the list of Gherkin feature files to a JSON string.
     * @return JSON string of feature file list or "[]" if failure
     */
    public static String getFeatureFileList() {
        try {
            return new ObjectMapper().writeValueAsString(getFileMap().getOrDefault("featureFiles", new ArrayList<>()));
        } catch (Throwable e) {
            logger.error("Failed to get feature file list as string: " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
            return "[]";
        }
    }

    /**
     * Escapes a JSON string for safe embedding into code strings.
     * Doubles backslashes, then escapes double quotes.
     * @param jsonString Raw JSON string
     * @return Escaped JSON string
     */
    public static String sanitizeJsonString(String jsonString) {
        // Backslashes are doubled first. For example, {"p":"C:\\a"} becomes {\"p\":\"C:\\\\a\"},
        // which reads back as the original JSON once it sits inside a Java string literal in the
        // generated source.
        return jsonString
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }
}
