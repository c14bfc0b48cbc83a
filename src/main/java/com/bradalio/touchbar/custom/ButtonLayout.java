/*
 * Builds a tappable icon button by inflating button_layout into itself and coloring it from the
 * shared "TouchBarPreference" settings. The icon gets the stored icons color and the rounded
 * background gets the stored buttons color. Each constructor runs init first, so the child views
 * and colors are ready before setDrawable, getImageView or setTag are called. A press starts a
 * brief shrink on both frame and icon without consuming the touch.
 */
package com.bradalio.touchbar.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.ReverseInterpolator;

public class ButtonLayout extends LinearLayout {

    ImageView imageView;
    LinearLayout buttonLayout;
    GradientDrawable bgButton;
    int buttonColor;

    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    int iconsColor;

    public ButtonLayout(Context context) {
        super(context);
        init();
    }

    public ButtonLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.button_layout, this);

        buttonLayout = findViewById(R.id.button_layout);

        // The cast requires the layout's background to be a GradientDrawable; any other drawable
        // type throws ClassCastException here.
        bgButton = (GradientDrawable) buttonLayout.getBackground();

        imageView = findViewById(R.id.item);

        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);

        iconsColor = preferences.getInt(getResources().getString(R.string.icons_color_key),getResources().getColor(R.color.white));
        // MULTIPLY scales each icon pixel by the color, so a white icon takes the stored color
        // exactly, and the white default leaves the icon as drawn.
        imageView.setColorFilter(iconsColor, PorterDuff.Mode.MULTIPLY);

        //Animation when the button is touched.
        imageView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A ViewPropertyAnimator starts by itself on the next frame, so no start()
                        // call is needed.
                        buttonLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        break;

                }
                // Returning false leaves the event unconsumed, so a click listener set on the
                // image view still fires.
                return false;
            }
        });

        buttonColor = preferences.getInt(getResources().getString(R.string.buttons_color_key),getResources().getColor(R.color.colorButton));
        bgButton.setColor(buttonColor);

    }

    public void setDrawable(Drawable drawable){
        imageView.setImageDrawable(drawable);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void setTag(Object tag) {
        imageView.setTag(tag);
    }
}
