/*
 * Callback contract that hands a listener the View whose value changed.
 */
package com.rennebex.netbox.listener;

import android.view.View;

public interface OnValueChangeListener {
    void onChange(View view);
}
