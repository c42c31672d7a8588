/*
 * Parameterized JUnit 4 test: each row from data becomes one instance through the constructor, and
 * squares checks input times input against square.
 */
package com.example.junit4app;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class SquareTest {

    @Parameters
    public static Collection<Object[]> data() {
        // Two rows, so two runs: 2 squared is 4, and 3 squared is 9.
        return Arrays.asList(new Object[][] {{2, 4}, {3, 9}});
    }

    private final int input;
    private final int square;

    public SquareTest(int input, int square) {
        this.input = input;
        this.square = square;
    }

    @Test
    public void squares() {
        assertEquals(square, input * input);
    }
}
