/*
 * Shows a settings-style card with an icon, a title, a description, an optional on/off label and
 * an optional grid, all set from XML attributes. The two constructors that take attributes run
 * init before readAttr. That order matters because init inflates card_layout and looks up the
 * child views that readAttr then fills. Afterwards callers can retint the icon, switch the label
 * text with setOn, or add views to the grid returned by getGridLayout.
 */
package com.bradalio.touchbar.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradalio.touchbar.R;

public class CardLayout extends CardView {

    ImageView cardImage;
    int cardImageColor;
    TextView title;
    TextView description;
    TextView onOff;
    boolean onOffBoolean;
    boolean gridBoolean;
    GridLayout gridLayout;

    String titleString;
    String descriptionString;
    int image;

    TypedArray typedArray;

    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }


    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);

        cardImage = findViewById(R.id.card_image);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        onOff = findViewById(R.id.on_off);
        gridLayout = findViewById(R.id.grid);

    }

    private void readAttr(Context context, AttributeSet attrs) {
        // Every value is copied into a field before recycle, so releasing the TypedArray early
        // loses nothing.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);

        // Falls back to colorAccent when cardImageColor is not given in XML.
        cardImageColor = typedArray.getColor(R.styleable.CardLayout_cardImageColor, context.getResources().getColor(R.color.colorAccent));

        // The image attribute must be set: with the default id 0, getDrawable below throws
        // Resources.NotFoundException.
        image = typedArray.getResourceId(R.styleable.CardLayout_image, 0);
        titleString = typedArray.getString(R.styleable.CardLayout_title);
        descriptionString = typedArray.getString(R.styleable.CardLayout_description);
        onOffBoolean = typedArray.getBoolean(R.styleable.CardLayout_onOff, false);
        gridBoolean = typedArray.getBoolean(R.styleable.CardLayout_grid, false);
        typedArray.recycle();


        // This tints the image view's background, whereas setCardImageColor tints the image
        // itself.
        cardImage.getBackground().setColorFilter(cardImageColor, PorterDuff.Mode.MULTIPLY);
        cardImage.setImageDrawable(getResources().getDrawable(image));
        title.setText(titleString);
        description.setText(descriptionString);
        // The label's visibility is fixed here from the onOff attribute, and setOn only changes
        // its text.
        if (onOffBoolean)
            onOff.setVisibility(VISIBLE);
        else onOff.setVisibility(GONE);
        if (gridBoolean)
            gridLayout.setVisibility(VISIBLE);
        else gridLayout.setVisibility(GONE);
    }

    public void setCardImageColor(int color) {
        cardImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Chooses between the on and off string resources. The label stays hidden when the onOff
     * attribute was false.
     */
    public void setOn(boolean on) {
        if (on) onOff.setText(getResources().getString(R.string.on));
        else onOff.setText(getResources().getString(R.string.off));
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

}
