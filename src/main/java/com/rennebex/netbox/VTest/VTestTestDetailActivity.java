/*
 * Hosts two fragments in one container and switches between them: the main page starts shown and
 * the chart page hidden, and showLine flips them when the chart button is tapped or a
 * "VTestBackToMainScreen" broadcast arrives. The stream tabs are built from the saved port type,
 * and choosing a tab broadcasts its position as "currentStreamID" in a "VTestStreamIndexChanged"
 * intent. "ClosingVTestDetail" closes the screen, and so does "GoingTestDetail" when it names
 * another class. initDatas fills streamTabLayout, so initViews must have run before it.
 */
package com.rennebex.netbox.VTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;

/**
 * Hosts the V-Test detail: the gauges and monitor pages (VTestMainFragment) and the chart page
 * (vTestDetailLineFragment), with the stream selector for the 2x to 4x port tests.
 */
public class VTestTestDetailActivity extends BaseActivity {
    /**
     * Tags the two fragments are added under in the fragment manager; each is used once in
     * initDatas.
     */
    private static final String MAIN_TAG = "VTestMain";
    private static final String LINE_TAG = "VTestLine";

    /**
     * Created in initDatas and null before it; showLine hides and shows it by this reference.
     */
    public VTestDetailLineFragment vTestDetailLineFragment;
    private VTestMainFragment vTestMainFragment;
    private TabLayout streamTabLayout;
    private Button chartBtn;

    /**
     * Handles the three actions added in initNotifications; any other action goes on to
     * DataReceiver's own onReceive.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ClosingVTestDetail":
                    finish();
                    break;
                case "VTestBackToMainScreen":
                    showLine(false);
                    break;
                case "GoingTestDetail":
                    // Another test detail screen is opening: this one closes.
                    if (!VTestTestDetailActivity.class.getName().equals(intent.getStringExtra("class"))) {
                        finish();
                    }
                    break;
                default:
                    // Actions this screen does not handle keep the inherited behaviour.
                    super.onReceive(context, intent);
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_vtest_test_detail;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Adds the actions that dataReceiver switches on to the inherited filter; an action
        // handled there but left out here would never arrive.
        itFilter.addAction("ClosingVTestDetail");
        itFilter.addAction("VTestBackToMainScreen");
        itFilter.addAction("GoingTestDetail");
    }

    @Override
    public void initViews() {
        super.initViews();
        streamTabLayout = findViewById(R.id.stream_tabLayout);
        chartBtn = findViewById(R.id.chart_btn);
    }

    @Override
    public void initDatas() {
        super.initDatas();
        vTestMainFragment = new VTestMainFragment();
        // Set before the fragment is added; if the extra is absent it is false.
        vTestMainFragment.autoStart = getIntent().getBooleanExtra("autoStart", false);
        vTestDetailLineFragment = new VTestDetailLineFragment();
        // commitNow adds both fragments and hides the chart page before the method returns, so
        // showLine can hide or show either one straight away.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, vTestMainFragment, MAIN_TAG)
                .add(R.id.container, vTestDetailLineFragment, LINE_TAG)
                .hide(vTestDetailLineFragment)
                .commitNow();
        // Stream 0 is the whole test; the 2x to 4x port tests add one stream per port.
        int ports = 1;
        // Any port type other than eRJ45_2, eRJ45_3 or eRJ45_4 keeps one port. For example,
        // eRJ45_3 gives tabs "All", "Port 1", "Port 2" and "Port 3", which are positions 0 to 3.
        NetboxMsgFormat.TestPortId portType = UserSettings.getInstance().allVeTestSettings.currentPortType;
        if (portType == NetboxMsgFormat.TestPortId.eRJ45_2) {
            ports = 2;
        } else if (portType == NetboxMsgFormat.TestPortId.eRJ45_3) {
            ports = 3;
        } else if (portType == NetboxMsgFormat.TestPortId.eRJ45_4) {
            ports = 4;
        }
        streamTabLayout.addTab(streamTabLayout.newTab().setText(R.string.all));
        for (int i = 1; i <= ports; i++) {
            streamTabLayout.addTab(streamTabLayout.newTab().setText(getString(R.string.port) + " " + i));
        }
        // With one port only the "All" tab exists, so the bar is hidden and stream 0 stays in use.
        streamTabLayout.setVisibility(ports > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Only a new selection broadcasts; tapping the tab that is already selected sends nothing.
        streamTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intent intent = new Intent("VTestStreamIndexChanged");
                // Tab position is the stream id: 0 for the whole test and n for port n.
                intent.putExtra("currentStreamID", tab.getPosition());
                // Sent through the app-wide local broadcast manager, so only receivers in this
                // process hear it.
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The chart button only opens the chart page; coming back is done by the
        // "VTestBackToMainScreen" broadcast.
        chartBtn.setOnClickListener(v -> showLine(true));
    }

    /**
     * true hides the main page, shows the chart and hides the chart button; false does the
     * reverse. Calling it for the page already shown changes nothing visible.
     */
    private void showLine(boolean line) {
        getSupportFragmentManager().beginTransaction()
                .hide(line ? vTestMainFragment : vTestDetailLineFragment)
                .show(line ? vTestDetailLineFragment : vTestMainFragment)
                .commitNow();
        // The button is shown only while the main page is visible.
        chartBtn.setVisibility(line ? View.GONE : View.VISIBLE);
    }
}
