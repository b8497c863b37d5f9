package com.rennebex.netbox.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * The V-PERF result pagers' name for the same pages as TestDetailFragmentPagerAdapter.
 */
public class TestDetailFragment2PagerAdapter extends TestDetailFragmentPagerAdapter {

    public TestDetailFragment2PagerAdapter(@NonNull FragmentActivity activity, List<Fragment> fragments) {
        super(activity, fragments);
    }
}
