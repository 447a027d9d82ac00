/*
 * Activities built on it store the application context in UtilBase before super.onCreate, so the
 * helpers work during creation and in any subclass's onCreate.
 */
package com.altevia.wmroot.ui;

import android.app.Activity;
import android.os.Bundle;

import com.altevia.phone.util.UtilBase;

/**
 * Hands the application context to the library's static code.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UtilBase.setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
    }
}
