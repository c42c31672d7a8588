/*
 * Espresso test, run by AndroidJUnit4, that builds a Robolectric activity, shows a single button
 * and checks that clicking it through Espresso fires the button's listener.
 */
package com.example.junit4app;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AndroidJUnit4.class)
public class ClickTest {

    @Test
    public void clicksButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Go");
        // A one-element array, because the lambda may capture only effectively final locals but
        // still has to record the click.
        boolean[] clicked = {false};
        button.setOnClickListener(view -> clicked[0] = true);
        activity.setContentView(button);
        onView(withText("Go")).perform(click());
        assertTrue(clicked[0]);
    }
}
