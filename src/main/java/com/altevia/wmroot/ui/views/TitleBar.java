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

/**
 * By default the left button finishes the hosting Activity; setLeftClickListener replaces that
 * behaviour.
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

    public ImageButton leftBtn;
    public TextView titleView;
    private ImageButton rightBtn;

    private TextView leftTextView;
    private TextView rightTextView;
    private TextView rightBtnFlag;

    public void setLeftClickListener(OnClickListener leftClickListener) {
        leftBtn.setOnClickListener(leftClickListener);
    }

    public void setRightClickListener(OnClickListener rightClickListener) {
        rightBtn.setOnClickListener(rightClickListener);
    }

    /**
     * Only sets the text; the flag stays hidden unless attribute index 5 made it visible.
     */
    public void updateRightFlag(String flag){
        rightBtnFlag.setText(flag );
    }

    /**
     * Nothing is inflated here, so every child view field stays null.
     */
    public TitleBar(Context context) {
        super(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview nothing is inflated or styled.
        if (isInEditMode())
            return;
        // Attributes are read by position, so indices 0 to 11 must match the declaration order of
        // the title_bar styleable.
        TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.title_bar);
        int leftIconId = types.getResourceId(0, R.drawable.selector_title_go_back_btn);
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.custom_title_bar, this, true);
        leftBtn = (ImageButton) view.findViewById(R.id.left_btn);
        titleView = (TextView) view.findViewById(R.id.title);
        rightBtn = (ImageButton) view.findViewById(R.id.right_btn);
        leftTextView = (TextView) view.findViewById(R.id.left_text);
        rightTextView = (TextView) view.findViewById(R.id.right_text);
        rightBtnFlag = (TextView) view.findViewById(R.id.right_btn_flag);
        leftBtn.setOnClickListener(this);
        Drawable leftIcon = context.getDrawable(leftIconId);
        leftBtn.setImageDrawable(leftIcon);
        String titleName = types.getString(1);
        // The size is in pixels; with no attribute it is 16sp.
        float textSize = types.getDimension(2, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        titleView.setText(titleName);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        Drawable rightIcon = types.getDrawable(3);
        rightBtn.setImageDrawable(rightIcon);
        // Visibility attributes hold View constants; only the left button is shown by default.
        leftBtn.setVisibility(types.getInt(6, VISIBLE));
        rightBtn.setVisibility(types.getInt(7, GONE));

        leftTextView.setVisibility(types.getInt(9, GONE));
        leftTextView.setText(types.getString(11));
        rightTextView.setVisibility(types.getInt(8,GONE));
        rightTextView.setText(types.getString(10));

        rightBtnFlag.setVisibility(types.getInt(5,GONE));
        rightBtnFlag.setText(types.getString(4));


        // Every attribute read must come before this call.
        types.recycle();
    }

    @Override
    public void onClick(View view) {
        // Non-Activity contexts, such as theme wrappers, make the click do nothing.
        if (view.getContext() instanceof Activity) {
            Activity activity = (Activity) view.getContext();
            activity.finish();
        }
    }


}
