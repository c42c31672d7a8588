package com.browserstack.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Helpers shared by the build-time and test-time code.
 */
public class UtilityMethods {

    /**
     * Returns the stack trace of a throwable as it would be printed.
     * @param throwable Throwable to print
     * @return Printed stack trace
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Compares two versions the way Maven orders them.
     * @param version Version to test
     * @param other Version to compare with
     * @return true when version sorts before other
     */
    public static boolean isComparableVersionSmall(String version, String other) {
        return new ComparableVersion(version).compareTo(new ComparableVersion(other)) < 0;
    }
}
