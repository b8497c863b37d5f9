package com.rennebex.netbox.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * When implements using this, no need to override other listeners.
 */
public interface TextChangedListener extends TextWatcher {

    /**
     * Each callback has an empty default, so an implementer overrides only the one it needs.
     */
    @Override
    default void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    default void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    default void afterTextChanged(Editable editable) {

    }
}
