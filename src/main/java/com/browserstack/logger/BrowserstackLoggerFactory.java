package com.browserstack.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the project's loggers.
 */
public class BrowserstackLoggerFactory {

    /**
     * Returns the logger of the given class.
     * @param clazz Class that logs
     * @return slf4j logger named after the class
     */
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
