/*
 * Shows the traffic breakdown of a loopback test as a web-page chart: the share of test and
 * non-test frames, eight frame-size ranges, and unicast, broadcast and multicast shares at layer 2
 * and, for some layers, layer 3. A broadcast receiver handles three actions. A remote loopback
 * start stores a new layer in the shared settings object and rebuilds the chart categories. A test
 * start clears the chart. A result message writes percentage values into the chart. restoreChart
 * builds the categories from the current layer, and the value setters pass indices 0 to 15 in the
 * same order, so the two methods must change together.
 */
package com.rennebex.netbox.loopback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.LoopbackSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;

import java.util.Locale;

public class LoopbackTrafficFragment extends BaseFragment implements ChartWebView.OnPageFinishdListener {

    /** Data parameters */
    private LoopbackSettings currentSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;

    /** Receiver */
    private DataReceiver mDataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent with no action is dropped and does not reach the base handler.
            if (action == null)
                return;

            switch (action) {
                case "RefreshRemoteLoopBackStart":
                    NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                    if (msg == null)
                        return;

                    // The layer comes from the message's hex parameter and is stored before
                    // resetChart, because restoreChart picks the traffic categories from it. For
                    // example, layer 2 gives six traffic categories, three for layer 2 and three
                    // for layer 3.
                    int layer = msg.getHexParamter();
                    currentSetting.layer = layer;
                    resetChart();
                    break;
                case "ethRetLbresultProto":
                    processEthRetLbresultProto(intent);
                    break;

                case "LoopbackTestStarted":
                    processStartTesting(intent);
                    break;

                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };
    public ChartWebView chartView;

    //Start testing.
    private void processStartTesting(Intent intent) {
        resetChart();
    }

    //Loopback test traffic result response broadcast.
    private void processEthRetLbresultProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        // A result broadcast with no message extra leaves the chart unchanged.
        if (msg == null)
            return;

        NetboxMsgLoopBack.proto_stEthLoopBackResult_traffic traffic = msg.getLoopbackresult().getTraffic();

        String fTested = getString(R.string.test_frames);
        // Each value arrives as a percentage string, and the percent sign is removed before it
        // goes to the chart, so "12.5%" becomes "12.5".
        String fTestre = traffic.getFrameType().getRxFrmTestedPct().replace("%", "");
        chartView.setFrameTypeData(fTestre, 0, fTested);

        String fNoTest = getString(R.string.non_test_frames);
        String fNoTestre = traffic.getFrameType().getRxFrmNonTestPct().replace("%", "");
        chartView.setFrameTypeData(fNoTestre, 1, fNoTest);

