/*
 * Checks TitleBar against the attributes it reads: its icons, the title text and size, the right
 * flag's text, and the visibility of each button and label. Each bar is constructed directly from
 * an attribute set built by Robolectric inside a plain Activity, so no layout inflation takes
 * part. The fields leftBtn and titleView are read directly, and the other children are found by
 * id. The activity is held as a field so the last test can see whether the left button's default
 * action finished it.
 */
package com.altevia.wmroot.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.altevia.wmroot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own resumed activity, and
     * isFinishing starts false.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void attributesSetIconsTextsFlagAndVisibilities() {
        TitleBar bar = new TitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.left_icon, "@drawable/selector_title_go_back_btn")
                .addAttribute(R.attr.title_text, "Files")
                .addAttribute(R.attr.title_size, "20px")
                .addAttribute(R.attr.right_icon, "@drawable/ic_launcher")
                .addAttribute(R.attr.right_flag, "3")
                .addAttribute(R.attr.right_flag_visibility, "visible")
                .addAttribute(R.attr.left_btn_visibility, "gone")
                .addAttribute(R.attr.right_btn_visibility, "visible")
                .addAttribute(R.attr.right_text_visibility, "invisible")
                .addAttribute(R.attr.left_text_visibility, "visible")
                .addAttribute(R.attr.right_text, "Edit")
                .addAttribute(R.attr.left_text, "Back")
                .build());

        assertNotNull(bar.leftBtn.getDrawable());
        assertEquals(View.GONE, bar.leftBtn.getVisibility());
        assertEquals("Files", bar.titleView.getText().toString());
        assertEquals(20f, bar.titleView.getTextSize(), 0.01f);
        View rightBtn = bar.findViewById(R.id.right_btn);
        assertEquals(View.VISIBLE, rightBtn.getVisibility());
        assertText(bar, R.id.right_btn_flag, "3", View.VISIBLE);
        assertText(bar, R.id.right_text, "Edit", View.INVISIBLE);
        assertText(bar, R.id.left_text, "Back", View.VISIBLE);

        // updateRightFlag changes only the flag's text, and the flag stays visible as set above.
        bar.updateRightFlag("5");
        assertText(bar, R.id.right_btn_flag, "5", View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void withoutAttributesOnlyTheLeftButtonShowsWithItsDefaults() {
        TitleBar bar = new TitleBar(activity, Robolectric.buildAttributeSet().build());
        assertEquals("", bar.titleView.getText().toString());
        assertNotNull(bar.leftBtn.getDrawable());
        // 32 px at density 2 means a default title size of 16 density-independent units.
        assertEquals(32f, bar.titleView.getTextSize(), 0.01f);
        TitleBar sized = new TitleBar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.title_size, "20sp").build());
        // 20sp times 2 gives 40 px, so the attribute is scaled by density.
        assertEquals(40f, sized.titleView.getTextSize(), 0.01f);
        assertEquals(View.VISIBLE, bar.leftBtn.getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.right_btn).getVisibility());
        // Without attributes, the right button, its flag and both labels are gone, and their texts
        // are empty.
        assertText(bar, R.id.right_btn_flag, "", View.GONE);
        assertText(bar, R.id.right_text, "", View.GONE);
        assertText(bar, R.id.left_text, "", View.GONE);
    }

    @Test
    public void listenersReplaceTheDefaultFinish() {
        TitleBar bar = new TitleBar(activity, Robolectric.buildAttributeSet().build());
        boolean[] clicked = new boolean[2];
        bar.setLeftClickListener(v -> clicked[0] = true);
        bar.setRightClickListener(v -> clicked[1] = true);

        bar.leftBtn.performClick();
        bar.findViewById(R.id.right_btn).performClick();
        assertTrue(clicked[0] && clicked[1]);
        // The listeners replace the default of finishing the activity, so it is still not
        // finishing after both clicks.
        assertFalse(activity.isFinishing());

        // A second bar on the same activity, with no listener set, falls back to finishing the
        // activity.
        TitleBar plain = new TitleBar(activity, Robolectric.buildAttributeSet().build());
        plain.leftBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds a TextView child of the bar by id and checks both its text and its visibility.
     */
    private static void assertText(View bar, int id, String text, int visibility) {
        TextView view = bar.findViewById(id);
        assertEquals(text, view.getText().toString());
        assertEquals(visibility, view.getVisibility());
    }
}
