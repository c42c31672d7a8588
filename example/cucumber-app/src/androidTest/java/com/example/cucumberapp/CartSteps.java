/*
 * Cucumber steps that track a cart's item count: hooks reset it around each scenario, Given
 * empties it, When adds and Then asserts it.
 */
package com.example.cucumberapp;

import static org.junit.Assert.assertEquals;

import io.cucumber.java.After;
import io.cucumber.java.Before;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

public class CartSteps {

    private int items;

    @Before
    public void openCart() {
        // Without the Given step, adding 1 leaves the count at 0, so the Then check fails.
        items = -1;
    }

    @After
    public void closeCart() {
        items = -1;
    }

    @Given("an empty cart")
    public void emptyCart() {
        items = 0;
    }

    @When("I add {int} item")
    public void add(int count) {
        items += count;
    }

    @Then("the cart holds {int} item")
    public void holds(int count) {
        assertEquals(count, items);
    }
}
