/*
 * Callback contract that reports a row selection, as a SelectionType, to a listener.
 */
package com.rennebex.netbox.listener;

import com.rennebex.netbox.widget.SelectionType;

public interface OnRowSelectListener {
    void onSelect(SelectionType selectionType);
}
