/*
 * Shows the live link and IP-acquisition status of one test port, refreshing on resume and
 * whenever a port-status, IP-status or port-selection broadcast arrives. The port is chosen by a
 * TestPortId whose number indexes the per-port arrays in UserSettings and PortManager. It comes
 * first from the fragment arguments written by newInstance and can later be replaced by a
 * broadcast extra. Each refresh runs updatePortSetup for link state and speed, then updatePortIp,
 * which picks the IPv4, IPv6 or PPPoE result by the port's configured mode and shows it in one of
 * two panels. The close icon only sends a local broadcast.
 */
package com.rennebex.netbox.portsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.PortIPSettings;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.R;

public class PortSetupStatusFragment extends BaseFragment {

    /**
     * Shown only when the current mode's overall step is pass; otherwise it is made INVISIBLE,
     * which keeps its layout space.
     */
    private TextView backHintTv;
    private TextView linkStatusTv;
    private TextView linkSpeedTv;
    /**
     * Panel for the IPv4 and IPv6 results; it is shown for modes 0 and 1 and swapped with
     * pppoeView for mode 2.
     */
    private LinearLayout ipv4View;
    private TextView dhcpServerTv;
    private TextView dhcpLeaseTimeTv;
    private TextView localIpTv;
    /**
     * Caption of the mask row: the subnet-mask string in IPv4 mode, the profix string in IPv6
     * mode, where the row holds the prefix length instead.
     */
    private TextView subnetMaskNameTv;
    private TextView subnetMaskTv;
    private TextView gatewayTv;
    private TextView dns1Tv;
    private TextView dns2Tv;
    private TextView dhcpTv;
    private TextView ipStatusTv;
    private TextView gatewayStatusTv;
    private TextView dns1StatusTv;
    private TextView dns2StatusTv;
    private ImageView closePageIv;
    private LinearLayout pppoeView;
    private TextView pppoeConnectionLabel;
    private TextView pppoeDiscoverLabel;
    private TextView pppoeLinkControlLabel;
    private TextView pppoeCHAPAuthorizationLabel;
    private TextView pppoePAPAuthorizationLabel;
    private TextView pppoeIPControlLabel;
    private TextView pppoeLocalIPLabel;
    private TextView pppoeRemoteIPLabel;
    private TextView pppoeDNSIPLabel;
    private TextView pppoeDNS2IPLabel;


    /**
     * Selected port; its getNumber() is used as an array index on every refresh, so it must stay
     * non-null. The eRJ45_1 default is replaced in initDatas.
     */
    private NetboxMsgFormat.TestPortId portIndex = NetboxMsgFormat.TestPortId.eRJ45_1;

    private void processPortSettingsIndexChanged(Intent intent){
        // Reads the extra key TestPortId, not the argument key currentPortIndex; the broadcast
        // must carry this extra, because updateDatas dereferences the new value at once.
        portIndex = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra("TestPortId");
        updateDatas();
    }

    private void processPortIPStatusChanged(Intent intent){
        updateDatas();
    }

    private void processPortStatusChanged(Intent intent){
        updateDatas();
    }

