/*
 * Builds a title bar by inflating custom_title_bar into itself and configuring its children from
 * the title_bar styled attributes: left icon, title text and size, right icon, two side texts, a
 * flag label and their visibilities. By default the left button finishes the hosting Activity.
 * Callers can replace that listener or the right button's listener, and can change the flag text
 * later. Only the constructor that takes attributes creates and assigns the child views.
 */
package com.altevia.wmroot.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altevia.wmroot.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    public ImageButton leftBtn;
    public TextView titleView;
    private ImageButton rightBtn;

    private TextView leftTextView;
    private TextView rightTextView;
    private TextView rightBtnFlag;

    /**
     * Replaces the finish-on-click listener that the constructor sets on the left button.
     */
    public void setLeftClickListener(OnClickListener leftClickListener) {
        leftBtn.setOnClickListener(leftClickListener);
    }

    public void setRightClickListener(OnClickListener rightClickListener) {
        rightBtn.setOnClickListener(rightClickListener);
    }

    /**
     * Only sets the text; the flag stays hidden unless its right_flag_visibility attribute made it
     * visible.
     */
    public void updateRightFlag(String flag){
        rightBtnFlag.setText(flag );
    }

    /**
     * Nothing is inflated here, so every child field stays null and the setters need the attribute
     * constructor.
     */
    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout preview the constructor returns before inflating, and the bar stays empty.
        if (isInEditMode())
            return;
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.title_bar);
        int leftIconId = types.getResourceId(R.styleable.title_bar_left_icon, R.drawable.selector_title_go_back_btn);
        // With attachToRoot set to true, inflate returns this TitleBar, so the cast holds and the
        // found views are its own children.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.custom_title_bar, this, true);
        leftBtn = view.findViewById(R.id.left_btn);
        titleView = view.findViewById(R.id.title);
        rightBtn = view.findViewById(R.id.right_btn);
        leftTextView = view.findViewById(R.id.left_text);
        rightTextView = view.findViewById(R.id.right_text);
        rightBtnFlag = view.findViewById(R.id.right_btn_flag);
        leftBtn.setOnClickListener(this);
        Drawable leftIcon = context.getDrawable(leftIconId);
        leftBtn.setImageDrawable(leftIcon);
        String titleName = types.getString(R.styleable.title_bar_title_text);
        // The size is in pixels; with no attribute it is 16sp.
        float textSize = types.getDimension(R.styleable.title_bar_title_size, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        titleView.setText(titleName);
        // getDimension has already converted the value to pixels, so the pixel unit keeps it
        // unchanged; for example, 16sp at a scale of 2 gives 32 px, and setting 32 px displays 32
        // px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        // If the attribute is absent, the drawable is null and the button shows no image.
        Drawable rightIcon = types.getDrawable(R.styleable.title_bar_right_icon);
        rightBtn.setImageDrawable(rightIcon);
        // The attribute integers go straight to setVisibility, so they must be View's VISIBLE,
        // INVISIBLE or GONE values; only the left button defaults to visible.
        leftBtn.setVisibility(types.getInt(R.styleable.title_bar_left_btn_visibility, VISIBLE));
        rightBtn.setVisibility(types.getInt(R.styleable.title_bar_right_btn_visibility, GONE));

        leftTextView.setVisibility(types.getInt(R.styleable.title_bar_left_text_visibility, GONE));
        leftTextView.setText(types.getString(R.styleable.title_bar_left_text));
        rightTextView.setVisibility(types.getInt(R.styleable.title_bar_right_text_visibility,GONE));
        rightTextView.setText(types.getString(R.styleable.title_bar_right_text));

        rightBtnFlag.setVisibility(types.getInt(R.styleable.title_bar_right_flag_visibility,GONE));
        rightBtnFlag.setText(types.getString(R.styleable.title_bar_right_flag));


        // Frees the TypedArray after the last attribute read; it must not be read after this.
        types.recycle();
    }

    @Override
    public void onClick(View view) {
        // The host is finished only when the view's context is itself an Activity; with any other
        // context, a click does nothing.
        if (view.getContext() instanceof Activity) {
            Activity activity = (Activity) view.getContext();
            activity.finish();
        }
    }


}
