/*
 * Orders ResolveInfo entries by their displayed labels, loaded through the supplied Context's
 * package manager. The labels are compared with a Collator for the China locale, so Chinese labels
 * follow that locale's collation rules rather than raw char codes; the result is reduced to -1, 0
 * or 1.
 */
package com.rennebex.netbox.utils;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SortChineseName implements  Comparator<ResolveInfo> {
    Collator cmp  = Collator.getInstance(Locale.CHINA);
    private Context mContext;

    public SortChineseName(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int compare(ResolveInfo resolveInfo, ResolveInfo t1) {
        String label = resolveInfo.loadLabel(mContext.getPackageManager()).toString();
        String label1 = t1.loadLabel(mContext.getPackageManager()).toString();
        if (cmp.compare(label, label1) > 0) {
            return 1;
        } else if (cmp.compare(label, label1) < 0) {
            return -1;
        } else
            return  0;
    }
}