    /**
     * Stores idx under currentPortIndex, the key initDatas reads; a fragment created any other way
     * has no arguments, and getArguments() returns null.
     */
    public static PortSetupStatusFragment newInstance(NetboxMsgFormat.TestPortId idx) {
        PortSetupStatusFragment fragment = new PortSetupStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentPortIndex", idx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // Overwrites the default port with the one passed to newInstance.
        portIndex = (NetboxMsgFormat.TestPortId)getArguments().getSerializable("currentPortIndex");
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        // Hands the base class the receiver that handles the three actions added to itFilter in
        // initNotifications.
        return dataReceiver;
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped before the switch, which would throw on a null
            // string.
            if(action == null){
                return;
            }
            switch (action){
                case "PortSettingsIndexChanged":
                    processPortSettingsIndexChanged(intent);
                    break;
                case "PortStatusChanged":
                    processPortStatusChanged(intent);
                    break;
                case "PortIPStatusChanged":
                    processPortIPStatusChanged(intent);
                    break;
                default:
                    // Actions not handled here go to the base DataReceiver.
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    @Override
    protected void initNotifications() {
        // Adds to the inherited itFilter; these names must match the case labels in dataReceiver
        // exactly.
        itFilter.addAction("PortSettingsIndexChanged");
        itFilter.addAction("PortStatusChanged");
        itFilter.addAction("PortIPStatusChanged");
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // Binds every view the refresh methods touch; these fields must be set before onResume or
        // any broadcast triggers updateDatas.
        backHintTv = (TextView) rootView.findViewById(R.id.back_hint_tv);
        linkStatusTv = (TextView) rootView.findViewById(R.id.link_status_tv);
        linkSpeedTv = (TextView) rootView.findViewById(R.id.link_speed_tv);
        ipv4View = (LinearLayout) rootView.findViewById(R.id.ipv4View);
        dhcpServerTv = (TextView) rootView.findViewById(R.id.dhcp_server_tv);
        dhcpLeaseTimeTv = (TextView) rootView.findViewById(R.id.dhcp_lease_time_tv);
        localIpTv = (TextView) rootView.findViewById(R.id.local_ip_tv);
        subnetMaskNameTv = (TextView) rootView.findViewById(R.id.subnetMaskNameTv);
        subnetMaskTv = (TextView) rootView.findViewById(R.id.subnet_mask_tv);
        gatewayTv = (TextView) rootView.findViewById(R.id.gateway_tv);
        dns1Tv = (TextView) rootView.findViewById(R.id.dns1_tv);
        dns2Tv = (TextView) rootView.findViewById(R.id.dns2_tv);
        dhcpTv = (TextView) rootView.findViewById(R.id.dhcp_tv);
        ipStatusTv = (TextView) rootView.findViewById(R.id.ip_status_tv);
        gatewayStatusTv = (TextView) rootView.findViewById(R.id.gateway_status_tv);
        dns1StatusTv = (TextView) rootView.findViewById(R.id.dns1_status_tv);
        dns2StatusTv = (TextView) rootView.findViewById(R.id.dns2_status_tv);
        closePageIv = (ImageView) rootView.findViewById(R.id.page_close_iv);

        pppoeView = (LinearLayout) rootView.findViewById(R.id.pppoeView);
        pppoeConnectionLabel = (TextView) rootView.findViewById(R.id.pppoeConnectionLabel);
        pppoeDiscoverLabel= (TextView) rootView.findViewById(R.id.pppoeDiscoverLabel);
        pppoeLinkControlLabel= (TextView) rootView.findViewById(R.id.pppoeLinkControlLabel);
        pppoeCHAPAuthorizationLabel= (TextView) rootView.findViewById(R.id.pppoeCHAPAuthorizationLabel);
        pppoePAPAuthorizationLabel= (TextView) rootView.findViewById(R.id.pppoePAPAuthorizationLabel);
        pppoeIPControlLabel= (TextView) rootView.findViewById(R.id.pppoeIPControlLabel);
        pppoeLocalIPLabel= (TextView) rootView.findViewById(R.id.pppoeLocalIPLabel);
        pppoeRemoteIPLabel= (TextView) rootView.findViewById(R.id.pppoeRemoteIPLabel);
        pppoeDNSIPLabel= (TextView) rootView.findViewById(R.id.pppoeDNSIPLabel);
        pppoeDNS2IPLabel= (TextView) rootView.findViewById(R.id.pppoeDNS2IPLabel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the screen reflects current PortManager data when it
        // returns to the foreground, independent of broadcasts.
        updateDatas();
    }

    /**
     * Both refreshes read the same portIndex, so a port change updates the link and IP rows
     * together.
     */
    private void updateDatas() {
        updatePortSetup();
        updatePortIp();
    }

    private void updatePortIp() {

        // The mode comes from the user's saved IP settings for this port, while the displayed
        // results come from PortManager. Going by the arrays each branch reads, 0 is IPv4, 1 IPv6
        // and 2 PPPoE. Any other mode leaves every IP view and the back hint as they were.
        PortIPSettings portIPSetting = UserSettings.getInstance().allPortIPSettings.portIPSettings[portIndex.getNumber()];
        int mode = portIPSetting.currentSetting.mode;

        if(mode == 0){
            ipv4View.setVisibility(View.VISIBLE);
            pppoeView.setVisibility(View.GONE);
            NetboxMsgIP.proto_stIPC_IPV4_result ip = PortManager.getInstance().portIPV4IPs[portIndex.getNumber()];
            dhcpServerTv.setText(ip.getDhcpServ());
            // String.valueOf is needed because TextView.setText(int) treats the number as a string
            // resource id; a lease time of 3600 shows as the text 3600.
            dhcpLeaseTimeTv.setText(String.valueOf(ip.getDhcpLeasetime()));
            localIpTv.setText(ip.getIpAddr());

            subnetMaskNameTv.setText(getString(R.string.subnet_mask));
            subnetMaskTv.setText(ip.getIpMask());
            gatewayTv.setText(ip.getGwAddr());
            dns1Tv.setText(ip.getDns1Addr());
            dns2Tv.setText(ip.getDns2Addr());

            dhcpTv.setText(getStatusText(ip.getDhcpStep()));
            ipStatusTv.setText(getStatusText(ip.getIpStep()));
            gatewayStatusTv.setText(getStatusText(ip.getGwStep()));
            dns1StatusTv.setText(getStatusText(ip.getDnsStep()));

            // The hint appears only on an overall pass; INVISIBLE rather than GONE keeps the
            // layout from shifting.
            if(ip.getOverallStep() == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass){
                backHintTv.setVisibility(View.VISIBLE);
            }else{
                backHintTv.setVisibility(View.INVISIBLE);
            }
        }else if(mode == 1){
            ipv4View.setVisibility(View.VISIBLE);
            pppoeView.setVisibility(View.GONE);

            NetboxMsgIP.proto_stIPC_IPV6_result ip = PortManager.getInstance().portIPV6IPs[portIndex.getNumber()];

            dhcpServerTv.setText(ip.getDhcpServ());
            dhcpLeaseTimeTv.setText(String.valueOf(ip.getDhcpLeasetime()));
            localIpTv.setText(ip.getIpAddr());
            gatewayTv.setText(ip.getGwAddr());
            dns1Tv.setText(ip.getDns1Addr());
            dns2Tv.setText(ip.getDns2Addr());


            dhcpTv.setText(getStatusText(ip.getDhcpStep()));
            ipStatusTv.setText(getStatusText(ip.getIpStep()));
            // In IPv6 the mask row is reused: the caption becomes the profix string and the value
            // the prefix length, so a prefix length of 64 shows as 64. The IPv4 branch restores
            // the subnet-mask caption when the mode switches back.
            subnetMaskNameTv.setText(R.string.profix);
            subnetMaskTv.setText(String.valueOf(ip.getIpPreflen()));
            gatewayStatusTv.setText(getStatusText(ip.getGwStep()));
            dns1StatusTv.setText(getStatusText(ip.getDnsStep()));

            if(ip.getOverallStep() == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass){
                backHintTv.setVisibility(View.VISIBLE);
            }else{
                backHintTv.setVisibility(View.INVISIBLE);
            }

        }else if(mode == 2){
            // PPPoE swaps panels; the hidden IPv4/IPv6 fields keep whatever they last showed.
            ipv4View.setVisibility(View.GONE);
            pppoeView.setVisibility(View.VISIBLE);
            NetboxMsgIP.proto_stIPC_PPPoE_result ip = PortManager.getInstance().portPPPoEs[portIndex.getNumber()];
            // The connection row shows the overall step, and the same value controls the back hint
            // below.
            pppoeConnectionLabel.setText(getStatusText(ip.getOverallStep()));

            pppoeDiscoverLabel.setText(getStatusText(ip.getDiscoverStep()));
            pppoeLinkControlLabel.setText(getStatusText(ip.getLcpStep()));
            pppoeCHAPAuthorizationLabel.setText(getStatusText(ip.getChapStep()));
            pppoePAPAuthorizationLabel.setText(getStatusText(ip.getPapStep()));
            pppoeIPControlLabel.setText(getStatusText(ip.getNcpStep()));

            pppoeLocalIPLabel.setText(ip.getIpAddr());
            pppoeRemoteIPLabel.setText(ip.getRtAddr());
            pppoeDNSIPLabel.setText(ip.getDns1Addr());
            pppoeDNS2IPLabel.setText(ip.getDns2Addr());

            if(ip.getOverallStep() == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass){
                backHintTv.setVisibility(View.VISIBLE);
            }else{
                backHintTv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps a step to localized text; any value without a case returns the empty string. A null
     * argument throws, as switching on a null enum does.
     */
    private String getStatusText(NetboxMsgIP.proto_meas_step_type statusType){
        String status = "";
        switch (statusType){
            case proto_em_step_unknown: status = getString(R.string.unknown);break;
            case proto_em_step_invalidparam: status = getString(R.string.invalid_param);break;
            case proto_em_step_notavailable: status = getString(R.string.not_available);break;
            case proto_em_step_init: status = getString(R.string.init);break;
            case proto_em_step_inprogress: status = getString(R.string.in_progress);break;
            case proto_em_step_fail: status = getString(R.string.fail);break;
            case proto_em_step_pass: status = getString(R.string.pass);break;
            case proto_em_step_abort: status = getString(R.string.abort);break;
            default:break;
        }
        return status;
    }

    private void updatePortSetup() {
        NetboxMsgPort.proto_stEthPortStatus portStatus = PortManager.getInstance().portStatus[portIndex.getNumber()];
        // The link counts as up only when getLOS() and getFrame() are both true; if either is
        // false, the view shows link down and clears the speed.
        if (portStatus.getLOS() && portStatus.getFrame()) {
            linkStatusTv.setText(R.string.link_up);
            // A speed with no case below leaves linkSpeedTv holding its previous text.
            switch (portStatus.getSpeed()) {
                case proto_eETH_LINERATE_10M:
                    // Only the Half duplex value gives a half label; any other duplex value is
                    // shown as full, and the same rule holds for every speed.
                    if(portStatus.getDuplex() == NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half){
                        linkSpeedTv.setText(R.string.half_10M);
                    }else{
                        linkSpeedTv.setText(R.string.full_10M);
                    }
                    break;
                case proto_eETH_LINERATE_100M:
                    if(portStatus.getDuplex() == NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half){
                        linkSpeedTv.setText(R.string.half_100M);
                    }else{
                        linkSpeedTv.setText(R.string.full_100M);
                    }
                    break;
                case proto_eETH_LINERATE_1000M:
                    if(portStatus.getDuplex() == NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half){
                        linkSpeedTv.setText(R.string.half_1000M);
                    }else{
                        linkSpeedTv.setText(R.string.full_1000M);
                    }
                    break;
                case proto_eETH_LINERATE_2500M:
                    if(portStatus.getDuplex() == NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half){
                        linkSpeedTv.setText(R.string.half_2500M);
                    }else{
                        linkSpeedTv.setText(R.string.full_2500M);
                    }
                    break;
                case proto_eETH_LINERATE_10GE:
                    if(portStatus.getDuplex() == NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half){
                        // 10GE uses literal text rather than string resources, so these two labels
                        // are not localized.
                        linkSpeedTv.setText("Half 10Ge");
                    }else{
                        linkSpeedTv.setText("Full 10Ge");
                    }
                    break;
            }

        } else {
            linkStatusTv.setText(R.string.link_down);
            linkSpeedTv.setText("");
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The method reference fits OnClickListener because pageClose takes the clicked View.
        closePageIv.setOnClickListener(this::pageClose);
    }

    private void pageClose(View view){
        // Does not close the page itself; it posts ClosingPortSettings, and closing is left to
        // whatever receives that action.
        Intent it = new Intent("ClosingPortSettings");
        // Uses the application instance as context, so the call does not depend on this fragment
        // being attached.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.getSharedInstance());
        lbm.sendBroadcast(it);
    }

    @Override
    protected int getLayoutResId() {
        // This layout must contain every id looked up in initViews, since the refresh methods use
        // those fields without null checks.
        return R.layout.fragment_port_setup_status;
    }
}
