/*
 * Drives a port-configuration screen with three tabs (port setup, IP setup, port status) for one
 * test port at a time. Each tab is a fragment that is created once and kept, and switching tabs
 * hides all fragments and shows one. The screen keeps its UI in step through local broadcasts: tab
 * switches and port navigation send "PortSettingsIndexChanged", which this activity also listens
 * for. That handler refreshes the title, the arrows and the connect button. The connect button
 * starts IP setup or disconnect on background threads, for one port or for a run of ports when the
 * shared "same for all ports" setting is on.
 */
package com.rennebex.netbox.portsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.enums.FragmentPageType;
import com.rennebex.netbox.utils.ThreadUtil;

import java.util.List;

/**
 * Reads the starting and last port from the launching intent, builds the fragments, and reacts to
 * broadcasts from itself, its fragments and other screens.
 */
public class PortSettingsActivity extends BaseActivity {
    /**
     * Intent extra keys that callers must fill with TestPortId values before starting this
     * activity.
     */
    public static final String CURRENT_PORT_INDEX_KEY = "currentPortIndex";
    public static final String MAX_PORT_INDEX_KEY = "maxPortIndex";

    TextView portSetupTv, connectAllTv;
    TextView ipSetupTv;
    TextView portStatusTv;
    TextView currentPortTitleTv;
    Button connectBtn;
    LinearLayout portSetup;
    FrameLayout portSetupContainer;
    ImageView previousIv, nextIv;

