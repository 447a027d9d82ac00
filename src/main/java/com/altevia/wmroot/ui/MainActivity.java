/*
 * Shows the activity_main layout; super.onCreate runs first so that BaseActivity has stored the
 * context before the view is set.
 */
package com.altevia.wmroot.ui;

import android.os.Bundle;

import com.altevia.wmroot.R;

/**
 * The main screen: the title bar with the app's name.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
