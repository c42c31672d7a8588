package com.browserstack.utils;

import org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Git data for the suite-start patch; at test time the run's state, scan requests and event logging.
 */
public class EspressoUtils {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(EspressoUtils.class);

    // Shared, so each event reuses the serializers built for the first
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // True between the run's start and its finish
    private static volatile boolean runInProgress = false;

    /**
     * Reads the commit, branch and top folder of the git repository that holds a folder.
     * @param dir Folder inside the repository
     * @return JSON object with sha, branch and root, or "{}" outside a repository or when git fails
     */
    public static String getVersionControlDataString(String dir) {
        try {
            Process process = new ProcessBuilder("git", "rev-parse", "HEAD", "--abbrev-ref", "HEAD", "--show-toplevel")
                .directory(new File(dir))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            List<String> lines = new String(process.getInputStream().readAllBytes()).lines().toList();
            if (process.waitFor() != 0 || lines.size() < 3) {
                return "{}";
            }
            Map<String, String> data = new LinkedHashMap<>();
            data.put("sha", lines.get(0));
            data.put("branch", lines.get(1));
            data.put("root", lines.get(2));
            return objectMapper.writeValueAsString(data);
        } catch (Throwable e) {
            logger.error("Failed to read version control data: " + UtilityMethods.getStackTraceAsString(e));
            return "{}";
        }
    }

    /**
     * Starts the run and logs runStarted.
     * @param data Suite-start data embedded by the patch
     */
    public static void espressoExecutionStarted(HashMap data) {
        runInProgress = true;
        logEvent("runStarted", data);
    }

    /**
     * Logs runFinished and ends the run.
     */
    public static void espressoExecutionFinished() {
        logEvent("runFinished", new HashMap<>());
        runInProgress = false;
    }

    /**
     * Requests an accessibility scan for an Espresso action, only while a run is in progress.
     * @param actionClassName Class name of the performed ViewAction
     */
    public static void performConditionalEspressoAppA11yScan(String actionClassName) {
        if (!runInProgress) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("action", actionClassName);
        logEvent("a11yScan", data);
    }

    /**
     * Logs one event as "event data-as-JSON"; a failure is logged, never thrown into the tests.
     * @param event Event name
     * @param data Event data
     */
    public static void logEvent(String event, Map data) {
        try {
            logger.info(event + " " + objectMapper.writeValueAsString(data));
        } catch (Throwable e) {
            logger.error("Failed to log " + event + ": " + UtilityMethods.getStackTraceAsString(e));
        }
    }
}
