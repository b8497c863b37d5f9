/*
 * Holds one window-size entry with its label, description, color value, selection flag and
 * position in the source list. isAll compares the label with the literal "All", while isAuto
 * compares it with the localized auto string, so isAuto depends on the current locale.
 */
package com.rennebex.netbox.vperf.result.model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

public class TCPWinsize {
    public int winsize;
    public String winsizeInfo;
    public String desc;
    public int color;
    public boolean isSelected;
    public int originalIndex;

    public TCPWinsize(int winsize, String winsizeInfo, String desc, int color, int originalIndex) {
        this.winsize = winsize;
        this.winsizeInfo = winsizeInfo;
        this.desc = desc;
        this.color = color;
        this.originalIndex = originalIndex;
    }

    /**
     * A null label makes both checks throw NullPointerException.
     */
    public boolean isAll() {
        return winsizeInfo.equals("All");
    }

    public boolean isAuto() {
        return winsizeInfo.equals(App.getLocalizedString(R.string.auto));
    }
}
