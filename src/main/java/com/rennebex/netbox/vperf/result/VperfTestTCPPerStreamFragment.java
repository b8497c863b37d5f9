/*
 * Hosts a two-page ViewPager2 for TCP per-stream results, with the status table on page 0 and the
 * graph on page 1, both built with the reception mode taken from the arguments. The left and right
 * arrows never move the pager themselves: they send "VperfTestPageIndexChanged" through
 * LocalBroadcastManager with a PageEvent, and this fragment's receiver turns that event into a
 * page number and scrolls. Swipes update pageNo through a page-change callback, and
 * updatePageIndicator hides whichever arrow points past the last page. The arrows and pager are
 * found in initViews, and the receiver, the listeners and initFragments all use those views.
 */
package com.rennebex.netbox.vperf.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class VperfTestTCPPerStreamFragment extends BaseFragment {

    public static final String PARAM_PERSTREAM_DATA = "param_perstream_data";

    ViewPager2 tcpPerstreamVp;

    /**
     * Bundle key that carries the reception mode, so a fragment recreated without the factory
     * still gets it in initFragments.
     */
    private static final String PARAM_RSV_MODE = "param_rsv_mode";

    private int currentRsvMode = 0;

    private ImageView leftIv;
    private ImageView rightIv;

    /**
     * Index of the shown page: 0 for the status page, 1 for the graph page.
     */
    private int pageNo = 0;

    /**
     * currentRsvMode is set on the instance and in arguments, and is handed to both child pages
     * in initFragments.
     */
    public static VperfTestTCPPerStreamFragment getInstance (int currentRsvMode){
        VperfTestTCPPerStreamFragment vperfTestTCPPerStreamFragment = new VperfTestTCPPerStreamFragment();
        vperfTestTCPPerStreamFragment.currentRsvMode = currentRsvMode;
        Bundle args = new Bundle();
        args.putInt(PARAM_RSV_MODE, currentRsvMode);
        vperfTestTCPPerStreamFragment.setArguments(args);
        return vperfTestTCPPerStreamFragment;
    }

    private void processVperfTestPageIndexChanged(PageEvent pageEvent) {
        leftIv.setVisibility(View.VISIBLE);
        rightIv.setVisibility(View.VISIBLE);

        // Any event other than Prev, including a missing extra, selects the graph page.
        if(pageEvent == PageEvent.Prev){
            pageNo = 0;
        } else {
            pageNo = 1;
        }
        updatePageIndicator();
        // The animated scroll also fires onPageSelected, which writes the same value back to
        // pageNo.
        tcpPerstreamVp.setCurrentItem(pageNo, true);
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("VperfTestPageIndexChanged");
        // No branch in the receiver handles "VperfTestStarted", so it only reaches the base
        // receiver.
        itFilter.addAction("VperfTestStarted");
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null)
                return;

            if ("VperfTestPageIndexChanged".equals(action)) {
                PageEvent pageEvent = (PageEvent) intent.getSerializableExtra("PARAM_PAGE_INDEX");
                processVperfTestPageIndexChanged(pageEvent);
                return;
            }

            // Unhandled actions, such as "VperfTestStarted", fall through to the base
            // DataReceiver.
            super.onReceive(context, intent);
        }
    };

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initViews(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);

        tcpPerstreamVp = v.findViewById(R.id.tcp_perstream_vp);
        leftIv = v.findViewById(R.id.left_iv);
        rightIv = v.findViewById(R.id.right_iv);
        // pageNo starts at 0, so the left arrow is hidden before any page change.
        updatePageIndicator();
    }

    private void initFragments() {
        // There are only two pages, so a limit of 2 keeps both page fragments created instead of
        // dropping the off-screen one.
        tcpPerstreamVp.setOffscreenPageLimit(2);
        Bundle args = getArguments();
        if (args != null) {
            currentRsvMode = args.getInt(PARAM_RSV_MODE, currentRsvMode);
        }
        VperfTestTCPPerStreamStatusFragment statusFragment = VperfTestTCPPerStreamStatusFragment.newInstance(currentRsvMode);
        VperfTestTCPPerStreamGraphFragment tcpPerstreamGraphFragment = VperfTestTCPPerStreamGraphFragment.newInstance(currentRsvMode);

        // List order sets the page index (status is 0, graph is 1), which must match the meaning
        // of pageNo.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(statusFragment);
        fragmentList.add(tcpPerstreamGraphFragment);
        TestDetailFragment2PagerAdapter adapter = new TestDetailFragment2PagerAdapter(getActivity(), fragmentList);
        tcpPerstreamVp.setAdapter(adapter);
    }


    @Override
    public void initListeners () {
        super.initListeners();

        leftIv.setOnClickListener(this::goPreviousStream);
        rightIv.setOnClickListener(this::goNextStream);
        tcpPerstreamVp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps pageNo and the arrows in step when the user swipes rather than taps.
                pageNo = position;
                updatePageIndicator();
            }
        });
    }

    @Override
    public void initDatas () {
        super.initDatas();

        initFragments();
    }

    private void goNextStream(View v) {
        // Goes through a local broadcast, so every receiver listening for this action gets the
        // event, including this fragment's own.
        Intent intent = new Intent("VperfTestPageIndexChanged");
        intent.putExtra("PARAM_PAGE_INDEX", PageEvent.Next);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void goPreviousStream(View v) {
        Intent intent = new Intent("VperfTestPageIndexChanged");
        intent.putExtra("PARAM_PAGE_INDEX", PageEvent.Prev);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Shows both arrows, then hides the one that points off the end: page 0 hides the left arrow
     * and page 1 hides the right. Any other value leaves both visible.
     */
    private void updatePageIndicator() {
        leftIv.setVisibility(View.VISIBLE);
        rightIv.setVisibility(View.VISIBLE);
        if(pageNo == 0){
            leftIv.setVisibility(View.INVISIBLE);
        } else if(pageNo == 1){
            rightIv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vperf_test_tcp_per_stream;
    }
}
