/*
 * Lets the user set the IP address used for a wired network box, either typed by hand or picked
 * from a network search. The scan button shows a progress HUD naming the current Wi-Fi network and
 * starts a SearchDevice search that collects devices whose serial contains "KX", one per serial.
 * When the search finishes, the list is sent as a local broadcast that this fragment's receiver
 * turns into a pick dialog. Choosing an entry fills the IP field, any edit shows the Apply button,
 * and Apply saves the text to UserSettings.ethSettings.ip and hides the button again.
 */
package com.rennebex.netbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.selnovio.network.SearchDevice;

import java.util.ArrayList;

public class EthernetSetupFragment extends BaseFragment {
    private EditText ip_edit_text;
    private Button applyBtn;
    private ImageButton scanBtn;
    private KProgressHUD progressHUD;

    /**
     * Created on the first scan tap and then reused, so later scans share the first scan's
     * listener and result list.
     */
    private SearchDevice searchDevice;

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "EthernetDeviceScanFinished" is handled here; any other action goes to
            // super.onReceive instead.
            if (intent.getAction().equals("EthernetDeviceScanFinished")) {
                // The cast relies on onFinish below putting an ArrayList of SearchDevice.Device
                // under the "devices" extra.
                final ArrayList<SearchDevice.Device> devices = (ArrayList<SearchDevice.Device>) intent.getSerializableExtra("devices");
                progressHUD.dismiss();
                ArrayList<String> deviceSNs = new ArrayList<>();
                for (SearchDevice.Device device : devices) {
                    deviceSNs.add(device.SN);
                }
                // Rows are built in list order, so the row index which maps straight to
                // devices.get(which).
                final String[] devicesArray = deviceSNs.toArray(new String[deviceSNs.size()]);

                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.BDAlertDialog)
                        .setTitle(R.string.which_netbox_do_you_want_to_connect)
                        .setNegativeButton(R.string.cancel, null)
                        .setItems(devicesArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SearchDevice.Device device = devices.get(which);
                                ip_edit_text.setText(device.IP);
                            }
                        })
                        .create();

                FixedAlertDialog.showDialog(dialog, getActivity());
            } else {
                super.onReceive(context, intent);
            }
        }
    };

    public EthernetSetupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("EthernetDeviceScanFinished");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        ip_edit_text = view.findViewById(R.id.ip_edit_text);
        applyBtn = view.findViewById(R.id.apply_btn);
        scanBtn = view.findViewById(R.id.scan_btn);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        ip_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text change, such as picking a scanned device, makes Apply visible; nothing
                // is saved until Apply is tapped.
                applyBtn.setVisibility(View.VISIBLE);
            }
        });

        applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's text is saved as is, with no format check, so an empty field stores
                // an empty string.
                UserSettings.getInstance().ethSettings.ip = ip_edit_text.getEditableText().toString();
                UserSettings.getInstance().save();
                applyBtn.setVisibility(View.INVISIBLE);
            }
        });

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wifiSSID = getWIFIName();
                // progressHUD is created in initDatas, so this handler needs initDatas to have run
                // first. The label is formatted with the Wi-Fi name, which can be null.
                progressHUD
                        .setLabel(String.format(getString(R.string.discovering_net_box_in_network), wifiSSID))
                        .show();
                if (searchDevice == null) {
                    // This list is created once with the searcher and kept, so devices found in
                    // earlier scans remain in later results.
                    final ArrayList<SearchDevice.Device> devices = new ArrayList<>();
                    searchDevice = new SearchDevice(new SearchDevice.OnTestsetFoundListener() {
                        @Override
                        public void onTestsetFound(SearchDevice.Device... device) {
                            for (SearchDevice.Device d : device) {
                                // Keeps only serials containing "KX" and skips any serial already
                                // listed, so a device reported several times, within one callback
                                // or across callbacks, appears once.
                                if (d.SN.contains("KX")) {
                                    boolean exist = false;
                                    for (SearchDevice.Device dev : devices) {
                                        if (dev.SN.equals(d.SN)) {
                                            exist = true;
                                        }
                                    }
                                    if (!exist) {
                                        devices.add(d);
                                    }
                                }
                            }

                        }

                        @Override
                        public void onFinish() {
                            // Results reach the UI through a local broadcast handled by
                            // dataReceiver, and the search is stopped after the list is sent.
                            Intent scanFinishedIntent = new Intent("EthernetDeviceScanFinished");
                            scanFinishedIntent.putExtra("devices", devices);
                            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(scanFinishedIntent);
                            searchDevice.stop();
                        }
                    });
                    try {
                        // Pauses the calling thread for 100 ms after constructing the searcher,
                        // only on the first tap, before start is called.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                searchDevice.start();
            }
        });
    }

    @Override
    public void initDatas() {
        super.initDatas();
        // Creates the HUD that the scan button reuses, and fills the IP field from saved settings.
        progressHUD = KProgressHUD.create(getContext());
        ip_edit_text.setText(UserSettings.getInstance().ethSettings.ip);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns the connected Wi-Fi SSID with its quotes removed, so a reported "HomeNet" in quotes
     * becomes HomeNet. Returns null when Wi-Fi is not enabled or no connection info is available.
     */
    public String getWIFIName() {
        String ssid = null;
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                ssid = info.getSSID().replace("\"", "");
            }
        }
        return ssid;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_ethernet_setup;
    }
}