    private FragmentManager supportFragmentManager;
    /**
     * Port currently being edited. Only the arrow handlers change it after launch, and every
     * outgoing broadcast and connect action uses it.
     */
    private NetboxMsgFormat.TestPortId currentPortIndex = NetboxMsgFormat.TestPortId.eRJ45_1;
    /**
     * Last port the user may step to. The index-changed handler hides the next arrow when the
     * shown port equals it, and the connect-all loops stop at its number.
     */
    private NetboxMsgFormat.TestPortId maxPortIndex = NetboxMsgFormat.TestPortId.eRJ45_1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_port_settings;
    }

    /**
     * Dispatches the actions registered in initNotifications, and hands any other action to the
     * base receiver.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "PortSettingsIndexChanged": {
                    processPortSettingsIndexChanged(intent);
                    break;
                }
                case "SameForAllPortsStateChanged": {
                    processSameForAllPortsStateChanged(intent);
                    break;
                }
                case "ClosingPortSettings": {
                    processClosingPortSettings(intent);
                    break;
                }
                case "ShowPortIPView": {
                    processShowPortIPView(intent);
                    break;
                }
                case "PortIPStatusChanged": {
                    processPortIPStatusChanged(intent);
                    break;
                }
                default: super.onReceive(context, intent);
            }
        }
    };

    /**
     * Lets other components switch this screen to the IP setup tab. The intent content is ignored.
     */
    private void processShowPortIPView(Intent intent) {
        showPortIPView(null);
    }

    private void processClosingPortSettings(Intent intent) {
        finish();
    }

    /**
     * Shows the connect-all label only when the shared setting is on and the connect button is
     * visible. That happens on the IP and status tabs, because the setup tab hides the button.
     */
    private void processSameForAllPortsStateChanged(Intent intent) {
        if (UserSettings.getInstance().allPortIPSettings.sameForAllPorts && connectBtn.getVisibility() == View.VISIBLE) {
            connectAllTv.setVisibility(View.VISIBLE);
        } else {
            connectAllTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the header from the port carried in the broadcast, not from currentPortIndex, and
     * does not change currentPortIndex itself.
     */
    private void processPortSettingsIndexChanged(Intent intent) {
        NetboxMsgFormat.TestPortId testPortId = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra("TestPortId");
        if (testPortId == null) return;

        // The RJ45 ports get a numbered title and navigation arrows. The previous arrow hides on
        // eRJ45_1, and the next arrow hides once maxPortIndex is reached.
        if (testPortId == NetboxMsgFormat.TestPortId.eRJ45_1 || testPortId == NetboxMsgFormat.TestPortId.eRJ45_2 ||
                testPortId == NetboxMsgFormat.TestPortId.eRJ45_3 || testPortId == NetboxMsgFormat.TestPortId.eRJ45_4) {
            // The title shows the port number plus one, so a port whose number is 2 is shown as
            // port 3.
            currentPortTitleTv.setText(String.format(getString(R.string.rj45_port_), testPortId.getNumber() + 1));
            if (testPortId == NetboxMsgFormat.TestPortId.eRJ45_1) {
                previousIv.setVisibility(View.INVISIBLE);
            } else {
                previousIv.setVisibility(View.VISIBLE);
            }
            if (testPortId == maxPortIndex) {
                nextIv.setVisibility(View.INVISIBLE);
            } else {
                nextIv.setVisibility(View.VISIBLE);
            }
        } else if (testPortId == NetboxMsgFormat.TestPortId.eSFP_1G) {
            currentPortTitleTv.setText(R.string.sfp_1g_port);
            previousIv.setVisibility(View.INVISIBLE);
            nextIv.setVisibility(View.INVISIBLE);
        } else if (testPortId == NetboxMsgFormat.TestPortId.eSFP_25) {
            currentPortTitleTv.setText(R.string.sfp_2g5_port);
            previousIv.setVisibility(View.INVISIBLE);
            nextIv.setVisibility(View.INVISIBLE);
        }

        // Runs for every non-null port, including one that matched no branch above.
        updateConnectBtnStatus(testPortId);
    }

    /**
     * Maps the port's IP status to the button state. A pass state turns the button into a red,
     * enabled Disconnect. An in-progress state shows Connect but disables it so a second request
     * can't be sent. Any other status shows an enabled Connect. The connect-all label text follows
     * the same split.
     */
    private void updateConnectBtnStatus(NetboxMsgFormat.TestPortId testPortId) {
        if (PortManager.getInstance().getPortIPStatus(testPortId) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
            connectBtn.setText(R.string.disconnect);
            connectBtn.setBackgroundResource(R.mipmap.action_red);
            connectBtn.setEnabled(true);
            connectAllTv.setText(R.string.all_ports_to_network);
        } else if (PortManager.getInstance().getPortIPStatus(testPortId) == NetboxMsgIP.proto_meas_step_type.proto_em_step_inprogress) {
            connectBtn.setText(R.string.connect);
            connectBtn.setBackgroundResource(R.drawable.setup_connect_btn);
            connectBtn.setEnabled(false);
            connectAllTv.setText(R.string.Connect_All_ports_to_network);
        } else {
            connectBtn.setText(R.string.connect);
            connectBtn.setBackgroundResource(R.drawable.setup_connect_btn);
            connectBtn.setEnabled(true);
            connectAllTv.setText(R.string.Connect_All_ports_to_network);
        }
    }

    /**
     * Status changes are applied to the port being edited, whatever port the status change
     * concerns.
     */
    private void processPortIPStatusChanged(Intent intent) {
        updateConnectBtnStatus(currentPortIndex);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("PortSettingsIndexChanged");
        itFilter.addAction("SameForAllPortsStateChanged");
        itFilter.addAction("ClosingPortSettings");
        itFilter.addAction("ShowPortIPView");
        itFilter.addAction("PortIPStatusChanged");
    }

    /**
     * Callers must pass both extras, because the values read here replace the eRJ45_1 defaults.
     * The fragments must exist before showPortSetupView looks them up by tag. This also relies on
     * the views already being bound by initViews.
     */
    @Override
    public void initDatas() {
        super.initDatas();
        Intent intent = getIntent();
        maxPortIndex = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra(MAX_PORT_INDEX_KEY);
        currentPortIndex = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra(CURRENT_PORT_INDEX_KEY);
        initFragments();

        showPortSetupView(null);
    }

    @Override
    public void initViews() {
        super.initViews();

        previousIv = findViewById(R.id.left_iv);
        nextIv = findViewById(R.id.right_iv);

        currentPortTitleTv = findViewById(R.id.current_port_title);
        portSetupTv = findViewById(R.id.port_setup_tv);
        ipSetupTv = findViewById(R.id.ip_setup_tv);
        portStatusTv = findViewById(R.id.port_status_tv);
        portSetup = findViewById(R.id.port_setup);
        connectBtn = findViewById(R.id.port_connect_btn);
        portSetupContainer = findViewById(R.id.port_setup_container);
        connectAllTv = findViewById(R.id.connect_all_tv);
    }

    /**
     * Each tab label switches its fragment, and the arrows move between ports.
     */
    @Override
    public void initListeners() {
        super.initListeners();
        portSetupTv.setOnClickListener(this::showPortSetupView);
        ipSetupTv.setOnClickListener(this::showPortIPView);
        portStatusTv.setOnClickListener(this::showPortStatusView);
        connectBtn.setOnClickListener(this::connectPort);
        previousIv.setOnClickListener(this::previousPortSettings);
        nextIv.setOnClickListener(this::nextPortSettings);
    }

    /**
     * Network calls run on new threads. Button, tab and broadcast updates happen on the caller's
     * thread or are posted back to the view. A pass status means "disconnect", and anything else
     * means "set up".
     */
    private void connectPort(View view) {
        if (UserSettings.getInstance().allPortIPSettings.sameForAllPorts) {
            // With the shared setting on, a port outside the RJ45 group is still handled alone,
            // exactly as in the per-port branch below.
            if (currentPortIndex != NetboxMsgFormat.TestPortId.eRJ45_1 && currentPortIndex != NetboxMsgFormat.TestPortId.eRJ45_2 &&
                    currentPortIndex != NetboxMsgFormat.TestPortId.eRJ45_3 && currentPortIndex != NetboxMsgFormat.TestPortId.eRJ45_4) {
                if (PortManager.getInstance().getPortIPStatus(currentPortIndex) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    new Thread(() -> {
                        CommunicationManager.getInstance().send_ethPortIPDisconnect(currentPortIndex);
                    }).start();
                    connectBtn.setEnabled(true);
                } else {
                    new Thread(() -> {
                        CommunicationManager.getInstance().send_ethPortIPSetup(currentPortIndex);
                    }).start();
                    // Switches to the status tab so the user sees progress. The button stays
                    // disabled until a later status broadcast re-enables it through
                    // updateConnectBtnStatus.
                    showPortStatusView(portStatusTv);
                    connectBtn.setEnabled(false);
                    Intent intent = new Intent("PortConnectBtnClicked");
                    intent.putExtra("TestPortId", currentPortIndex);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                }
                return;
            }

            // For RJ45 ports under the shared setting, the pass status of the current port alone
            // decides whether the whole run is disconnected or set up.
            if (PortManager.getInstance().getPortIPStatus(currentPortIndex) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                new Thread(() -> {
                    // Walks port numbers from 0 to maxPortIndex inclusive. For example, a
                    // maxPortIndex numbered 3 covers forNumber(0) through forNumber(3), which is
                    // four ports. A 10 ms pause separates each disconnect.
                    for (int i = 0; i <= maxPortIndex.getNumber(); i++) {
                        NetboxMsgFormat.TestPortId testPortId = NetboxMsgFormat.TestPortId.forNumber(i);
                        CommunicationManager.getInstance().send_ethPortIPDisconnect(testPortId);
                        ThreadUtil.sleep(10);
                        // UI changes must happen on the main thread, so the enable is posted once
                        // per port.
                        view.post(() -> {
                            connectBtn.setEnabled(true);
                        });
                    }
                }).start();
            } else {
                new Thread(() -> {
                    // Set-up requests go out back to back without a pause. After each send, a UI
                    // step is posted that shows the status tab and broadcasts the click for that
                    // specific port.
                    for (int i = 0; i <= maxPortIndex.getNumber(); i++) {
                        NetboxMsgFormat.TestPortId testPortId = NetboxMsgFormat.TestPortId.forNumber(i);
                        CommunicationManager.getInstance().send_ethPortIPSetup(testPortId);
                        view.post(() -> {
                            showPortStatusView(portStatusTv);
                            connectBtn.setEnabled(false);
                            Intent intent = new Intent("PortConnectBtnClicked");
                            intent.putExtra("TestPortId", testPortId);
                            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                        });
                    }
                }).start();
            }
        } else {
            // Per-port mode acts only on the port being edited.
            if (PortManager.getInstance().getPortIPStatus(currentPortIndex) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                new Thread(() -> {
                    CommunicationManager.getInstance().send_ethPortIPDisconnect(currentPortIndex);
                }).start();
                connectBtn.setEnabled(true);
            } else {
                new Thread(() -> {
                    CommunicationManager.getInstance().send_ethPortIPSetup(currentPortIndex);
                }).start();
                showPortStatusView(portStatusTv);
                connectBtn.setEnabled(false);
                Intent intent = new Intent("PortConnectBtnClicked");
                intent.putExtra("TestPortId", currentPortIndex);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        }

    }

    /**
     * Steps back one port number and announces it. The header refresh then comes from the
     * activity's own receiver. The fragment shown is not rebuilt, so listeners of the broadcast
     * must follow the new port.
     */
    private void previousPortSettings(View view) {
        if (currentPortIndex.getNumber() > 0) {
            currentPortIndex = NetboxMsgFormat.TestPortId.forNumber(currentPortIndex.getNumber() - 1);
            Intent intent = new Intent("PortSettingsIndexChanged");
            intent.putExtra("TestPortId", currentPortIndex);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    private void nextPortSettings(View view) {
        // The cap is a fixed number 3, independent of maxPortIndex. Going from number 2 gives 3,
        // and then the step stops. The next arrow is separately hidden at maxPortIndex by the
        // index-changed handler.
        if (currentPortIndex.getNumber() < 3) {
            currentPortIndex = NetboxMsgFormat.TestPortId.forNumber(currentPortIndex.getNumber() + 1);
            Intent intent = new Intent("PortSettingsIndexChanged");
            intent.putExtra("TestPortId", currentPortIndex);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    /**
     * RJ45 ports use the Ethernet setup fragment, and every other port uses the SFP one.
     * Connecting is not offered on this tab, so both connect controls are hidden.
     */
    private void showPortSetupView(View view) {
        if (currentPortIndex == NetboxMsgFormat.TestPortId.eRJ45_1 || currentPortIndex == NetboxMsgFormat.TestPortId.eRJ45_2 ||
                currentPortIndex == NetboxMsgFormat.TestPortId.eRJ45_3 || currentPortIndex == NetboxMsgFormat.TestPortId.eRJ45_4) {
            showFragment(FragmentPageType.ETHPortSetup);
        } else {
            showFragment(FragmentPageType.SFPPortSetup);
        }
        connectBtn.setVisibility(View.INVISIBLE);
        connectAllTv.setVisibility(View.INVISIBLE);


        // Re-announces the current port so the header and button state refresh after the tab
        // change.
        Intent intent = new Intent("PortSettingsIndexChanged");
        intent.putExtra("TestPortId", currentPortIndex);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void showPortIPView(View view) {
        showFragment(FragmentPageType.IpSetup);
        connectBtn.setVisibility(View.VISIBLE);
        // Makes the connect button visible; the connect-all label also shows only when the shared
        // setting is on.
        if (UserSettings.getInstance().allPortIPSettings.sameForAllPorts) {
            connectAllTv.setVisibility(View.VISIBLE);
        } else {
            connectAllTv.setVisibility(View.INVISIBLE);
        }

        Intent intent = new Intent("PortSettingsIndexChanged");
        intent.putExtra("TestPortId", currentPortIndex);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void showPortStatusView(View view) {
        showFragment(FragmentPageType.PortStatus);
        connectBtn.setVisibility(View.VISIBLE);
        if (UserSettings.getInstance().allPortIPSettings.sameForAllPorts) {
            connectAllTv.setVisibility(View.VISIBLE);
        } else {
            connectAllTv.setVisibility(View.INVISIBLE);
        }

        Intent intent = new Intent("PortSettingsIndexChanged");
        intent.putExtra("TestPortId", currentPortIndex);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Fragments are found by the tag set in initFragments, the enum's toString. If the tag is
     * missing, nothing changes, including the tab colours. Every fragment the manager holds is
     * hidden before the chosen one is shown. commitNow applies the change before the method
     * returns.
     */
    private void showFragment(FragmentPageType fragmentPageType) {
        Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentPageType.toString());
        if (fragment == null) return;

        List<Fragment> fragments = supportFragmentManager.getFragments();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        for (Fragment fg : fragments) {
            fragmentTransaction.hide(fg);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitNow();

        updateSelectedColor(fragmentPageType);
    }

    /**
     * Resets all three tab labels to white and then colours the active one orange. Both setup
     * fragment types map to the single port setup tab.
     */
    private void updateSelectedColor(FragmentPageType fragmentPageType) {
        int normalColor = getResources().getColor(R.color.white);
        int selectedColor = getResources().getColor(R.color.orange);

        portSetupTv.setTextColor(normalColor);
        ipSetupTv.setTextColor(normalColor);
        portStatusTv.setTextColor(normalColor);

        switch (fragmentPageType) {
            case ETHPortSetup:
            case SFPPortSetup:
                portSetupTv.setTextColor(selectedColor);
                break;
            case IpSetup:
                ipSetupTv.setTextColor(selectedColor);
                break;
            case PortStatus:
                portStatusTv.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Creates all four fragments once, for the starting port, and adds them to the same container.
     * They stay attached afterwards and are only hidden or shown, so showFragment depends on these
     * tags. commitNow makes them findable as soon as this returns.
     */
    private void initFragments() {
        supportFragmentManager = getSupportFragmentManager();

        PortSetupStatusFragment portSetupStatusFragment = PortSetupStatusFragment.newInstance(currentPortIndex);
        PortSetupIpFragment portSetupIpFragment = PortSetupIpFragment.newInstance(currentPortIndex);
        ETHPortSetupFragment ethPortSetupFragment = ETHPortSetupFragment.newInstance(currentPortIndex);
        SFPPortSetupFragment sfpPortSetupFragment = SFPPortSetupFragment.newInstance(currentPortIndex);

        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(R.id.port_setup_container, portSetupStatusFragment, FragmentPageType.PortStatus.toString()).
                add(R.id.port_setup_container, portSetupIpFragment, FragmentPageType.IpSetup.toString()).
                add(R.id.port_setup_container, sfpPortSetupFragment, FragmentPageType.SFPPortSetup.toString()).
                add(R.id.port_setup_container, ethPortSetupFragment, FragmentPageType.ETHPortSetup.toString()).
                commitNow();
    }
}
