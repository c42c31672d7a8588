/*
 * A @Before that always throws, so the test fails without its body running.
 */
package com.example.junit4app;

import org.junit.Before;
import org.junit.Test;

public class FailingBeforeTest {

    @Before
    public void setUp() {
        throw new IllegalStateException("no connection");
    }

    @Test
    public void neverRuns() {
    }
}
