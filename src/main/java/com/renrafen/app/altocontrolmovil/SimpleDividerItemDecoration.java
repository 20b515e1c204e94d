/*
 * Draws a one-pixel light grey line along the bottom edge of each visible row. The line spans the
 * list's width minus its side padding.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A one-pixel grey line under each row of a list. */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint pintura = new Paint();

    public SimpleDividerItemDecoration(Context contexto) {
        pintura.setColor(Color.LTGRAY);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View fila = parent.getChildAt(i);
            // The line runs from one pixel above the row's bottom edge to the edge itself, drawn
            // over the row's content.
            canvas.drawRect(parent.getPaddingLeft(), fila.getBottom() - 1, parent.getWidth() - parent.getPaddingRight(), fila.getBottom(), pintura);
        }
    }
}
