/*
 * Shows and edits the details used to register this device with a remote server, and runs
 * register, unregister and status-check requests through RServerManager. initDatas fills the form
 * from UserSettings.rserverSettings and broadcasts "CheckRServer", which this fragment's own
 * receiver handles, so a status check starts whenever the data is initialised. Request actions
 * read the form, show the progress HUD and call RServerManager on a new thread; that thread
 * reports only a failed send, via runOnUiThread. Replies arrive as "eRegistResult",
 * "eUnRegistResult" and "eCheckAll" with a "msg" byte array; they update the status text and which
 * fields are enabled, then hide the HUD. A check reporting status 1 writes the form and org values
 * back to UserSettings and saves them.
 */
package com.rennebex.netbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.st_TestsetAllCheckInfo;
import com.rennebex.netbox.widget.FixedAlertDialog;

public class RServerSetupFragment extends BaseFragment {

    private EditText serverAddress_edit_text;
    /**
     * The four technician fields are enabled or disabled as a group according to the registration
     * state in replies, while the server address field stays editable in every state.
     */
    private EditText techID_edit_text;
    private EditText techName_edit_text;
    private EditText company_edit_text;
    private EditText superviserID_edit_text;
    /**
     * Its text is set only from reply broadcasts, never from saved settings, so it stays empty
     * until the first check answers.
     */
    private TextView registerStatus_TextView;

    /**
     * Holds the region, district and system rows. It is shown only when a registered check reports
     * an org chart status of 1, and it is hidden for status 0 or any other org chart status.
     */
    private LinearLayout org_layout;
    private TextView region_TextView;
    private TextView district_TextView;
    private TextView system_TextView;

    private ImageButton closeBtn;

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
        // One filter carries both kinds of action. The first three start work in the receiver,
        // including the CheckRServer that initDatas sends, and the e-prefixed three are replies
        // read from the "msg" byte-array extra.
        itFilter.addAction("RegisterRServer");
        itFilter.addAction("UnregisterRServer");
        itFilter.addAction("CheckRServer");
        itFilter.addAction("eRegistResult");
        itFilter.addAction("eUnRegistResult");
        itFilter.addAction("eCheckAll");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        // These lookups must finish before initListeners and initDatas run, because both call
        // methods on these fields.
        serverAddress_edit_text = rootView.findViewById(R.id.server_address_editText);
        techID_edit_text = rootView.findViewById(R.id.tech_id_editText);
        techName_edit_text = rootView.findViewById(R.id.tech_name_editText);
        company_edit_text = rootView.findViewById(R.id.company_editText);
        superviserID_edit_text = rootView.findViewById(R.id.superviser_id_editText);
        registerStatus_TextView = rootView.findViewById(R.id.register_status_TextView);

        org_layout = rootView.findViewById(R.id.org_layout);
        region_TextView = rootView.findViewById(R.id.region_TextView);
        district_TextView = rootView.findViewById(R.id.district_TextView);
        system_TextView = rootView.findViewById(R.id.system_TextView);
        registerStatus_TextView = rootView.findViewById(R.id.register_status_TextView);

