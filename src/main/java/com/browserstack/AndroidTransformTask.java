package com.browserstack;

import org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.Directory;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

/**
 * Rewrites all of a component's classes, jars and class folders, into one jar.
 */
public abstract class AndroidTransformTask extends DefaultTask {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AndroidTransformTask.class);

    /**
     * @return The component's jars
     */
    @InputFiles
    public abstract ListProperty<RegularFile> getAllJars();

    /**
     * @return The component's class folders
     */
    @InputFiles
    public abstract ListProperty<Directory> getAllDirectories();

    /**
     * @return The jar to write
     */
    @OutputFile
    public abstract RegularFileProperty getOutput();

    /**
     * Detects the framework, scans the project and writes every class, rewritten where it matches,
     * and every other entry into the output jar; the first of two equal names wins.
     */
    @TaskAction
    public void transform() throws Exception {
        ClassPool pool = ClassPool.getDefault();
        List<String> jarPaths = new ArrayList<>();
        for (RegularFile jar : getAllJars().get()) {
            jarPaths.add(jar.getAsFile().getAbsolutePath());
            pool.appendClassPath(jar.getAsFile().getAbsolutePath());
        }
        for (Directory directory : getAllDirectories().get()) {
            pool.appendClassPath(directory.getAsFile().getAbsolutePath());
        }
        UtilityMethods.insertRequiredClassPath(jarPaths, pool);
        UtilityMethods.setFileMap();
        UtilityMethods.setClassNameFilePathMap();

        HashSet<String> written = new HashSet<>();
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(getOutput().get().getAsFile()))) {
            for (String jarPath : jarPaths) {
                try (JarFile jar = new JarFile(jarPath)) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (written.add(entry.getName())) {
                            write(output, entry.getName(), jar.getInputStream(entry).readAllBytes(), pool);
                        }
                    }
                }
            }
            for (Directory directory : getAllDirectories().get()) {
                Path root = directory.getAsFile().toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    // Folders go in too, as class path scanners, such as Cucumber's glue search, list them
                    for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                        boolean folder = Files.isDirectory(file);
                        String name = root.relativize(file).toString().replace(File.separatorChar, '/') + (folder ? "/" : "");
                        if (written.add(name)) {
                            write(output, name, folder ? new byte[0] : Files.readAllBytes(file), pool);
                        }
                    }
                }
            }
        }
    }

    // Writes one entry; a class that fails to transform keeps its original bytes
    private static void write(JarOutputStream output, String name, byte[] bytes, ClassPool pool) throws IOException {
        if (name.endsWith(".class")) {
            try {
                CtClass ctClass = pool.makeClass(new ByteArrayInputStream(bytes));
                AndroidClassTransformer.transformer(ctClass, name);
                bytes = ctClass.toBytecode();
                // Lets a later entry of the same class name be made
                ctClass.defrost();
            } catch (Throwable e) {
                logger.error("Failed to transform " + name + ": " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
            }
        }
        output.putNextEntry(new JarEntry(name));
        output.write(bytes);
        output.closeEntry();
    }
}
