/*
 * Hosts a two-page ViewPager2 holding a TCP monitor page and a TCP graph page, both built with the
 * same rsv mode, plus left and right arrow icons for switching between them. Arrow clicks do not
 * move the pager directly: they send a local "VperfTestPageIndexChanged" broadcast carrying a
 * PageEvent, and this fragment's own receiver turns that into pageNo and scrolls the pager. Swipes
 * reach onPageSelected instead, which keeps pageNo in step. Either way, updatePageIndicator hides
 * whichever arrow points past the end.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.R;
import com.rennebex.netbox.adapter.TestDetailFragment2PagerAdapter;
import com.rennebex.netbox.vperf.result.enums.PageEvent;

import java.util.ArrayList;
import java.util.List;

public class VperfTestMonitorTCPFragment extends BaseFragment {

    private ImageView leftIv;
    private ImageView rightIv;
    private ViewPager2 container;

    private int currentRsvMode = 0;
    private int pageNo = 0;

    /**
     * The mode goes into both the field and the arguments Bundle. initFragments reads it back from
     * the arguments, so the value survives when the system re-creates the fragment, and the field
     * value is used as the fallback.
     */
    public static VperfTestMonitorTCPFragment getInstance(int currentRsvMode){
        VperfTestMonitorTCPFragment vperfTestMonitorFragment=new VperfTestMonitorTCPFragment();
        vperfTestMonitorFragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt("currentRsvMode", currentRsvMode);
        vperfTestMonitorFragment.setArguments(args);
        return vperfTestMonitorFragment;
    }

    /**
     * Any event other than Prev, including null when the extra is missing, selects page 1. Both
     * arrows are shown first, and then updatePageIndicator hides one of them.
     */
    private void processVperfTestPageIndexChanged(PageEvent event) {

        leftIv.setVisibility(View.VISIBLE);
        rightIv.setVisibility(View.VISIBLE);
        if(event==PageEvent.Prev){
            pageNo = 0;
        } else {
            pageNo = 1;
        }
        updatePageIndicator();
        container.setCurrentItem(pageNo, true);

    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("VperfTestPageIndexChanged");
        itFilter.addAction("VperfTestStarted");
    }

    private BaseFragment.DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context a_context, Intent a_intent) {
            String l_action = a_intent.getAction();
            if (l_action == null)
                return;
            if ("VperfTestPageIndexChanged".equals(l_action)) {
                PageEvent event = (PageEvent)a_intent.getSerializableExtra("PARAM_PAGE_INDEX");
                processVperfTestPageIndexChanged(event);
            } else {
                // Other registered actions, such as "VperfTestStarted", are passed to the base
                // receiver.
                super.onReceive(a_context, a_intent);
            }
        }
    };

    @Override
    protected void initViews(View a_view, Bundle a_savedInstanceState) {
        super.initViews(a_view,a_savedInstanceState);

        // Order matters: setupViews assigns the view fields that initFragments and
        // updatePageIndicator dereference.
        setupViews(a_view);
        initFragments();
        updatePageIndicator();

    }

    private void setupViews(View view) {

        leftIv = view.findViewById(R.id.left_iv);
        rightIv = view.findViewById(R.id.right_iv);
        container = view.findViewById(R.id.vperf_test_detail_container);
    }

    private void initFragments() {
        // A limit of 2 keeps both page fragments alive while they are off screen.
        container.setOffscreenPageLimit(2);
        if (getArguments() != null) {
            currentRsvMode = getArguments().getInt("currentRsvMode", currentRsvMode);
        }
        List<Fragment> fragments = new ArrayList<>();
        VperfTestTCPMonitorFragment vperfTestTcpMonitorFragment=VperfTestTCPMonitorFragment.newInstance(currentRsvMode);
        VperfTCPTestGraphFragment vperfTcpTestGraphFragment=VperfTCPTestGraphFragment.newInstance(currentRsvMode);
        fragments.add(vperfTestTcpMonitorFragment);
        fragments.add(vperfTcpTestGraphFragment);

        TestDetailFragment2PagerAdapter adapter = new TestDetailFragment2PagerAdapter(getActivity(), fragments);

        container.setAdapter(adapter);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // Arrows broadcast instead of calling processVperfTestPageIndexChanged directly, so every
        // receiver of this action, including this fragment, reacts to the same click.
        leftIv.setOnClickListener(this::goPreviousStream);
        rightIv.setOnClickListener(this::goNextStream);
        container.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Covers swipes. After setCurrentItem from a broadcast this also fires, writing
                // the same value again.
                pageNo = position;
                updatePageIndicator();
            }
        });

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vperf_test_monitor;
    }

    private void goNextStream(View view) {
        Intent i = new Intent("VperfTestPageIndexChanged");
        i.putExtra("PARAM_PAGE_INDEX", PageEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(i);
    }

    private void goPreviousStream(View view) {
        Intent i = new Intent("VperfTestPageIndexChanged");
        i.putExtra("PARAM_PAGE_INDEX", PageEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(i);
    }

    /**
     * Example: pageNo 0 hides the left arrow and leaves the right one visible, and pageNo 1 does
     * the opposite. Any other value leaves both arrows visible.
     */
    private void updatePageIndicator(){
        leftIv.setVisibility(View.VISIBLE);
        rightIv.setVisibility(View.VISIBLE);

        if (pageNo == 0) {leftIv.setVisibility(View.INVISIBLE);}
        else if (pageNo == 1) { rightIv.setVisibility(View.INVISIBLE); }
    }

}
