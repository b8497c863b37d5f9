/*
 * Drives the port-selection screen for a device, where the user picks one to four RJ45 ports or an
 * SFP 1G or 2.5G port. Selections that switch the device go through changePortType, which shows a
 * loading overlay, starts a countdown and sends the change request for the current server mode.
 * The device's ethRetHTTPChangeFpgaProto reply starts a worker that sends port and IP setup and
 * polls PortManager for the IP result. Status broadcasts feed refreshPortStatus, which paints LEDs
 * and rebroadcasts readiness as green, orange or red for the start button and tile colours.
 * currentPortType, persisted in UserSettings, ties these paths together.
 */
package com.rennebex.netbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.PortStatus;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.portsetup.PortSettingsActivity;
import com.rennebex.netbox.utils.ThreadUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionActivity extends BaseActivity {
    private Button startBtn;
    private Button disconnectBtn;
    /**
     * Per-port LED images. The *_signal view shows the port's getLOS() flag and the *_frame view
     * shows its getFrame() flag. refreshPortStatus sets each one to green, orange or red.
     */
    private ImageView eth_1g_frame;
    private ImageView eth_1g_signal;
    /**
     * Clickable tile for each port choice. Its listener checks OEM options and the server mode,
     * calls changePortType when the device has to switch, and broadcasts PortTypeSelectionChanged.
     */
    private ConstraintLayout eth_1g_layout;
    /**
     * Summary labels for the selected port family and speed. The show*PortLed methods fill them
     * and resotrePortLedState resets them to "-".
     */
    private TextView port_type_textView;
    private TextView test_speed_textView;

    private ImageView eth_2g_frame;
    private ImageView eth_2g_signal;
    private ConstraintLayout eth_2g_layout;
    private ImageView eth_3g_frame;
    private ImageView eth_3g_signal;
    private ConstraintLayout eth_3g_layout;
    private ImageView eth_4g_frame;
    private ImageView eth_4g_signal;
    private ConstraintLayout eth_4g_layout;

    private ImageView sfp_1g_frame;
    private ImageView sfp_1g_signal;
    private ConstraintLayout sfp_1g_layout;
    private ImageView sfp_2g5_frame;
    private ImageView sfP_2g5_signal;
    private ConstraintLayout sfp_2g5_layout;

    /**
     * LED panels, one per port. PortTypeSelectionChanged hides all of them, then shows the panel
     * of each port in use, so eRJ45_3 shows panels 1 to 3.
     */
    private LinearLayout pannel_eth_1g_Layout;
    private LinearLayout pannel_eth_2g_Layout;
    private LinearLayout pannel_eth_3g_Layout;
    private LinearLayout pannel_eth_4g_Layout;

    private LinearLayout pannel_sfp_1g_Layout;
    private LinearLayout pannel_sfp_2g5_Layout;
    private TextView port_type_sub_TextView;


    /**
     * Tile title, icon and subtitle views. restorePortSelectionState puts them in the white
     * unselected look, and showPortType recolours the selected one to match its readiness.
     */
    private TextView eth_1g_TextView;
    private TextView eth_2g_TextView;
    private TextView eth_3g_TextView;
    private TextView eth_4g_TextView;
    private TextView sfp_1g_TextView;
    private TextView sfp_2g5_TextView;

    private ImageView eth_1g_ImageView;
    private ImageView eth_2g_ImageView;
    private ImageView eth_3g_ImageView;
    private ImageView eth_4g_ImageView;
    private ImageView sfp_1g_ImageView;
    private ImageView sfp_2g5_ImageView;

    private TextView eth_1g_sub_TextView;
    private TextView eth_2g_sub_TextView;
    private TextView eth_3g_sub_TextView;
    private TextView eth_4g_sub_TextView;
    private TextView sfp_1g_sub_TextView;
    private TextView sfp_2g5_sub_TextView;

    /**
     * The *_parent_Layout views switch between the Ethernet and SFP groups. eth_Layout and
     * sfp_Layout are the group backgrounds that showPortType colours.
     */
    private LinearLayout eth_parent_Layout;
    private LinearLayout eth_Layout;
    private LinearLayout sfp_parent_Layout;
    private LinearLayout sfp_Layout;

    /**
     * Notice that refreshPortStatus shows when the selection's combined link flag is false. Its
     * text depends on whether the refreshed port is SFP or RJ45.
     */
    private LinearLayout error_notice_layout;
    private TextView error_TextView;

    /**
     * Overlay shown while a port change is pending. It is hidden by the timeout, by a failed
     * change reply, or by the success worker once port setup has been sent.
     */
    private LinearLayout load_Layout;

    /**
     * Selected port. It is read from UserSettings when the activity is constructed and written
     * back each time PortTypeSelectionChanged arrives. refreshPortStatus and the settings
     * launchers read this field; the IP step of the worker reads the persisted copy instead.
     */
    private NetboxMsgFormat.TestPortId currentPortType = UserSettings.getInstance().allVeTestSettings.currentPortType;
    /**
     * Laser toggle, visible only while eSFP_1G is selected. A check change sends a laser on or off
     * command through laserChanged.
     */
    private SwitchCompat laser_switch;

    /**
     * Holds the last getLOS() flag written by refreshPortStatus for each port: slots 0 to 3 for
     * eRJ45_1 to eRJ45_4, slot 4 for eSFP_1G and slot 5 for eSFP_25. A slot keeps its old value
     * until that port is refreshed again.
     */
    private boolean [] portConfigStatus = {false, false, false, false, false, false};
    /**
     * Readiness last applied to the start button. It starts as green, so a first green
     * PortReadyStatusChanged skips the start-button branch and only recolours the tile.
     */
    private PortStatus currentPortStatus = PortStatus.green;

    /**
     * Per-port settings buttons. Each one is made visible only for ports inside the current
     * selection, and each opens PortSettingsActivity.
     */
    private ImageButton eth_1g_sub_button;
    private ImageButton eth_2g_sub_button;
    private ImageButton eth_3g_sub_button;
    private ImageButton eth_4g_sub_button;
    private ImageButton sfp_1g_sub_button;
    private ImageButton sfp_2g5_sub_button;

    /**
     * Countdown timer for a pending port change. changePortType creates it; it is cancelled by a
     * change reply, by its own timeout tick or by onDestroy. The UI thread, the timer thread and
     * the worker thread all read it.
     */
    private Timer fpgaDownloadTimer;
    private TimerTask timerTask;
    /**
     * Ticks left before a port change times out. changePortType resets it to 120 before
     * scheduling, and each 1 s tick decrements it.
     */
    private double loadingTimeCnt = 35;

    /**
     * Keeps the battery polling thread looping. The field is volatile so that the clear done in
     * onDestroy or on SocketDisconnected is seen by that thread.
     */
    private volatile boolean loadBatteryInfo = true;

    /**
     * Starts work for the persisted port. It calls changePortType so the device switches to that
     * port, then broadcasts PortTypeSelectionChanged so the receiver lays out the screen for it.
     * Finally it starts the battery poller and a one-shot time sync.
     */
    @Override
    public void initDatas() {
        super.initDatas();

        // The overlay and countdown started here stay up until the change reply, the timeout or a
        // failure reply closes them.
        changePortType(currentPortType);

        // LocalBroadcastManager delivers this later on the main thread, so the receiver lays out
        // the screen only after initDatas returns.
        Intent intent = new Intent("PortTypeSelectionChanged");
        intent.putExtra("portType", currentPortType);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requests battery info once per second, the first after 1 s, until a
                // SocketDisconnected broadcast or onDestroy clears loadBatteryInfo.
                while(loadBatteryInfo) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only ends the current sleep. The loop still sends and keeps
                        // going while loadBatteryInfo holds.
                        e.printStackTrace();
                    }
                    CommunicationManager.getInstance().send_eCmdCommon_batteryInfo_proto();
                }
            }
        }).start();
        

        // Runs on its own thread so that initDatas does not wait for the send.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the device's local time in the pattern yyyy-MM-dd HH:mm:ss, formatted with
                // ASCII digits.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String trainingsdate = simpleDateFormat.format(new Date());
                CommunicationManager.getInstance().send_eCmdCommonSyncTime_proto(trainingsdate);
            }
        }).start();
    }

    /**
     * Binds every view field to activity_connection. It must run before initListeners and before
     * any receiver callback, because both of those dereference these fields.
     */
    @Override
    public void initViews() {
        super.initViews();

        disconnectBtn = findViewById(R.id.disconnect_Button);
        startBtn = findViewById(R.id.start_Button);
        port_type_textView = findViewById(R.id.port_type_textView);
        test_speed_textView = findViewById(R.id.test_speed_textView);

        pannel_eth_1g_Layout = findViewById(R.id.pannel_eth_1g_Layout);
        pannel_eth_2g_Layout = findViewById(R.id.pannel_eth_2g_Layout);
        pannel_eth_3g_Layout = findViewById(R.id.pannel_eth_3g_Layout);
        pannel_eth_4g_Layout = findViewById(R.id.pannel_eth_4g_Layout);
        pannel_sfp_1g_Layout = findViewById(R.id.pannel_sfp_1g_Layout);
        pannel_sfp_2g5_Layout = findViewById(R.id.pannel_sfp_2g5_Layout);
        port_type_sub_TextView = findViewById(R.id.port_type_sub_TextView);

        eth_1g_signal = findViewById(R.id.eth_1g_signal);
        eth_2g_signal = findViewById(R.id.eth_2g_signal);
        eth_3g_signal = findViewById(R.id.eth_3g_signal);
        eth_4g_signal = findViewById(R.id.eth_4g_signal);
        sfp_1g_signal = findViewById(R.id.sfp_1g_signal);
        sfP_2g5_signal = findViewById(R.id.sfp_2g5_signal);

        eth_1g_frame = findViewById(R.id.eth_1g_frame);
        eth_2g_frame = findViewById(R.id.eth_2g_frame);
        eth_3g_frame = findViewById(R.id.eth_3g_frame);
        eth_4g_frame = findViewById(R.id.eth_4g_frame);
        sfp_1g_frame = findViewById(R.id.sfp_1g_frame);
        sfp_2g5_frame = findViewById(R.id.sfp_2g5_frame);

        eth_1g_layout = findViewById(R.id.eth_1g_layout);
        eth_2g_layout = findViewById(R.id.eth_2g_layout);
        eth_3g_layout = findViewById(R.id.eth_3g_layout);
        eth_4g_layout = findViewById(R.id.eth_4g_layout);
        sfp_1g_layout = findViewById(R.id.sfp_1g_layout);
        sfp_2g5_layout = findViewById(R.id.sfp_2g5_layout);

        eth_1g_TextView = findViewById(R.id.eth_1g_TextView);
        eth_2g_TextView = findViewById(R.id.eth_2g_TextView);
        eth_3g_TextView = findViewById(R.id.eth_3g_TextView);
        eth_4g_TextView = findViewById(R.id.eth_4g_TextView);
        sfp_1g_TextView = findViewById(R.id.sfp_1g_TextView);
        sfp_2g5_TextView = findViewById(R.id.sfp_2g5_TextView);

        eth_1g_ImageView = findViewById(R.id.eth_1g_ImageView);
        eth_2g_ImageView = findViewById(R.id.eth_2g_ImageView);
        eth_3g_ImageView = findViewById(R.id.eth_3g_ImageView);
        eth_4g_ImageView = findViewById(R.id.eth_4g_ImageView);
        sfp_1g_ImageView = findViewById(R.id.sfp_1g_ImageView);
        sfp_2g5_ImageView = findViewById(R.id.sfp_2g5_ImageView);

        eth_1g_sub_TextView = findViewById(R.id.eth_1g_sub_TextView);
        eth_2g_sub_TextView = findViewById(R.id.eth_2g_sub_TextView);
        eth_3g_sub_TextView = findViewById(R.id.eth_3g_sub_TextView);
        eth_4g_sub_TextView = findViewById(R.id.eth_4g_sub_TextView);
        sfp_1g_sub_TextView = findViewById(R.id.sfp_1g_sub_TextView);
        sfp_2g5_sub_TextView = findViewById(R.id.sfp_2g5_sub_TextView);

        eth_parent_Layout = findViewById(R.id.eth_parent_Layout);
        eth_Layout = findViewById(R.id.eth_Layout);
        sfp_parent_Layout = findViewById(R.id.sfp_parent_Layout);
        sfp_Layout = findViewById(R.id.sfp_Layout);
        laser_switch = findViewById(R.id.laser_Switch);

        eth_1g_sub_button = findViewById(R.id.eth_1g_sub_button);
        eth_2g_sub_button = findViewById(R.id.eth_2g_sub_button);
        eth_3g_sub_button = findViewById(R.id.eth_3g_sub_button);
        eth_4g_sub_button = findViewById(R.id.eth_4g_sub_button);
        sfp_1g_sub_button = findViewById(R.id.sfp_1g_sub_button);
        sfp_2g5_sub_button = findViewById(R.id.sfp_2g5_sub_button);

        error_notice_layout = findViewById(R.id.error_notice_layout);
        error_TextView = findViewById(R.id.error_TextView);

        load_Layout = findViewById(R.id.load_Layout);
    }

    /**
     * Wires the port tiles, the disconnect button, the laser switch and the settings buttons. Each
     * tile listener has the same shape. It refuses with a warning dialog when an OEM option is 0
     * or the server mode does not allow that port. It calls changePortType only when the device
     * has to switch, then broadcasts PortTypeSelectionChanged.
     */
    @Override
    public void initListeners() {
        super.initListeners();

        // These method references pass the clicked View on, and showEthPortSettings uses it to
        // tell which port was tapped.
        startBtn.setOnClickListener(this::showVTestSetting);
        eth_1g_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming from an SFP selection, the device must change over. Coming from another
                // RJ45 count, no change request is sent, because syncPortDatas already set up all
                // four RJ45 ports together.
                if(currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G || currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    changePortType(NetboxMsgFormat.TestPortId.eRJ45_1);
                }
                
                // Broadcast even when no change was requested, so the receiver lays out the LEDs,
                // sub buttons and readiness for one port.
                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eRJ45_1);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        eth_2g_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An option value of 0 blocks ports 2 to 4 with the option-disabled warning before
                // any server-mode check runs.
                if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 0) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.option_disable)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                // Server modes 2 and 3 each refuse multi-port RJ45 with their own message. Modes 0
                // and 1 pass through on this tile.
                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 2) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.vperf_only_supports_eth_1g_sfp_1g_2g5_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.loopback_only_supports_eth1g_sfp1g_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if(currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G || currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    changePortType(NetboxMsgFormat.TestPortId.eRJ45_2);
                }

                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eRJ45_2);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        eth_3g_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 0) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.option_disable)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 2) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.vperf_only_supports_eth_1g_sfp_1g_2g5_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.loopback_only_supports_eth1g_sfp1g_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if(currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G || currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    changePortType(NetboxMsgFormat.TestPortId.eRJ45_3);
                }
                
                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eRJ45_3);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        eth_4g_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 0) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.option_disable)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                // Four RJ45 ports are also refused in server mode 1, a check that the 2- and
                // 3-port tiles do not make. Of modes 0 to 3, only mode 0 gets through here.
                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 1) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string._4_ports_for_ookla_netgauge_mode_is_not_supported_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 2) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.vperf_only_supports_eth_1g_sfp_1g_2g5_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.loopback_only_supports_eth1g_sfp1g_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if(currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G || currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    changePortType(NetboxMsgFormat.TestPortId.eRJ45_4);
                }
                
                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eRJ45_4);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        sfp_1g_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the RJ45 tiles, a change is requested whenever the port differs,
                // including a switch from eSFP_25. This tile makes no option or mode check.
                if(currentPortType != NetboxMsgFormat.TestPortId.eSFP_1G) {
                    changePortType(NetboxMsgFormat.TestPortId.eSFP_1G);
                }
                
                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eSFP_1G);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        sfp_2g5_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses its own OEM option, separate from the four-port RJ45 option.
                if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption25GBaseTTesting() == 0) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.option_disable)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                // Only loopback mode 3 is refused here. In mode 2, changePortType sends the
                // generic change with true for SFP ports.
                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3) {
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this, R.style.BDAlertDialog)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.loopback_only_supports_eth1g_sfp1g_now)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                    return;
                }

                if(currentPortType != NetboxMsgFormat.TestPortId.eSFP_25) {
                    changePortType(NetboxMsgFormat.TestPortId.eSFP_25);
                }
                
                Intent intent = new Intent("PortTypeSelectionChanged");
                intent.putExtra("portType", NetboxMsgFormat.TestPortId.eSFP_25);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        });

        // Disconnects, then broadcasts SocketDisconnected before finishing. This activity's own
        // receiver also gets that broadcast and stops the battery poller.
        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationManager.getInstance().disconnect();
                Intent intent = new Intent("SocketDisconnected");
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                finish();
            }
        });

        // Fires for user taps and for any setChecked that changes the state. syncPortDatas also
        // calls laserChanged itself, so a restore that flips the switch runs laserChanged twice.
        laser_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                laserChanged();
            }
        });

        eth_1g_sub_button.setOnClickListener(this::showEthPortSettings);
        eth_2g_sub_button.setOnClickListener(this::showEthPortSettings);
        eth_3g_sub_button.setOnClickListener(this::showEthPortSettings);
        eth_4g_sub_button.setOnClickListener(this::showEthPortSettings);
        sfp_1g_sub_button.setOnClickListener(this::showSFPPortSettings);
        sfp_2g5_sub_button.setOnClickListener(this::showSFPPortSettings);
    }

    /**
     * Sends laser on or off for currentPortType according to the switch state. It then broadcasts
     * LaserStateChanged carrying the same boolean under laserON.
     */
    private void laserChanged() {
        if(laser_switch.isChecked()) {
            CommunicationManager.getInstance().send_ethPortLaserOnProto(currentPortType);
            Intent intent = new Intent("LaserStateChanged");
            intent.putExtra("laserON", true);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        } else {
            CommunicationManager.getInstance().send_ethPortLaserOffProto(currentPortType);
            Intent intent = new Intent("LaserStateChanged");
            intent.putExtra("laserON", false);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    private void showVTestSetting(View v) {
        go(TestParametersActivity.class);
    }

    /**
     * Passes currentPortType as maxPortIndex. currentPortIndex is set to currentPortType when it
     * is eSFP_1G or eSFP_25; for any other selection it is null.
     */
    private void showSFPPortSettings(View v){
        Intent intent = new Intent(this, PortSettingsActivity.class);

        intent.putExtra("maxPortIndex", this.currentPortType);
        intent.putExtra("currentPortIndex", this.currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G ? NetboxMsgFormat.TestPortId.eSFP_1G : this.currentPortType == NetboxMsgFormat.TestPortId.eSFP_25 ? NetboxMsgFormat.TestPortId.eSFP_25 : null);
        startActivity(intent);
    }

    /**
     * maxPortIndex carries the selected count, and currentPortIndex carries the tapped port, found
     * by comparing v with the four RJ45 buttons; any other view gives null. Example: tapping
     * eth_2g_sub_button while eRJ45_4 is selected sends maxPortIndex eRJ45_4 and currentPortIndex
     * eRJ45_2.
     */
    private void showEthPortSettings(View v) {
        Intent intent = new Intent(this, PortSettingsActivity.class);

        intent.putExtra("maxPortIndex", this.currentPortType);
        intent.putExtra("currentPortIndex",
                v.equals(eth_1g_sub_button) ?
                        NetboxMsgFormat.TestPortId.eRJ45_1 :
                        (v.equals(eth_2g_sub_button) ?
                            NetboxMsgFormat.TestPortId.eRJ45_2 :
                            (v.equals(eth_3g_sub_button) ?
                                NetboxMsgFormat.TestPortId.eRJ45_3:
                                (v.equals(eth_4g_sub_button) ?
                                        NetboxMsgFormat.TestPortId.eRJ45_4 : null))));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clearing loadBatteryInfo lets the poller exit after its current sleep and at most one more
     * send. The countdown is cancelled through a local copy because the timer thread may null the
     * field at any moment.
     */
    @Override
    protected void onDestroy() {
        loadBatteryInfo = false;
        Timer timer = fpgaDownloadTimer;
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns dataReceiver as this activity's receiver. The actions it sees are the ones added in
     * initNotifications.
     */
    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * Handles each action this screen registers. Anything not matched goes to the base
     * DataReceiver, and so does SocketDisconnected after its own step.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("PortTypeSelectionChanged")) {
                // Resets the tiles and LEDs before currentPortType is replaced. The field must be
                // updated before refreshPortStatus runs, because that method reads it for the
                // combined result.
                restorePortSelectionState();
                resotrePortLedState();
                // The extra must be a TestPortId. The field and the persisted setting are updated
                // together, so the worker thread, which reads UserSettings, sees the same port.
                currentPortType = (NetboxMsgFormat.TestPortId)intent.getSerializableExtra("portType");
                UserSettings.getInstance().allVeTestSettings.currentPortType = currentPortType;
                UserSettings.getInstance().save();

                // Each RJ45 case enables sub buttons and LED panels for ports 1 up to the
                // selection and refreshes each of them in order. The summary labels therefore end
                // on the highest port's speed. Example: eRJ45_3 shows three panels and leaves
                // test_speed_textView at up_to_3ge.
                switch (currentPortType) {
                    case eRJ45_1:
                        eth_1g_sub_button.setVisibility(View.VISIBLE);
                        showEth1GPortLed();
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_1);
                        break;
                    case eRJ45_2:
                        eth_1g_sub_button.setVisibility(View.VISIBLE);
                        eth_2g_sub_button.setVisibility(View.VISIBLE);
                        showEth1GPortLed();
                        showEth2GPortLed();
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_1);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_2);
                        break;
                    case eRJ45_3:
                        eth_1g_sub_button.setVisibility(View.VISIBLE);
                        eth_2g_sub_button.setVisibility(View.VISIBLE);
                        eth_3g_sub_button.setVisibility(View.VISIBLE);
                        showEth1GPortLed();
                        showEth2GPortLed();
                        showEth3GPortLed();
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_1);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_2);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_3);
                        break;
                    case eRJ45_4:
                        eth_1g_sub_button.setVisibility(View.VISIBLE);
                        eth_2g_sub_button.setVisibility(View.VISIBLE);
                        eth_3g_sub_button.setVisibility(View.VISIBLE);
                        eth_4g_sub_button.setVisibility(View.VISIBLE);
                        showEth1GPortLed();
                        showEth2GPortLed();
                        showEth3GPortLed();
                        showEth4GPortLed();
                        // Each refreshPortStatus call broadcasts its own PortReadyStatusChanged.
                        // Earlier calls may combine slots left from previous refreshes; the last
                        // call in a case reflects every selected port freshly read.
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_1);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_2);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_3);
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eRJ45_4);
                        break;
                    case eSFP_1G:
                        sfp_1g_sub_button.setVisibility(View.VISIBLE);
                        showsfp1GPortLed();
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eSFP_1G);
                        break;
                    case eSFP_25:
                        sfp_2g5_sub_button.setVisibility(View.VISIBLE);
                        showsfp2G5PortLed();
                        refreshPortStatus(NetboxMsgFormat.TestPortId.eSFP_25);
                        break;
                    default:
                        break;
                }

                // One group becomes visible for any of the six handled ports. Any other value
                // leaves both groups as they were.
                if (currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1 || currentPortType == NetboxMsgFormat.TestPortId.eRJ45_2 || currentPortType == NetboxMsgFormat.TestPortId.eRJ45_3 ||currentPortType == NetboxMsgFormat.TestPortId.eRJ45_4) {
                    eth_parent_Layout.setVisibility(View.VISIBLE);
                    sfp_parent_Layout.setVisibility(View.GONE);
                } else if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G || currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
                    eth_parent_Layout.setVisibility(View.GONE);
                    sfp_parent_Layout.setVisibility(View.VISIBLE);
                }

                // The laser switch is shown for eSFP_1G only, not for eSFP_25.
                if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G) {
                    laser_switch.setVisibility(View.VISIBLE);
                } else {
                    laser_switch.setVisibility(View.GONE);
                }

            } else if(intent.getAction().equals("PortReadyStatusChanged")) {
                // Sent by refreshPortStatus in this same activity.
                PortStatus status = (PortStatus)intent.getSerializableExtra("portStatus");

                // The start button changes only when the status changes. Green restores its
                // background and shows it; orange and red hide it.
                if(currentPortStatus != status) {
                    currentPortStatus = status;

                    switch (currentPortStatus) {
                        case green:
                            startBtn.setBackground(getDrawable(R.mipmap.action_green));
                            startBtn.setVisibility(View.VISIBLE);
                            break;
                        case orange:
                            startBtn.setVisibility(View.GONE);
                            break;
                        case red:
                            startBtn.setVisibility(View.GONE);
                            break;
                    }
                }
                // The tile colour is refreshed on every broadcast, changed or not, and only for
                // the current selection.
                showPortType(currentPortType, currentPortStatus);
            } else if (intent.getAction().equals("PortStatusChanged")) {
                // The message's port id, not currentPortType, chooses which LEDs refresh. The
                // combined result still uses the current selection.
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf)intent.getSerializableExtra("msg");

                NetboxMsgFormat.TestPortId portId = msg.getPortId();

                refreshPortStatus(portId);
            } else if (intent.getAction().equals("PortIPStatusChanged")) {
                // IP progress is handled the same way, because refreshPortStatus folds the IP step
                // into both the LED colour and readiness.
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf)intent.getSerializableExtra("msg");

                NetboxMsgFormat.TestPortId portId = msg.getPortId();

                refreshPortStatus(portId);
            } else if(intent.getAction().equals("ethRetHTTPChangeFpgaProto")){
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");

                if (msg.getHexParamter() == 0) {
                    // The timer is cancelled but not nulled, so a later changePortType or
                    // onDestroy cancels it again, which Timer allows.
                    if (fpgaDownloadTimer != null) {
                        fpgaDownloadTimer.cancel();
                    }
                    load_Layout.setVisibility(View.GONE);
                    FixedAlertDialog.showDialog(
                            new AlertDialog.Builder(ConnectionActivity.this,R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                                    .setMessage(R.string.changing_port_failed)
                                    .setPositiveButton(R.string.ok, null)
                                    .create()
                            , ConnectionActivity.this);
                } else {

                    // Read on the UI thread before the worker runs syncPortDatas, which may reset
                    // the switch from PortManager.laserON. The later eSFP_1G check therefore sees
                    // the switch as it was when the reply arrived.
                    boolean isLaserChecked = laser_switch.isChecked();

                    // progressHUD, loadingShow and loadinghide come from the base class. This
                    // overlay is separate from load_Layout and stays up until the worker finishes
                    // or reports a failure.
                    progressHUD.setLabel(getString(R.string.port_ip_connecting));
                    

                    loadingShow();

                    // The worker works in order: it stops the countdown, sends port setup and
                    // hides load_Layout. It then waits 10 s, sends IP setup and waits for each
                    // port's result.
                    Runnable parseRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cancels through a local read, so a null written by the timer thread
                            // cannot land between the check and the call.
                            Timer timer = fpgaDownloadTimer;
                            if (timer != null) {
                                timer.cancel();
                            }

                            // Uses the field currentPortType, while the IP step below reads the
                            // persisted UserSettings value. The PortTypeSelectionChanged handler
                            // sets both together.
                            syncPortDatas(currentPortType);

                            // Cancel UI
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // load_Layout is hidden once port setup is sent. The
                                    // progressHUD overlay from loadingShow stays up through the IP
                                    // step.
                                    load_Layout.setVisibility(View.GONE);
                                }
                            });

                            // Fixed 10 s pause between port setup and IP setup. It runs on the
                            // worker thread, so the UI keeps responding.
                            ThreadUtil.sleep(10000);

                            // Send port ip setup
                            NetboxMsgFormat.TestPortId portID = UserSettings.getInstance().allVeTestSettings.currentPortType;

                            // RJ45 selections set up IP on every port from number 0 through the
                            // selection's number, in order. Each port must pass before the next is
                            // sent.
                            if (portID == NetboxMsgFormat.TestPortId.eRJ45_1 ||
                                    portID == NetboxMsgFormat.TestPortId.eRJ45_2 ||
                                    portID == NetboxMsgFormat.TestPortId.eRJ45_3 ||
                                    portID == NetboxMsgFormat.TestPortId.eRJ45_4) {

                                // Example: with eRJ45_2 selected, the loop covers forNumber(0) and
                                // forNumber(1), the same slots that refreshPortStatus combines for
                                // that selection.
                                for(int i = 0; i <= portID.getNumber(); i++) {

                                    boolean ret = false;
                                    // Retries every 200 ms until send_ethPortIPSetup returns true,
                                    // with no retry limit.
                                    do {
                                        ret = CommunicationManager.getInstance().send_ethPortIPSetup(NetboxMsgFormat.TestPortId.forNumber(i));

                                        if(!ret) {
                                            ThreadUtil.sleep(200);
                                        }
                                    } while (!ret);

                                    // When the base paused flag is set, this port's polling is
                                    // skipped and the overlay hidden. The loop then goes on to
                                    // send the next port's setup.
                                    if(paused) {
                                        loadinghide();
                                    } else {
                                        // Polls PortManager every 200 ms. A pass moves on to the
                                        // next port, and a fail shows ip_connect_failed and ends
                                        // the worker. Any other status keeps polling.
                                        do {
                                            if (PortManager.getInstance().getPortIPStatus(NetboxMsgFormat.TestPortId.forNumber(i)) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                                                break;
                                            } else if(PortManager
                                                    .getInstance()
                                                    .getPortIPStatus(NetboxMsgFormat.TestPortId.forNumber(i)) == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
                                                runOnUiThread(() ->{
                                                    loadinghide();

                                                    FixedAlertDialog.showDialog(
                                                            new AlertDialog.Builder(ConnectionActivity.this,R.style.BDAlertDialog)
                                                            .setTitle(R.string.error)
                                                                    .setMessage(R.string.ip_connect_failed)
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .create()
                                                            , ConnectionActivity.this);
                                                });
                                                // Returning here skips the remaining ports and the
                                                // final hide, which the UI runnable above has
                                                // already done.
                                                return;
                                            }

                                            ThreadUtil.sleep(200);
                                        } while(true);
                                    }
                                }
                            } else if (portID == NetboxMsgFormat.TestPortId.eSFP_1G && !isLaserChecked) {
                                // With eSFP_1G and the laser off, no IP setup is sent at all, and
                                // the worker reports ip_connect_failed right away.
                                runOnUiThread(() ->{
                                    loadinghide();

                                    FixedAlertDialog.showDialog(
                                            new AlertDialog.Builder(ConnectionActivity.this,R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                                    .setMessage(R.string.ip_connect_failed)
                                                    .setPositiveButton(R.string.ok, null)
                                                    .create()
                                            , ConnectionActivity.this);
                                });
                                return;
                            } else {
                                // eSFP_1G with the laser on, eSFP_25 and any other port all take
                                // this single-port path. It uses the same retry and poll steps as
                                // the RJ45 loop.
                                boolean ret = false;
                                do {
                                    ret = CommunicationManager.getInstance().send_ethPortIPSetup(portID);

                                    if(!ret) {
                                        ThreadUtil.sleep(200);
                                    }
                                } while (!ret);

                                if(paused) {
                                    loadinghide();
                                } else {
                                    do {
                                        if (PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                                            break;
                                        } else if(PortManager
                                                .getInstance()
                                                .getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_fail) {
                                            runOnUiThread(() ->{
                                                loadinghide();

                                                FixedAlertDialog.showDialog(
                                                        new AlertDialog.Builder(ConnectionActivity.this,R.style.BDAlertDialog)
                                                        .setTitle(R.string.error)
                                                                .setMessage(R.string.ip_connect_failed)
                                                                .setPositiveButton(R.string.ok, null)
                                                                .create()
                                                        , ConnectionActivity.this);
                                            });
                                            return;
                                        }

                                        ThreadUtil.sleep(200);
                                    } while(true);
                                }
                            }

                            // Cancel UI
                            runOnUiThread(() -> loadinghide());
                        }
                    };

                    // Runs off the UI thread because the worker sleeps and polls for seconds at a
                    // time.
                    Thread parseThread = new Thread(parseRunnable);
                    parseThread.start();
                }
            } else if(intent.getAction().equals("SocketDisconnected")) {
                // Stops the battery poller before the base handling runs.
                loadBatteryInfo = false;
                // The base receiver then sends the user back to WelcomeActivity.
                super.onReceive(context, intent);
            } else {
                super.onReceive(context, intent);
            }
        }
    };

    /**
     * Layout id handed to the base class. It must contain every id bound in initViews.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.activity_connection;
    }

    /**
     * Registers the six actions that dataReceiver handles. PortReadyStatusChanged,
     * PortTypeSelectionChanged and SocketDisconnected are among those this activity also sends
     * itself.
     */
    @Override
    protected void initNotifications() {
        itFilter.addAction("PortReadyStatusChanged");
        itFilter.addAction("PortTypeSelectionChanged");
        itFilter.addAction("PortStatusChanged");
        itFilter.addAction("SocketDisconnected");
        itFilter.addAction("ethRetHTTPChangeFpgaProto");
        itFilter.addAction("PortIPStatusChanged");
    }

    /**
     * Clears the summary labels to "-" and hides all six LED panels, so the show*PortLed calls
     * that follow decide what is visible.
     */
    private void resotrePortLedState() {
        port_type_textView.setText("-");
        test_speed_textView.setText("-");
        port_type_sub_TextView.setText("-");
        
        pannel_eth_1g_Layout.setVisibility(View.GONE);
        pannel_eth_2g_Layout.setVisibility(View.GONE);
        pannel_eth_3g_Layout.setVisibility(View.GONE);
        pannel_eth_4g_Layout.setVisibility(View.GONE);
        pannel_sfp_1g_Layout.setVisibility(View.GONE);
        pannel_sfp_2g5_Layout.setVisibility(View.GONE);
    }

    /**
     * Returns every tile to the unselected look: white icon and title, black subtitle, hidden sub
     * buttons and black group backgrounds. It runs before each new selection, so only the new
     * port's tiles end up coloured.
     */
    private void restorePortSelectionState() {
        eth_1g_ImageView.setImageResource(R.mipmap.speed_item_white);
        eth_2g_ImageView.setImageResource(R.mipmap.speed_item_white);
        eth_3g_ImageView.setImageResource(R.mipmap.speed_item_white);
        eth_4g_ImageView.setImageResource(R.mipmap.speed_item_white);
        sfp_1g_ImageView.setImageResource(R.mipmap.speed_item_white);
        sfp_2g5_ImageView.setImageResource(R.mipmap.speed_item_white);

        eth_1g_TextView.setTextColor(getColor(R.color.white));
        eth_2g_TextView.setTextColor(getColor(R.color.white));
        eth_3g_TextView.setTextColor(getColor(R.color.white));
        eth_4g_TextView.setTextColor(getColor(R.color.white));
        sfp_1g_TextView.setTextColor(getColor(R.color.white));
        sfp_2g5_TextView.setTextColor(getColor(R.color.white));

        eth_1g_sub_TextView.setTextColor(getColor(R.color.black));
        eth_2g_sub_TextView.setTextColor(getColor(R.color.black));
        eth_3g_sub_TextView.setTextColor(getColor(R.color.black));
        eth_4g_sub_TextView.setTextColor(getColor(R.color.black));
        sfp_1g_sub_TextView.setTextColor(getColor(R.color.black));
        sfp_2g5_sub_TextView.setTextColor(getColor(R.color.black));

        eth_1g_sub_button.setVisibility(View.GONE);
        eth_2g_sub_button.setVisibility(View.GONE);
        eth_3g_sub_button.setVisibility(View.GONE);
        eth_4g_sub_button.setVisibility(View.GONE);
        sfp_1g_sub_button.setVisibility(View.GONE);
        sfp_2g5_sub_button.setVisibility(View.GONE);

        eth_Layout.setBackgroundColor(getColor(R.color.black));
        sfp_Layout.setBackgroundColor(getColor(R.color.black));

        // The error notice is hidden here and shown again only if refreshPortStatus finds a link
        // failure.
        error_notice_layout.setVisibility(View.GONE);
    }

    /**
     * Each show*PortLed sets the three summary labels and reveals one LED panel. When several run
     * in a row, the last call's labels win.
     */
    private void showEth1GPortLed() {
        port_type_textView.setText("RJ45");
        test_speed_textView.setText(R.string.up_to_1ge);
        port_type_sub_TextView.setText("Eth");
        
        pannel_eth_1g_Layout.setVisibility(View.VISIBLE);
    }

    private void showEth2GPortLed() {
        port_type_textView.setText("RJ45");
        test_speed_textView.setText(R.string.up_to_2ge);
        port_type_sub_TextView.setText("Eth");
        
        pannel_eth_2g_Layout.setVisibility(View.VISIBLE);
    }

    private void showEth3GPortLed() {
        port_type_textView.setText("RJ45");
        test_speed_textView.setText(R.string.up_to_3ge);
        port_type_sub_TextView.setText("Eth");
        
        pannel_eth_3g_Layout.setVisibility(View.VISIBLE);
    }

    private void showEth4GPortLed() {
        port_type_textView.setText("RJ45");
        test_speed_textView.setText(R.string.up_to_4ge);
        port_type_sub_TextView.setText("Eth");
        

        pannel_eth_4g_Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Both SFP entries label the port SFP+ and differ only in speed text and panel.
     */
    private void showsfp1GPortLed() {
        port_type_textView.setText("SFP+");
        test_speed_textView.setText(R.string.up_to_1ge);
        port_type_sub_TextView.setText("SFP+");
        
        pannel_sfp_1g_Layout.setVisibility(View.VISIBLE);
    }

    private void showsfp2G5PortLed() {
        port_type_textView.setText("SFP+");
        test_speed_textView.setText(R.string.up_to_2ge5);
        port_type_sub_TextView.setText("SFP+");
        
        pannel_sfp_2g5_Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Used whenever a failing refresh is for an RJ45 port.
     */
    private void showEthErrorText() {
        error_TextView.setText(R.string.please_check_that_the_rj45_cables_are_connected_to_the_correct_port);
        error_notice_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Used for eSFP_1G and eSFP_25 alike.
     */
    private void showSFP1GErrorText() {
        error_TextView.setText(R.string.please_check_that_the_sfp_matches_the_rate_selected);
        error_notice_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Repaints one port's LEDs from PortManager, stores its link flag and recombines the whole
     * selection. It broadcasts the result as PortReadyStatusChanged, which loops back to
     * dataReceiver to update the start button and the tile colour.
     */
    private void refreshPortStatus(NetboxMsgFormat.TestPortId portID) {
        // PortManager.portStatus is indexed by the port's number, so portID must have a slot
        // there.
        NetboxMsgPort.proto_stEthPortStatus portStatus = PortManager.getInstance().portStatus[portID.getNumber()];

        // Both flags start true, so a currentPortType outside the six handled values yields green.
        boolean portStatusPass = true;
        boolean portIPStatus = true;

        switch (portID) {
            case eRJ45_1:
                // Every port uses this colour rule. With IP passed, a true flag lights green and a
                // false one red. Without an IP pass, true lights orange and false red. Example:
                // getLOS true, getFrame false and IP pending give an orange signal LED and a red
                // frame LED.
                if(PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        eth_1g_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_1g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_1g_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_1g_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        eth_1g_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_1g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_1g_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_1g_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                // Only getLOS(), not getFrame(), counts toward readiness.
                portConfigStatus[0] = portStatus.getLOS();
                break;
            case eRJ45_2:
                if(PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        eth_2g_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_2g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_2g_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_2g_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        eth_2g_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_2g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_2g_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_2g_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                
                portConfigStatus[1] = portStatus.getLOS();
                break;
            case eRJ45_3:
                if(PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        eth_3g_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_3g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_3g_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_3g_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        eth_3g_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_3g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_3g_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_3g_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                
                portConfigStatus[2] = portStatus.getLOS();
                break;
            case eRJ45_4:
                if(PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        eth_4g_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_4g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_4g_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        eth_4g_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        eth_4g_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_4g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        eth_4g_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        eth_4g_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                portConfigStatus[3] = portStatus.getLOS();
                break;
            case eSFP_1G:
                if(PortManager.getInstance().getPortIPStatus(portID) == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        sfp_1g_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        sfp_1g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        sfp_1g_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        sfp_1g_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        sfp_1g_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        sfp_1g_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        sfp_1g_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        sfp_1g_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                portConfigStatus[4] = portStatus.getLOS();
                break;
            case eSFP_25:
                if(PortManager
                        .getInstance()
                        .getPortIPStatus(portID)
                        == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    if (portStatus.getLOS()) {
                        sfP_2g5_signal.setImageResource(R.mipmap.led_green);
                    } else {
                        sfP_2g5_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        sfp_2g5_frame.setImageResource(R.mipmap.led_green);
                    } else {
                        sfp_2g5_frame.setImageResource(R.mipmap.led_red);
                    }
                } else {
                    if (portStatus.getLOS()) {
                        sfP_2g5_signal.setImageResource(R.mipmap.led_orange);
                    } else {
                        sfP_2g5_signal.setImageResource(R.mipmap.led_red);
                    }

                    if (portStatus.getFrame()) {
                        sfp_2g5_frame.setImageResource(R.mipmap.led_orange);
                    } else {
                        sfp_2g5_frame.setImageResource(R.mipmap.led_red);
                    }
                }
                
                // Slot 5 belongs to eSFP_25, the last of the six slots.
                portConfigStatus[5] = portStatus.getLOS();
                break;
        }
        // RJ45 readiness needs every slot from 0 through the selection's number to be true, and
        // each of those ports' IP status to be pass.
        if(currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1 || currentPortType == NetboxMsgFormat.TestPortId.eRJ45_2 || currentPortType == NetboxMsgFormat.TestPortId.eRJ45_3 ||currentPortType == NetboxMsgFormat.TestPortId.eRJ45_4) {
            portStatusPass = true;
            portIPStatus = true;
            // Example: eRJ45_2 with slots 0 and 1 true, port 0 IP passed and port 1 IP pending
            // gives portStatusPass true and portIPStatus false, so orange is broadcast.
            for(int i = 0; i <= currentPortType.getNumber(); i++) {
                // Once a flag turns false it stays false for the rest of the loop, though the loop
                // itself does not stop early.
                if(portStatusPass && portConfigStatus[i]) {
                    portStatusPass = true;
                } else {
                    portStatusPass = false;
                }

                if(portIPStatus && PortManager
                        .getInstance()
                        .getPortIPStatus(NetboxMsgFormat.TestPortId.forNumber(i))
                        == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                    portIPStatus = true;
                } else {
                    portIPStatus = false;
                }
            }
        } else if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G) {
            // SFP readiness uses only that port's own slot and IP status.
            portStatusPass = portConfigStatus[4];
            if(PortManager.getInstance().getPortIPStatus(NetboxMsgFormat.TestPortId.eSFP_1G)
                    == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                portIPStatus = true;
            } else {
                portIPStatus = false;
            }
        } else if (currentPortType == NetboxMsgFormat.TestPortId.eSFP_25) {
            portStatusPass = portConfigStatus[5];
            if(PortManager.getInstance().getPortIPStatus(NetboxMsgFormat.TestPortId.eSFP_25)
                    == NetboxMsgIP.proto_meas_step_type.proto_em_step_pass) {
                portIPStatus = true;
            } else {
                portIPStatus = false;
            }
        }

        // Link failure outranks IP. The result is red whenever the link flag is false, whatever
        // the IP status; otherwise it is green with an IP pass and orange without one.
        if (portStatusPass) { // Port StatusPass

            error_notice_layout.setVisibility(View.GONE);

            if(portIPStatus) { // Port IP Success
                Intent intent = new Intent("PortReadyStatusChanged");
                intent.putExtra("portStatus", PortStatus.green);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            } else { // Port IP Failed
                Intent intent = new Intent("PortReadyStatusChanged");
                intent.putExtra("portStatus", PortStatus.orange);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
            }
        } else { // Port StatusFailed
            error_notice_layout.setVisibility(View.VISIBLE);

            // The error text follows the refreshed port, not the selection.
            if(portID == NetboxMsgFormat.TestPortId.eSFP_1G || portID == NetboxMsgFormat.TestPortId.eSFP_25) {
                showSFP1GErrorText();
            } else {
                showEthErrorText();
            }

            Intent intent = new Intent("PortReadyStatusChanged");
            intent.putExtra("portStatus", PortStatus.red);
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Colours only the tile for portID and its group background; other tiles keep the white look
     * from restorePortSelectionState. For RJ45 selections only the highest port's tile is
     * coloured, so eRJ45_3 colours eth_3g.
     */
    private void showPortType(NetboxMsgFormat.TestPortId portID, PortStatus portStatus) {
        switch (portID) {
            case eRJ45_1:
                switch (portStatus) {
                    case green:
                        eth_1g_ImageView.setImageResource(R.mipmap.speed_item_green);
                        eth_1g_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        eth_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        // The shared eth_Layout background takes the colour of whichever RJ45 tile
                        // is coloured.
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        eth_1g_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        eth_1g_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        eth_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        eth_1g_ImageView.setImageResource(R.mipmap.speed_item_red);
                        eth_1g_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        eth_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
            case eRJ45_2:
                switch (portStatus) {
                    case green:
                        eth_2g_ImageView.setImageResource(R.mipmap.speed_item_green);
                        eth_2g_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        eth_2g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        eth_2g_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        eth_2g_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        eth_2g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        eth_2g_ImageView.setImageResource(R.mipmap.speed_item_red);
                        eth_2g_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        eth_2g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
            case eRJ45_3:
                switch (portStatus) {
                    case green:
                        eth_3g_ImageView.setImageResource(R.mipmap.speed_item_green);
                        eth_3g_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        eth_3g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        eth_3g_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        eth_3g_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        eth_3g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        eth_3g_ImageView.setImageResource(R.mipmap.speed_item_red);
                        eth_3g_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        eth_3g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
            case eRJ45_4:
                switch (portStatus) {
                    case green:
                        eth_4g_ImageView.setImageResource(R.mipmap.speed_item_green);
                        eth_4g_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        eth_4g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        eth_4g_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        eth_4g_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        eth_4g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        eth_4g_ImageView.setImageResource(R.mipmap.speed_item_red);
                        eth_4g_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        eth_4g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        eth_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
            case eSFP_1G:
                switch (portStatus) {
                    case green:
                        sfp_1g_ImageView.setImageResource(R.mipmap.speed_item_green);
                        sfp_1g_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        sfp_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        sfp_1g_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        sfp_1g_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        sfp_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        sfp_1g_ImageView.setImageResource(R.mipmap.speed_item_red);
                        sfp_1g_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        sfp_1g_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
            case eSFP_25:
                switch (portStatus) {
                    case green:
                        sfp_2g5_ImageView.setImageResource(R.mipmap.speed_item_green);
                        sfp_2g5_TextView.setTextColor(getResources().getColor(R.color.green,null));
                        sfp_2g5_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.green,null));
                        break;
                    case orange:
                        sfp_2g5_ImageView.setImageResource(R.mipmap.speed_item_orange);
                        sfp_2g5_TextView.setTextColor(getResources().getColor(R.color.orange,null));
                        sfp_2g5_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.orange,null));
                        break;
                    case red:
                        sfp_2g5_ImageView.setImageResource(R.mipmap.speed_item_red);
                        sfp_2g5_TextView.setTextColor(getResources().getColor(R.color.red,null));
                        sfp_2g5_sub_TextView.setTextColor(getResources().getColor(R.color.white,null));
                        
                        sfp_Layout.setBackgroundColor(getResources().getColor(R.color.red,null));
                        break;
                }
                break;
        }
    }

    /**
     * Sends port setup for the family of the given port: all four RJ45 ports for any RJ45
     * selection, or just the one SFP port. It runs on the success worker thread.
     */
    private void syncPortDatas(NetboxMsgFormat.TestPortId portID) {
        if(portID == NetboxMsgFormat.TestPortId.eRJ45_1 || portID == NetboxMsgFormat.TestPortId.eRJ45_2 || portID == NetboxMsgFormat.TestPortId.eRJ45_3 || portID == NetboxMsgFormat.TestPortId.eRJ45_4) {
            // Set up Eth 1, 2, 3, 4
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eRJ45_1);
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eRJ45_2);
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eRJ45_3);
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eRJ45_4);
        } else if (portID == NetboxMsgFormat.TestPortId.eSFP_1G) {
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eSFP_1G);

            // The switch is touched on the UI thread. Restoring it from PortManager.laserON and
            // calling laserChanged resends the matching laser command for eSFP_1G.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    laser_switch.setChecked(PortManager.getInstance().laserON);
                    laserChanged();
                }
            });
        } else if (portID == NetboxMsgFormat.TestPortId.eSFP_25) {
            // eSFP_25 gets setup only; no laser state is touched.
            CommunicationManager.getInstance().send_ethPortSetup(NetboxMsgFormat.TestPortId.eSFP_25);
        }
    }

    /**
     * Starts a device port change: it shows load_Layout, restarts the timeout countdown and sends
     * the change request on a new thread. The ethRetHTTPChangeFpgaProto reply completes the
     * change, or the countdown ends it.
     */
    private void changePortType(NetboxMsgFormat.TestPortId portID) {
        // Shown before the request goes out. It is hidden by the timeout, by a failed reply or by
        // the success worker.
        load_Layout.setVisibility(View.VISIBLE);

        // Any earlier countdown is stopped first, so only one timer drives the timeout dialog.
        if(fpgaDownloadTimer != null) {
            this.fpgaDownloadTimer.cancel();
            this.fpgaDownloadTimer = null;
        }
        // The first tick runs at once and turns 120 into 119. After 121 ticks the counter is -1,
        // so the tick at about 121 s shows the timeout dialog.
        loadingTimeCnt = 120;

        // A fresh Timer is needed each time, because a cancelled java.util.Timer cannot schedule
        // again.
        this.fpgaDownloadTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread. The dialog goes through runOnUiThread, while the
                // cancel and the null happen here.
                if(loadingTimeCnt < 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            load_Layout.setVisibility(View.GONE);
                            FixedAlertDialog.showDialog(new AlertDialog.Builder(ConnectionActivity.this,R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                                    .setMessage(R.string.changing_port_timeout)
                                    .setNegativeButton(R.string.ok, null)
                                    .create()
                            ,ConnectionActivity.this);
                        }
                    });
                    
                    // Cancelling from inside its own task stops further ticks. Nulling the field
                    // makes a later changePortType or onDestroy skip it.
                    fpgaDownloadTimer.cancel();
                    fpgaDownloadTimer = null;
                } else {
                    loadingTimeCnt--;
                }
            }
        };
        // Zero delay and a 1000 ms period, so the first decrement happens immediately.
        fpgaDownloadTimer.schedule(timerTask, 0,1000);

        // Sends on its own thread, and the server mode picks the request variant. Modes 0 and 1
        // differ only in the boolean passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 0) {
                    CommunicationManager.getInstance().send_ethHttpChangeFPGA_proto(portID, false);
                } else if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 1) {
                    CommunicationManager.getInstance().send_ethHttpChangeFPGA_proto(portID, true);
                } else if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 2){ // VPerf 64
                    if (portID == NetboxMsgFormat.TestPortId.eRJ45_1) {
                        CommunicationManager.getInstance().send_ethHttpChangeFPGAVPerf64_proto(portID);
                    } else if (portID == NetboxMsgFormat.TestPortId.eSFP_1G || portID == NetboxMsgFormat.TestPortId.eSFP_25) {
                        CommunicationManager.getInstance().send_ethHttpChangeFPGA_proto(portID, true);
                    }
                } else if (UserSettings.getInstance().allVeTestSettings.currentSetting.serverSelectionMode == 3){ // Loopback
                    if (portID == NetboxMsgFormat.TestPortId.eRJ45_1) {
                        CommunicationManager.getInstance().send_ethHttpChangeFPGALoopback_proto(portID);
                    } else if (portID == NetboxMsgFormat.TestPortId.eSFP_1G) {
                        CommunicationManager.getInstance().send_ethHttpChangeFPGALoopbackSFP1G_proto(portID);
                    }
                }
            }
        }).start();
    }
}
