/*
 * Hosts two vertically swiped pages: the test control page and the monitor page that shows live
 * results. Both are created once in initViews and handed to the pager adapter. The offscreen limit
 * of 2 covers both pages, so the monitor page is kept alongside the first one. The fragment
 * registers no receiver and no actions of its own.
 */
package com.rennebex.netbox.VTest;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.R;
import com.rennebex.netbox.adapter.TestDetailFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class VTestMainFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vtest_main;
    }

    private ViewPager2 viewPager2;
    /**
     * Read only when initViews builds the first page, so it must be set before the views are
     * created. Later changes do not reach the existing page.
     */
    public boolean autoStart = false;
    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        viewPager2 = v.findViewById(R.id.vtest_main_vp);
        viewPager2.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        viewPager2.setOffscreenPageLimit(2);
        //  init vtest main fragments
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new VTestDetailMainFragment(autoStart));
        fragmentList.add(new VTestDetailMonitorFragment());
        TestDetailFragmentPagerAdapter adapter = new TestDetailFragmentPagerAdapter(getActivity(), fragmentList);
        viewPager2.setAdapter(adapter);
    }

    /**
     * No receiver is returned, and initNotifications adds no actions, because the child pages
     * handle the broadcasts.
     */
    @Override
    protected BroadcastReceiver getReceiver() {
        return null;
    }

    @Override
    protected void initNotifications() {
    }
}
