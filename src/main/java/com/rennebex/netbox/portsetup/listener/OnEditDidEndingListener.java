/*
 * Turns TextWatcher into a one-method callback: only afterTextChanged has to be written, so a
 * lambda can react after each text change.
 */
package com.rennebex.netbox.portsetup.listener;

import android.text.Editable;
import android.text.TextWatcher;

public interface OnEditDidEndingListener extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    void afterTextChanged(Editable s);

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
