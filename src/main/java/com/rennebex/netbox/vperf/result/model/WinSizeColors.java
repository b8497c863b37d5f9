package com.rennebex.netbox.vperf.result.model;

/**
 * Ten entries; indexing beyond nine throws ArrayIndexOutOfBoundsException.
 */
public class WinSizeColors {
    // Color resource ids, one per window size entry
    public static int[] colors = new int[]{
            2131034386,
            2131034381,
            2131034383,
            2131034385,
            2131034380,
            2131034382,
            2131034384,
            2131034379,
            2131034388,
            2131034387
    };
}
