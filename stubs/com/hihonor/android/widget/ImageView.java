package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the vendor UI kit's image view: Android's ImageView.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
