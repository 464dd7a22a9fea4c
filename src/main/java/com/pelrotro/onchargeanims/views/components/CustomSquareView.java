package com.pelrotro.onchargeanims.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A theme's image in the gallery, as tall as it is wide.
 */
public class CustomSquareView extends ImageView {

    public CustomSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
