/*
 * Holds a window-size key, its integer value and its original list position. The checked flag
 * starts false and changes only through setChecked.
 */
package com.rennebex.netbox.vperf.result.model;

public class WinSizeItem {
    public String key;
    public int value;
    private boolean checked;
    public int originalIndex;

    public WinSizeItem(String key, int value, int originalIndex) {
        this.key = key;
        this.value = value;
        this.originalIndex = originalIndex;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
