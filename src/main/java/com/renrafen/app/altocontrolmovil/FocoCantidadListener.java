package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Shows the keyboard while the quantity field has the focus and hides it when the field loses it. */
public class FocoCantidadListener implements View.OnFocusChangeListener {
    private final Context contexto;

    public FocoCantidadListener(Context contexto) {
        this.contexto = contexto;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (hasFocus) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