        // The frame-size values use indices 2 to 9, and their labels match the ones restoreChart
        // adds, in the same order.
        String fs = traffic.getFrameSize().getSizeLower64BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs, 2, "< 64B");
        String fs6457 = traffic.getFrameSize().getSize64127BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs6457, 3, "64 - 127B");
        String fs128 = traffic.getFrameSize().getSize128255BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs128, 4, "128 - 255B");
        String fs256 = traffic.getFrameSize().getSize256511BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs256, 5, "256 - 511B");
        String fs5121023 = traffic.getFrameSize().getSize5121023BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs5121023, 6, "512 - 1023B");
        String fs102412  = traffic.getFrameSize().getSize10241279BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs102412, 7, "1024 - 1279B");
        String fs1280 = traffic.getFrameSize().getSize12801518BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fs1280, 8, "1280 - 1518B");
        String fsUp = traffic.getFrameSize().getSizeHigher1518BytesDistributionPct().replace("%", "");
        chartView.setFrameSizeData(fsUp, 9, "> 1518B");

        // Layer 1 fills only the layer 2 indices 10 to 12. Layers 2 and 3 also fill layer 3
        // indices 13 to 15. Any other layer sets no traffic-type values, which matches
        // restoreChart adding no traffic-type categories for it.
        if (currentSetting.layer == 1) {
            String lctV = traffic.getTrafficType().getL2UnicastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(lctV, 10, getString(R.string.unicast));

            String lBroadcast = traffic.getTrafficType().getL2BroadcastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(lBroadcast, 11, getString(R.string.broadcast));

            String lMulticast = traffic.getTrafficType().getL2MulticastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(lMulticast, 12, getString(R.string.multicast));
        } else  if (currentSetting.layer == 2 || currentSetting.layer == 3 ) {
            String l2ctV = traffic.getTrafficType().getL2UnicastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(l2ctV, 10, getString(R.string.unicast));

            String l2Broadcast = traffic.getTrafficType().getL2BroadcastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(l2Broadcast, 11, getString(R.string.broadcast));

            String l2Multicast = traffic.getTrafficType().getL2MulticastDistributionPct().replace("%", "");
            chartView.setTrafficL2TypeData(l2Multicast, 12, getString(R.string.multicast));

            String l3ctV = traffic.getTrafficType().getL3UnicastDistributionPct().replace("%", "");
            chartView.setTrafficL3TypeData(l3ctV, 13, getString(R.string.unicast));

            String l3Broadcast = traffic.getTrafficType().getL3BroadcastDistributionPct().replace("%", "");
            chartView.setTrafficL3TypeData(l3Broadcast, 14, getString(R.string.broadcast));

            String l3Multicast = traffic.getTrafficType().getL3MulticastDistributionPct().replace("%", "");
            chartView.setTrafficL3TypeData(l3Multicast, 15, getString(R.string.multicast));
        }
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return mDataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Each of these actions has to be on the filter for its case in the receiver switch to be
        // reached.
        itFilter.addAction("ethRetLbresultProto");
        itFilter.addAction("LoopbackTestStarted");
        itFilter.addAction("RefreshRemoteLoopBackStart");
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);

        this.chartView = (ChartWebView) v.findViewById(R.id.chart_view);
        // Only the language code is compared. "zh" loads the Chinese page, and every other
        // language, including "en", loads the English page.
        if (Locale.getDefault().getLanguage().equals("en")) {
            this.chartView.loadUrl("file:///android_asset/en/loopback_traffic.html");
        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            this.chartView.loadUrl("file:///android_asset/chs/loopback_traffic.html");
        } else {
            this.chartView.loadUrl("file:///android_asset/en/loopback_traffic.html");
        }
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // resetChart calls methods on chartView, so it depends on initViews having already
        // assigned the view.
        resetChart();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_loopback_traffic;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reference is fetched again before the rebuild, so the categories follow the layer in
        // the current settings.
        this.currentSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.loopBackSetting;
        resetChart();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The fragment registers itself for page load callbacks, but both handlers below are
        // empty.
        this.chartView.setOnPageFinishdListener(this);
    }

    /**
     * This is the single entry point used by the receiver, initDatas and onResume to rebuild the
     * chart.
     */
    private void resetChart() {
        restoreChart();
    }

    private void restoreChart() {
        // The chart is cleared first and then the categories are added in index order: frame types
        // 0 and 1, frame sizes 2 to 9, then the traffic types that depend on the layer.
        this.chartView.clear();
        this.chartView.addFrameType(getString(R.string.test_frames));
        this.chartView.addFrameType(getString(R.string.non_test_frames));

        this.chartView.addFrameSize("< 64B");
        this.chartView.addFrameSize("64 - 127B");
        this.chartView.addFrameSize("128 - 255B");
        this.chartView.addFrameSize("256 - 511B");
        this.chartView.addFrameSize("512 - 1023B");
        this.chartView.addFrameSize("1024 - 1279B");
        this.chartView.addFrameSize("1280 - 1518B");
        this.chartView.addFrameSize("> 1518B");

        // The traffic-type categories depend on the same layer cases as
        // processEthRetLbresultProto. A layer value other than 1, 2 or 3 adds no traffic-type
        // categories.
        if (currentSetting.layer == 1) {
            this.chartView.addTrafficL2Type("Layer 2 Unicast");
            this.chartView.addTrafficL2Type("Layer 2 Broadcast");
            this.chartView.addTrafficL2Type("Layer 2 Multicast");
        } else if (currentSetting.layer == 2 || currentSetting.layer == 3) {
            this.chartView.addTrafficL2Type("Layer 2 Unicast");
            this.chartView.addTrafficL2Type("Layer 2 Broadcast");
            this.chartView.addTrafficL2Type("Layer 2 Multicast");

            this.chartView.addTrafficL3Type("Layer 3 Unicast");
            this.chartView.addTrafficL3Type("Layer 3 Broadcast");
            this.chartView.addTrafficL3Type("Layer 3 Multicast");
        }
    }

    /**
     * This does nothing when the chart page starts loading.
     */
    @Override
    public void onPageStarted() {

    }

    /**
     * This does nothing when the chart page finishes loading.
     */
    @Override
    public void onPageFinished() {

    }
}
