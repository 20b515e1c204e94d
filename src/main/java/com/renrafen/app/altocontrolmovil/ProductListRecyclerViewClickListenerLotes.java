package com.renrafen.app.altocontrolmovil;

import android.view.View;

/** Told which row of the lot list was tapped. */
public interface ProductListRecyclerViewClickListenerLotes {
    void recyclerViewListClickedLote(View v, int position);
}
