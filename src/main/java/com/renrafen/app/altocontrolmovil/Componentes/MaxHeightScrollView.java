/*
 * ScrollView whose height is capped once setMaxHeight is called with a value of 0 or more. Until
 * then it measures like a plain ScrollView.
 */
package com.renrafen.app.altocontrolmovil.Componentes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView no taller than the height it is given; its content scrolls beyond that.
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * -1 means no cap.
     */
    private int alturaMaxima = -1;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int pixeles) {
        alturaMaxima = pixeles;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (alturaMaxima >= 0) {
            // AT_MOST lets shorter content stay short. For example, with a cap of 400 and 250 px
            // of content, the view can measure 250. The given spec replaces the parent's height
            // constraint.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(alturaMaxima, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