        closeBtn = rootView.findViewById(R.id.close_btn);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // Closing is only announced with a local broadcast; whichever receiver listens for
        // "ClosingPortSettings" acts on it.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dataIntent = new Intent("ClosingPortSettings");
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(dataIntent);
            }
        });
    }

    @Override
    public void initDatas() {
        super.initDatas();

        // The form starts from the last saved rserverSettings. Those values are written back only
        // when a check reports RegisterStatus 1.
        serverAddress_edit_text.setText(UserSettings.getInstance().rserverSettings.serverAddress);
        techID_edit_text.setText(UserSettings.getInstance().rserverSettings.techID);
        techName_edit_text.setText(UserSettings.getInstance().rserverSettings.techName);
        company_edit_text.setText(UserSettings.getInstance().rserverSettings.company);
        superviserID_edit_text.setText(UserSettings.getInstance().rserverSettings.superviserID);

        district_TextView.setText(UserSettings.getInstance().rserverSettings.district);
        region_TextView.setText(UserSettings.getInstance().rserverSettings.region);
        system_TextView.setText(UserSettings.getInstance().rserverSettings.system);

        // Starts a status check at once through this fragment's own receiver, so the reply may
        // overwrite the form with server values.
        Intent dataIntent = new Intent("CheckRServer");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(dataIntent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_rserver_setup;
    }

    /**
     * Local broadcasts are delivered on the main thread, so each branch can touch views directly;
     * every network call is moved to a new Thread.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RegisterRServer")) {
                // Only the server address is trimmed. The technician fields are sent exactly as
                // typed, empty strings included.
                final String serverIP = serverAddress_edit_text.getText().toString().trim();
                final String techID = techID_edit_text.getText().toString();
                final String techName = techName_edit_text.getText().toString();
                final String company = company_edit_text.getText().toString();
                final String superviserID = superviserID_edit_text.getText().toString();

                // An empty address returns before the HUD appears, so nothing is sent and no error
                // is shown.
                if (serverIP.length() == 0) {
                    return;
                }

                progressHUD.setLabel(getString(R.string.registering));
                loadingShow();

                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The address is stored on the shared RServerManager and any existing
                        // connection is dropped before sending, so the request goes to the address
                        // now in the form.
                        RServerManager.getInstance().serverIP = serverIP;
                        RServerManager.getInstance().disconnect();
                        // A true result only means the send succeeded. The HUD then stays visible
                        // until the eRegistResult reply hides it.
                        boolean isSuccess = RServerManager.getInstance().send_eRegisterTarget(techID,techName,company,superviserID);
                        // getActivity can return null if the fragment was detached while the send
                        // ran. In that case the failure is dropped without a dialog and the HUD is
                        // not hidden here.
                        final Activity activity = getActivity();
                        if (!isSuccess && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadinghide();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.registering_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create();
                                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                                }
                            });
                        }
                    }
                }).start();
            } else if (intent.getAction().equals("UnregisterRServer")) {
                final String serverIP = serverAddress_edit_text.getText().toString().trim();

                if (serverIP.length() == 0) {
                    return;
                }

                progressHUD.setLabel(getString(R.string.unregistering));
                loadingShow();

                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        RServerManager.getInstance().serverIP = serverIP;
                        RServerManager.getInstance().disconnect();
                        // Unregistering sends no technician fields, only to the address set above.
                        boolean isSuccess = RServerManager.getInstance().send_eUnRegistTarget();
                        final Activity activity = getActivity();
                        if (!isSuccess && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadinghide();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.unregistering_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create();
                                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                                }
                            });
                        }
                    }
                }).start();
            } else if (intent.getAction().equals("CheckRServer")) {
                // A check sends the same form values as registration, so what the user has typed
                // is sent even before any registration.
                final String serverIP = serverAddress_edit_text.getText().toString().trim();
                final String techID = techID_edit_text.getText().toString();
                final String techName = techName_edit_text.getText().toString();
                final String company = company_edit_text.getText().toString();
                final String superviserID = superviserID_edit_text.getText().toString();

                if (serverIP.length() == 0) {
                    return;
                }

                progressHUD.setLabel(getString(R.string.checking));
                loadingShow();

                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        RServerManager.getInstance().serverIP = serverIP;
                        RServerManager.getInstance().disconnect();

                        boolean isSuccess = RServerManager.getInstance().send_eCheckAll(techID,techName,company,superviserID);
                        final Activity activity = getActivity();
                        if (!isSuccess && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadinghide();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.checking_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create();
                                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                                }
                            });
                        }
                    }
                }).start();
            } else if (intent.getAction().equals("eRegistResult")) {
                // The first byte is the result code: 0 means the registration was accepted and is
                // waiting for authorisation, and any other value is shown as failure.
                byte[] data = intent.getByteArrayExtra("msg");
                if (data[0] == 0) {
                    registerStatus_TextView.setText(R.string.registration_completed_waiting_for_auth);
                } else {
                    registerStatus_TextView.setText(R.string.registration_failed_please_contact_admin);
                }
                loadinghide();
            } else if (intent.getAction().equals("eUnRegistResult")) {
                byte[] data = intent.getByteArrayExtra("msg");
                // Only a 0 result re-enables the technician fields so a new registration can be
                // entered. On failure they keep whatever state the last check left.
                if (data[0] == 0) {
                    registerStatus_TextView.setText(R.string.unregistration_approved);
                    techName_edit_text.setEnabled(true);
                    techID_edit_text.setEnabled(true);
                    company_edit_text.setEnabled(true);
                    superviserID_edit_text.setEnabled(true);
                } else {
                    registerStatus_TextView.setText(R.string.unregistration_failed_please_contact_admin);
                }
                loadinghide();
            } else if (intent.getAction().equals("eCheckAll")) {
                byte[] data = intent.getByteArrayExtra("msg");
                // The whole message is parsed into one record holding the registration, device,
                // server, org chart and version details.
                st_TestsetAllCheckInfo st_testsetAllCheckInfo = st_TestsetAllCheckInfo.load(data);
                // Status 0 means the device is not registered, so the form is opened for editing
                // and the org rows are hidden.
                if (st_testsetAllCheckInfo.RegisterStatus == 0) {
                    registerStatus_TextView.setText(R.string.not_registered);

                    techName_edit_text.setEnabled(true);
                    techID_edit_text.setEnabled(true);
                    company_edit_text.setEnabled(true);
                    superviserID_edit_text.setEnabled(true);

                    org_layout.setVisibility(View.GONE);
                } else if (st_testsetAllCheckInfo.RegisterStatus == 1) {
                    // For status 1 the server's values replace what the user typed before being
                    // copied into settings. The saved techID and the other technician fields are
                    // therefore the server's, while serverAddress is the trimmed form text.
                    techID_edit_text.setText(st_testsetAllCheckInfo.DeviceInfo.szTechID);
                    techName_edit_text.setText(st_testsetAllCheckInfo.DeviceInfo.TechnicianName);
                    company_edit_text.setText(st_testsetAllCheckInfo.DeviceInfo.szCompany);
                    superviserID_edit_text.setText(st_testsetAllCheckInfo.DeviceInfo.szSupervisorID);

                    UserSettings.getInstance().rserverSettings.serverAddress = serverAddress_edit_text.getText().toString().trim();
                    UserSettings.getInstance().rserverSettings.techID = techID_edit_text.getText().toString();
                    UserSettings.getInstance().rserverSettings.techName = techName_edit_text.getText().toString();
                    UserSettings.getInstance().rserverSettings.company = company_edit_text.getText().toString();
                    UserSettings.getInstance().rserverSettings.superviserID = superviserID_edit_text.getText().toString();

                    // Fields are locked while registered; only an approved unregister reply or a
                    // status 0 check unlocks them.
                    techName_edit_text.setEnabled(false);
                    techID_edit_text.setEnabled(false);
                    company_edit_text.setEnabled(false);
                    superviserID_edit_text.setEnabled(false);
                    // Fills the format string with the server location first and then the server
                    // name.
                    registerStatus_TextView.setText(String.format(getString(R.string.registration_approved_currently_registered_with), st_testsetAllCheckInfo.ServerInfo.szServerLocation,st_testsetAllCheckInfo.ServerInfo.szServerName));

                    if (st_testsetAllCheckInfo.OrgChartStatus.status == 1) {
                        org_layout.setVisibility(View.VISIBLE);
                        region_TextView.setText(st_testsetAllCheckInfo.OrgChartInfo.szRegion);
                        district_TextView.setText(st_testsetAllCheckInfo.OrgChartInfo.szDistrict);
                        system_TextView.setText(st_testsetAllCheckInfo.OrgChartInfo.szSystem);
                    } else {
                        org_layout.setVisibility(View.GONE);
                    }

                    // These are read back from the views, so when the org chart status is not 1
                    // the region, district and system already on screen, usually the saved ones,
                    // are saved again unchanged.
                    UserSettings.getInstance().rserverSettings.district = district_TextView.getText().toString();
                    UserSettings.getInstance().rserverSettings.region = region_TextView.getText().toString();
                    UserSettings.getInstance().rserverSettings.system = system_TextView.getText().toString();

                    // Persists everything assigned above; the other statuses change no settings.
                    UserSettings.getInstance().save();
                } else if (st_testsetAllCheckInfo.RegisterStatus == 2) {
                    // Status 2 locks the fields without copying server data or changing
                    // org_layout.
                    registerStatus_TextView.setText(R.string.registered_but_not_authorized);
                    techName_edit_text.setEnabled(false);
                    techID_edit_text.setEnabled(false);
                    company_edit_text.setEnabled(false);
                    superviserID_edit_text.setEnabled(false);
                }
                // A RegisterStatus other than 0, 1 or 2 leaves the form as it is but still hides
                // the HUD.
                loadinghide();
            } else {
                // Actions not handled here go to the base receiver.
                super.onReceive(context, intent);
            }

        }
    };
}
