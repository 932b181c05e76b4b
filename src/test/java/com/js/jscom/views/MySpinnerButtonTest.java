/*
 * Checks that MySpinnerButton, given entries=@array/time_units and default_index=1 as attributes,
 * shows the array's item at index 1.
 */
package com.js.jscom.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySpinnerButtonTest {

    /** The custom styleable (entries, default_index) and a string array read through R.java's ids. */
    @Test
    public void showsTheDefaultEntryOfItsArray() {
        // A set-up Activity supplies the context the view is built with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MySpinnerButton button = new MySpinnerButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(com.js.jscom.R.attr.entries, "@array/time_units")
                .addAttribute(com.js.jscom.R.attr.default_index, "1")
                .build());
        assertEquals("秒", button.getText().toString());
    }
}
