/*
 * Builds a button from the same expandable_layout with a back icon, an option icon and a text
 * field. The rounded background is colored from the buttons color stored in the shared
 * "TouchBarPreference" settings. Unlike ExpandableButton, it applies no icons color, so both icons
 * keep the colors of their drawables. It also neither looks up nor exposes the seek bar. A press
 * shrinks either the option icon alone, or the back icon together with the whole frame, without
 * consuming the touch. Callers attach their own behavior through the getters.
 */
package com.bradalio.touchbar.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.ReverseInterpolator;

public class GoogleButton extends LinearLayout {

    ImageView imageView;
    RelativeLayout expandableLayout;
    GradientDrawable bgButton;
    EditText editText;
    ImageView option;
    int buttonColor;

    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    public GoogleButton(Context context) {
        super(context);
        init();
    }

    public GoogleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoogleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.expandable_layout, this);

        expandableLayout = findViewById(R.id.expandable_layout);

        // Throws ClassCastException if the layout's background is not a GradientDrawable.
        bgButton = (GradientDrawable) expandableLayout.getBackground();

        imageView = findViewById(R.id.back_item);

        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);

        option = findViewById(R.id.option_item);

        option.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The animation starts by itself on the next frame, and returning false
                        // below keeps the icon's click listener working.
                        option.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        break;

                }
                return false;
            }
        });

        //Animation when the button is touched.
        imageView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        expandableLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        // The frame and the icon get the same scale, duration and interpolator, so
                        // they shrink as one.
                        imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        break;

                }
                return false;
            }
        });

        editText = findViewById(R.id.edit_text_item);

        // The color is read only once, so a later change to the stored value shows only on buttons
        // built afterwards.
        buttonColor = preferences.getInt(getResources().getString(R.string.buttons_color_key),getResources().getColor(R.color.colorButton));
        bgButton.setColor(buttonColor);
    }

    public void setDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void setTag(Object tag) {
        imageView.setTag(tag);
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getOption() {
        return option;
    }
}
