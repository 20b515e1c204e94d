package com.renrafen.app.altocontrolmovil;

import android.widget.TextView;

/** The views of one article row: description and quantity. */
public class ViewHolder {
    TextView txtProduct;
    TextView txtCode;
}
