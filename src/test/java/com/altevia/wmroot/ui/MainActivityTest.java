/*
 * Checks MainActivity's title bar as laid out from its resources, using one activity built with
 * setup(), which takes it through create, start and resume. It checks the title text and the back
 * label. It checks that the title colour keeps a contrast ratio of at least 3 against the bar. It
 * checks that the back button's drawable changes colour when pressed, and that a click on the
 * button finishes the activity.
 */
package com.altevia.wmroot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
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
    public void titleShowsAppNameOnItsBarAndLeftButtonFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.title);
        assertEquals("WMRoot", title.getText().toString());
        // The bar is taken to be the title's parent view, and its background must be a plain
        // ColorDrawable or the cast fails.
        int bar = ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor();
        float text = Color.luminance(title.getCurrentTextColor()), background = Color.luminance(bar);
        // Contrast ratio (L1 + 0.05) / (L2 + 0.05) with the lighter luminance on top: white on
        // black gives 1.05 / 0.05 = 21, and two equal colours give 1.
        assertTrue((Math.max(text, background) + 0.05f) / (Math.min(text, background) + 0.05f) >= 3f);
        TextView word = main.findViewById(R.id.left_text);
        assertEquals("Back", word.getText().toString());
        assertEquals(View.VISIBLE, word.getVisibility());

        ImageButton back = main.findViewById(R.id.left_btn);
        Drawable icon = back.getDrawable();
        // getCurrent gives the selector's drawable for the present state; both the normal and the
        // pressed drawable must be GradientDrawables for these casts.
        int normal = ((GradientDrawable) icon.getCurrent()).getColor().getDefaultColor();
        icon.setState(new int[] { android.R.attr.state_pressed });
        assertNotEquals(normal, ((GradientDrawable) icon.getCurrent()).getColor().getDefaultColor());

        back.performClick();
        assertTrue(main.isFinishing());
    }
}
