/*
 * JUnit entry point that runs the feature files under src/androidTest/assets/features with this
 * package's step definitions.
 */
package com.example.cucumberapp;

import io.cucumber.junit.Cucumber;
import io.cucumber.junit.CucumberOptions;

import org.junit.runner.RunWith;

@RunWith(Cucumber.class)
@CucumberOptions(features = "src/androidTest/assets/features", glue = "com.example.cucumberapp")
public class RunCucumberTest {
}
