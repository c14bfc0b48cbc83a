/*
 * Builds a control holding a back icon, an option icon, a seek bar and a text field, inflated from
 * expandable_layout. init reads two colors from the shared "TouchBarPreference" settings. The
 * icons color goes to both icons and to the seek bar's progress drawable, and the buttons color
 * goes to the rounded background. Pressing an icon shrinks it briefly, and the back icon shrinks
 * together with the whole frame. Neither listener consumes the touch. Getters hand out the child
 * views and the background drawable so callers can wire up behavior and recolor the background
 * later.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.bradalio.touchbar.R;
import com.bradalio.touchbar.ReverseInterpolator;

public class ExpandableButton extends LinearLayout {

    ImageView imageView;
    RelativeLayout expandableLayout;
    GradientDrawable bgButton;
    SeekBar seekBar;
    EditText editText;
    ImageView option;
    int buttonColor;

    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    int iconsColor;

    public ExpandableButton(Context context) {
        super(context);
        init();
    }

    public ExpandableButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.expandable_layout, this);

        expandableLayout = findViewById(R.id.expandable_layout);

        // Throws ClassCastException if the background is not a GradientDrawable. getBgButton
        // returns this same instance, so a caller's color change on it shows on this view.
        bgButton = (GradientDrawable) expandableLayout.getBackground();

        imageView = findViewById(R.id.back_item);

        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);

        // The color is read only here, so a later change to the stored value reaches only buttons
        // created afterwards.
        iconsColor = preferences.getInt(getResources().getString(R.string.icons_color_key),getResources().getColor(R.color.white));
        imageView.setColorFilter(iconsColor, PorterDuff.Mode.MULTIPLY);

        option = findViewById(R.id.option_item);

        option.setColorFilter(iconsColor,PorterDuff.Mode.MULTIPLY);

        option.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the option icon shrinks; the frame stays still, unlike with the
                        // back icon below.
                        option.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        break;

                }
                // Returning false leaves the event unconsumed, so the icon's click listener still
                // fires.
                return false;
            }
        });

        //Animation when the button is touched.
        imageView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        expandableLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                        break;

                }
                return false;
            }
        });

        seekBar = findViewById(R.id.seekbar_item);

        // Only the progress drawable is tinted; the thumb keeps the color it was drawn with.
        seekBar.getProgressDrawable().setColorFilter(iconsColor, PorterDuff.Mode.MULTIPLY);

        editText = findViewById(R.id.edit_text_item);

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

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getOption() {
        return option;
    }

    public GradientDrawable getBgButton() {
        return bgButton;
    }
}
