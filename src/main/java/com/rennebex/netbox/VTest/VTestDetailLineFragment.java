/*
 * Collects HTTP download and upload status messages from local broadcasts and charts the
 * throughput of one selected stream as two series, download at index 0 and upload at index 1. Each
 * message is appended to a per-stream history in httpDnResults or httpUpResults, and then the
 * whole history of the stream in currentStreamID is pushed back to the chart. Switching streams
 * redraws from the stored histories without changing them. A StartTesting broadcast, initDatas, or
 * a Netgauge download in progress for a configured server clears both histories and rebuilds the
 * empty chart series.
 */
package com.rennebex.netbox.VTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.R;
import com.rennebex.netbox.vperf.result.widget.ChartWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VTestDetailLineFragment extends BaseFragment implements ChartWebView.OnPageFinishdListener {
    public ChartWebView chartView;
    private ImageView goBackBtn;

    /**
     * The outer index is the stream id and each inner list holds that stream's messages in arrival
     * order; streams that have sent nothing yet get empty inner lists.
     */
    private List<List<NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO>> httpDnResults = new ArrayList<>();
    private List<List<NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO>> httpUpResults = new ArrayList<>();

    /**
     * The stream whose history is drawn; it is also kept within range by the list growth in both
     * status handlers.
     */
    private int currentStreamID = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vtest_detail_line;
    }

    /**
     * Handles the actions registered in initNotifications and passes any other action to the
     * inherited receiver.
     */
    private DataReceiver mDataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            NetboxMsgFormat.NetBoxMsgBuf msg;
            switch (action) {
                case "ethRetHTTPDownloadStatusProto":{
                    processEthRetHTTPDownloadStatusProto(intent);
                    break;
                }
                case "ethRetHTTPUploadStatusProto":{
                    processEthRetHTTPUploadStatusProto(intent);
                    break;
                }
                case "StartTesting":{
                    processStartTesting(intent);
                    break;
                }
                case "VTestStreamIndexChanged":{
                    processVTestStreamIndexChanged(intent);
                    break;
                }
                case "ethRetNetgaugeAutoTestStatusProto":{
                        msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                        processEthRetNetgaugeAutoTestStatusProto(msg);
                        break;
                    }
                default: {
                    super.onReceive(context, intent);
                    break;
                }
            }
        }
    };

    private void processEthRetNetgaugeAutoTestStatusProto(NetboxMsgFormat.NetBoxMsgBuf msg) {
        if (msg == null) {
            return;
        }
        NetboxMsgVTest.proto_NETGAUGE_AUTOTEST_STATUS status = msg.getNetgaugeAutoTestResult().getStatus();
        switch (status) {
            case NETGAUGE_AUTOTEST_DOWNLOAD_INPROGESS_proto: {
                // Only a server id that matches a configured Netgauge setting triggers a reset,
                // and the loop stops at the first match so the data is cleared once.
                for (VeTestSetting setting : UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups) {
                    if (Integer.parseInt(setting.netguageTestServerID) == msg.getNetgaugeAutoTestResult().getServerId()) {
                        resetDatas();
                        break;
                    }
                }
                break;
            }
        }
    }

    private void processVTestStreamIndexChanged(Intent intent) {
        // With no extra the index falls back to 0, the first stream.
        currentStreamID = intent.getIntExtra("currentStreamID", 0);

        // A series is redrawn only if its history already covers the new index; otherwise the
        // chart keeps what that series last showed.
        if (httpDnResults.size() > currentStreamID) {
            List<Double> values = new ArrayList<>();
            for (NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO info : httpDnResults.get(currentStreamID)) {
                // The current rate is multiplied by 8 and divided by one million, so 12,500,000
                // becomes 100.0.
                values.add(info.getRxLinerateCur() * 8.0 / 1000000);
            }
            chartView.addDoubleValues(values, 0);
        }
        if (httpUpResults.size() > currentStreamID) {
            List<Double> values = new ArrayList<>();
            for (NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO info : httpUpResults.get(currentStreamID)) {
                values.add(info.getTxLinerateCur() * 8.0 / 1000000);
            }
            chartView.addDoubleValues(values, 1);
        }
    }

    private void processStartTesting(Intent intent) {
        resetDatas();
    }

    private void processEthRetHTTPUploadStatusProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO data = msg.getHttpUpResult();
        NetboxMsgVTest.proto_V300_FPGA_UP_STATUS status = data.getStatus();
        switch (status) {
            case V300_FPGA_UP_STATUS_UPLOADING_proto:
            case V300_FPGA_UP_STATUS_UPLOAD_DONE_proto:
            case V300_FPGA_UP_STATUS_STOP_proto: {
                int count = httpUpResults.size();
                // Grows the list until it covers both the message's stream and the displayed
                // stream, so both get calls below stay in range; for example, size 0 with stream
                // id 2 and currentStreamID 0 adds three empty lists.
                while (count < data.getStreamId() + 1
                        || count < currentStreamID + 1) {
                    count = httpUpResults.size();
                    if (count >= data.getStreamId() + 1
                            && count >= currentStreamID + 1) {
                        break;
                    }
                    // expand size
                    httpUpResults.add(new ArrayList<>());
                }
                // input data
                httpUpResults.get(data.getStreamId()).add(data);

                // redraw graph
                List<Double> values = new ArrayList<>();
                // The displayed stream is redrawn rather than the one that just arrived, so
                // messages for other streams are stored but do not change the chart.
                for (NetboxMsgVTest.proto_V300_FPGA_HTTP_UP_INFO info : httpUpResults.get(currentStreamID)) {
                    values.add(info.getTxLinerateCur() * 8.0 / 1000000);
                }
                // Index 1 is the upload series because restoreChart adds it second.
                chartView.addDoubleValues(values, 1);
                break;
            }
        }
    }

    private void processEthRetHTTPDownloadStatusProto(Intent intent) {
        NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
        if (msg == null) {
            return;
        }
        NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO data = msg.getHttpDnResult();
        NetboxMsgVTest.proto_V300_FPGA_DN_STATUS status = data.getStatus();
        switch (status) {
            case V300_FPGA_DN_STATUS_DOWNLOADING_proto:
            case V300_FPGA_DN_STATUS_DOWNLOAD_DONE_proto:
            case V300_FPGA_DN_STATUS_STOP_proto: {
                int count = httpDnResults.size();
                // Same growth as the upload handler: afterwards the size is at least the larger of
                // stream id and currentStreamID plus one.
                while (count < data.getStreamId() + 1
                        || count < currentStreamID + 1) {
                    count = httpDnResults.size();
                    if (count >= data.getStreamId() + 1
                            && count >= currentStreamID + 1) {
                        break;
                    }
                    // expand size
                    httpDnResults.add(new ArrayList<>());
                }
                // input data
                httpDnResults.get(data.getStreamId()).add(data);

                // redraw graph
                List<Double> values = new ArrayList<>();
                for (NetboxMsgVTest.proto_V300_FPGA_HTTP_DN_INFO info : httpDnResults.get(currentStreamID)) {
                    // Receive rate scaled the same way as upload, so 12,500,000 charts as 100.0.
                    values.add(info.getRxLinerateCur() * 8.0 / 1000000);
                }
                // Index 0 is the download series, added first in restoreChart.
                chartView.addDoubleValues(values, 0);
                break;
            }
        }
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return mDataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("ethRetHTTPDownloadStatusProto");
        itFilter.addAction("ethRetHTTPUploadStatusProto");
        itFilter.addAction("StartTesting");
        itFilter.addAction("VTestStreamIndexChanged");

        itFilter.addAction("ethRetNetgaugeAutoTestStatusProto");
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        chartView = view.findViewById(R.id.chart_view);
        // English and any language other than Chinese load the English chart page; only "zh" loads
        // the pages under chs.
        if(Locale.getDefault().getLanguage().equals("en")) {
            chartView.loadUrl("file:///android_asset/en/index.html");
        } else if (Locale.getDefault().getLanguage().equals("zh")) {
            chartView.loadUrl("file:///android_asset/chs/index.html");
        }
        else {
            chartView.loadUrl("file:///android_asset/en/index.html");
        }
        goBackBtn = view.findViewById(R.id.go_back_btn);
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // Calls restoreChart through resetDatas, so chartView must already be set by initViews
        // when this runs.
        resetDatas();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        chartView.setOnPageFinishdListener(this);
        goBackBtn.setOnClickListener(this::goBack);
    }

    private void goBack(View view) {
        // The fragment does not navigate itself; it sends this action through the local broadcast
        // manager on the application context for a receiver elsewhere to handle.
        Intent intent = new Intent("VTestBackToMainScreen");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Clears both histories together with the chart so the stored data and the drawn series stay
     * in step.
     */
    private void resetDatas() {
        httpDnResults.clear();
        httpUpResults.clear();
        restoreChart();
    }

    private void restoreChart() {
        // Series are added in a fixed order so that the indices 0 and 1 used by addDoubleValues
        // mean download and upload.
        chartView.clear();
        chartView.addSeries(getString(R.string.download));
        chartView.addSeries(getString(R.string.upload));
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onPageStarted() {

    }
}
