package com.altevia.wmroot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.TextView;

import com.altevia.wmroot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void titleShowsAppNameAndLeftButtonFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("WMRoot", ((TextView) main.findViewById(R.id.title)).getText().toString());
        ImageButton back = main.findViewById(R.id.left_btn);
        assertNotNull(back.getDrawable());

        back.performClick();
        assertTrue(main.isFinishing());
    }
}
