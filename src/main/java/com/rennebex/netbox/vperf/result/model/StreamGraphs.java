package com.rennebex.netbox.vperf.result.model;

import java.util.ArrayList;
import java.util.List;

public class StreamGraphs {

    /**
     * count new, separate, empty StreamGraph objects, one per stream.
     */
    public static List<StreamGraph> repeat(int count) {
        List<StreamGraph> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new StreamGraph());
        }
        return list;
    }
}
