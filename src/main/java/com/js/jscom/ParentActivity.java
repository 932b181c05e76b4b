package com.js.jscom;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's secondary screens. It is a FragmentActivity, so subclasses get
 * getSupportFragmentManager() and can be passed where a FragmentActivity is required; the
 * activity itself inflates the layouts, so their android:onClick handlers are found on it.
 */
public class ParentActivity extends FragmentActivity {
}
