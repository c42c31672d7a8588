/*
 * JUnit 4 tests with one outcome each (passed, failed, ignored and skipped by assumption), sharing
 * a count that setUp sets before every test.
 */
package com.example.junit4app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class ExampleTest {

    private int count;

    @Before
    public void setUp() {
        count = 1;
    }

    @After
    public void tearDown() {
        count = 0;
    }

    @Test
    public void passes() {
        assertEquals(1, count);
    }

    @Test
    public void fails() {
        // Fails on every run, as setUp always makes count 1, not 2.
        assertEquals("count is wrong", 2, count);
    }

    @Ignore("not ready")
    @Test
    public void ignored() {
    }

    @Test
    public void skipped() {
        assumeTrue("needs a device", false);
    }
}
