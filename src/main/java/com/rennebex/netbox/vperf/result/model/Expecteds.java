package com.rennebex.netbox.vperf.result.model;

import java.util.ArrayList;
import java.util.List;

public class Expecteds {

    /**
     * count new, separate, empty Expected objects, one per stream.
     */
    public static List<Expected> repeat(int count) {
        List<Expected> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new Expected());
        }
        return list;
    }
}
