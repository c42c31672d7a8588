package com.browserstack;

import org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the names of the types that a Java source file declares.
 */
public class ClassExtractor {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ClassExtractor.class);

    // Comments, string and character literals, which may hold words that look like declarations
    private static final Pattern NOISE = Pattern.compile("//[^\n]*|/\\*.*?\\*/|\"(\\\\.|[^\"\\\\])*\"|'(\\\\.|[^'\\\\])*'", Pattern.DOTALL);

    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s+([\\w.\\s]+?)\\s*;");

    // A "class" keyword after a dot is a class literal, not a declaration
    private static final Pattern DECLARATION = Pattern.compile("(?<![.\\w])(?:class|interface|enum|@\\s*interface)\\s+(\\w+)");

    /**
     * Returns each class, interface, enum or annotation declared in a Java file, qualified with the
     * file's package.
     * @param javaFilePath Path of the Java file
     * @return Qualified type names, empty if the file cannot be read
     */
    public static ArrayList<String> extract(String javaFilePath) {
        ArrayList<String> classNames = new ArrayList<>();
        try {
            String source = NOISE.matcher(Files.readString(Paths.get(javaFilePath))).replaceAll(" ");
            Matcher packageMatcher = PACKAGE.matcher(source);
            String prefix = packageMatcher.find() ? packageMatcher.group(1).replaceAll("\\s", "") + "." : "";
            Matcher declarationMatcher = DECLARATION.matcher(source);
            while (declarationMatcher.find()) {
                classNames.add(prefix + declarationMatcher.group(1));
            }
        } catch (Throwable e) {
            logger.error("Failed to extract classes from " + javaFilePath + ": " + com.browserstack.utils.UtilityMethods.getStackTraceAsString(e));
        }
        return classNames;
    }
}
