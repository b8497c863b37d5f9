/*
 * Shows and edits the settings of one SFP test port (profile, auto-negotiation, speed, duplex,
 * flow control) and applies them to the device. Every read and write goes to the current setting
 * and the saved profile list that UserSettings holds for portIndex. The three selectable rows
 * share one RecyclerView and adapter: tapping a row fills the adapter from reloadTable and shows
 * the list, and picking an item writes the value, then broadcasts PortSetupParamsValueChanged.
 * This fragment receives that broadcast too, and its handler hides the list and redraws the labels
 * through updateDatas. The Next button sends the port setup on a worker thread and asks for the IP
 * view.
 */
package com.rennebex.netbox.portsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.CommunicationManager;
import com.rennebex.netbox.Model.PortSetupSetting;
import com.rennebex.netbox.Model.PortSetupSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.adapter.PortSetupDropdownAdapter;
import com.rennebex.netbox.portsetup.dialog.SavePortSetupProfileDialog;
import com.rennebex.netbox.portsetup.entity.Dropdown;
import com.rennebex.netbox.portsetup.entity.DuplexDropdown;
import com.rennebex.netbox.portsetup.entity.FlowControlDropdown;
import com.rennebex.netbox.portsetup.entity.OptionItem;
import com.rennebex.netbox.portsetup.entity.ProfileDropdown;
import com.rennebex.netbox.portsetup.entity.Speed1GDropdown;
import com.rennebex.netbox.portsetup.entity.Speed25GDropdown;
import com.rennebex.netbox.portsetup.enums.SelectedRowType;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SFPPortSetupFragment extends BaseFragment {

    private ImageView pageCloseIv;
    private TextView profileNameTv;
    private ImageView profileIndicatorIv;
    private LinearLayout profileSelection;

    private TextView autoNegotiationTv;
    private Switch autoNegotiationSwitch;

    private TextView speedTv;
    private ImageView speedIndicatorIv;
    private LinearLayout speedSelection;

    private TextView duplexTv;

    private TextView flowControlTv;
    private ImageView flowControlIndicatorIv;
    private LinearLayout flowControlSelection;

    private Button nextBtn;

    //recyclerview
    private RecyclerView paramsRecyclerView;
    private PortSetupDropdownAdapter paramsAdapter;


    /**
     * Which row's option list is open; None means the list is hidden. The value drives
     * reloadTable, onItemSelect and the arrow icons.
     */
    private SelectedRowType selectedParamsIndex = SelectedRowType.None;

    // 1G board config
    private NetboxMsgFormat.TestPortId portIndex = NetboxMsgFormat.TestPortId.eSFP_1G;

    /**
     * The dropdown objects are kept and reused across reloads, so reloadTable sets their selected
     * item from the current setting each time before showing them.
     */
    private FlowControlDropdown flowControlDropdown = new FlowControlDropdown();

    private Speed1GDropdown speed1GDropdown = new Speed1GDropdown();
    private Speed25GDropdown speed25GDropdown = new Speed25GDropdown();

    private DuplexDropdown duplexDropdown = new DuplexDropdown();

    public static SFPPortSetupFragment newInstance(NetboxMsgFormat.TestPortId portId) {
        SFPPortSetupFragment portIpViewFragment = new SFPPortSetupFragment();
        Bundle args = new Bundle();
        // The key must match the one initDatas reads back.
        args.putSerializable("currentPortIndex", portId);
        portIpViewFragment.setArguments(args);
        return portIpViewFragment;
    }

    @Override
    public void initDatas() {
        super.initDatas();

        // The cast assumes the fragment was built through newInstance; without those arguments
        // getArguments() returns null.
        portIndex = (NetboxMsgFormat.TestPortId)(getArguments().getSerializable("currentPortIndex"));
        updateDatas();
    }

    private void processPortConnectBtnClicked(Intent intent){
        NetboxMsgFormat.TestPortId portId = (NetboxMsgFormat.TestPortId)intent.getSerializableExtra("TestPortId");
        // Ignored unless the broadcast is for the port this fragment shows, so only the displayed
        // port's profile is saved.
        if (portId == portIndex) {
            saveCurrentProfile(portId);
        }
    }

    private void processPortSetupParamsValueChanged(Intent intent){
        // Handles every value change, including changes this fragment broadcasts itself: the list
        // closes and the labels are redrawn from the stored setting.
        selectedParamsIndex = SelectedRowType.None;
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        nextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the option list. Tapping a new row (e.g. Speed while Profile is open) selects it,
     * refills the adapter and shows the list. Tapping the open row again sets None and hides it.
     * Both paths then refresh labels and arrows.
     */
    private void processPortSetupParamsIndexChanged(SelectedRowType index) {
        // setting section
        if (selectedParamsIndex != index) {
            selectedParamsIndex = index;
            reloadTable();
            paramsRecyclerView.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
        }
        else {
            selectedParamsIndex = SelectedRowType.None;
            paramsRecyclerView.setVisibility(View.GONE);
            nextBtn.setVisibility(View.VISIBLE);
        }

        updateDatas();
        updateIndexIndicators();
    }

    private void reloadTable() {
        // Reads the setting fresh on each call, because onItemSelect may have just replaced
        // currentSetting.
        PortSetupSetting portSetupSetting = UserSettings.getInstance().allPortSetupSettings
                .getPortSetupSettings(portIndex).currentSetting;
        // None leaves the adapter unchanged; the list is hidden in that state anyway.
        switch (selectedParamsIndex) {
            case Profile:
                // The profile dropdown is built anew each time, so it reflects additions and
                // removals in the saved list.
                ProfileDropdown profileDropdown = getProfileDropdown();
                paramsAdapter.setDropdown(profileDropdown);
                break;
            case Speed:
                Dropdown spDropdown = getSpeedDropdown();
                spDropdown.setSelected(portSetupSetting.speed);
                paramsAdapter.setDropdown(spDropdown);
                break;
            case Duplex:
                duplexDropdown.setSelected(portSetupSetting.duplex);
                paramsAdapter.setDropdown(duplexDropdown);
                break;
            case FlowControl:
                flowControlDropdown.setSelected(portSetupSetting.flowControl);
                paramsAdapter.setDropdown(flowControlDropdown);
                break;
        }
    }

    private Dropdown getSpeedDropdown () {
        // Only eSFP_25 uses the 25G speed list; every other port id falls back to the 1G list.
        if (portIndex == NetboxMsgFormat.TestPortId.eSFP_25) {
            return speed25GDropdown;

        }

        return speed1GDropdown;
    }

    private void processPortSettingsIndexChanged(Intent intent){
        // Switches the fragment to another port and resets to the closed-list state before
        // redrawing with that port's setting.
        portIndex = (NetboxMsgFormat.TestPortId)intent.getSerializableExtra("TestPortId");
        selectedParamsIndex = SelectedRowType.None;
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        nextBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // These action names must match the strings that dataReceiver switches on and that the
        // broadcasts in this class send.
        itFilter.addAction("PortSettingsIndexChanged");
        itFilter.addAction("PortSetupParamsValueChanged");
        itFilter.addAction("PortConnectBtnClicked");
    }


    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        pageCloseIv = (ImageView) view.findViewById(R.id.page_close_iv);
        profileNameTv = (TextView) view.findViewById(R.id.profile_name_tv);
        profileIndicatorIv = (ImageView) view.findViewById(R.id.profile_indicator_iv);
        profileSelection = (LinearLayout) view.findViewById(R.id.profile_selection);

        autoNegotiationTv = (TextView) view.findViewById(R.id.auto_negotiation_tv);
        autoNegotiationSwitch = (Switch) view.findViewById(R.id.auto_negotiation_switch);

        speedTv = (TextView) view.findViewById(R.id.speed_tv);
        speedIndicatorIv = (ImageView) view.findViewById(R.id.speed_indicator_iv);
        speedSelection = (LinearLayout) view.findViewById(R.id.speed_selection);

        duplexTv = (TextView) view.findViewById(R.id.duplex_tv);

        flowControlTv = (TextView) view.findViewById(R.id.flow_control_tv);
        flowControlIndicatorIv = (ImageView) view.findViewById(R.id.flow_control_indicator_iv);
        flowControlSelection = (LinearLayout) view.findViewById(R.id.flow_control_selection);

        nextBtn = (Button) view.findViewById(R.id.next_btn);

        paramsRecyclerView = (RecyclerView) view.findViewById(R.id.params_recycler_view);

        // init adapter shared by all parameter dropdowns
        paramsAdapter = new PortSetupDropdownAdapter();
        paramsAdapter.setOnSingleSelectListener(this::onItemSelect);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        paramsRecyclerView.setLayoutManager(linearLayoutManager);
        paramsRecyclerView.setAdapter(paramsAdapter);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        nextBtn.setOnClickListener(this::applyPortSetup);
        pageCloseIv.setOnClickListener(this::pageClose);
        profileSelection.setOnClickListener(this::profileChange);
        flowControlSelection.setOnClickListener(this::flowControlChange);
        speedSelection.setOnClickListener(this::speedChange);

        autoNegotiationSwitch.setOnCheckedChangeListener(this::autoNegotiationChange);
    }

    private void autoNegotiationChange(CompoundButton buttonView, boolean isChecked){
        // Writes the switch state straight into the current setting. The broadcast that follows
        // makes this fragment's receiver redraw the On/Custom label.
        UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting.autoNegotiation = isChecked;
        Intent intent = new Intent();
        intent.setAction("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        // Closes any open list here as well, because a toggle counts as leaving the row selection.
        paramsRecyclerView.setVisibility(View.GONE);
        selectedParamsIndex = SelectedRowType.None;
        updateIndexIndicators();
    }


    private void profileChange(View view) {
        selectionChange(SelectedRowType.Profile);
    }


    private void speedChange(View view) {
        selectionChange(SelectedRowType.Speed);
    }
    private void flowControlChange(View view) {
        selectionChange(SelectedRowType.FlowControl);
    }

    /**
     * Shared by all three row listeners so that each tap follows the same toggle path.
     */
    private void selectionChange(SelectedRowType type) {
        processPortSetupParamsIndexChanged(type);
    }


    /**
     * Redraws every label from the stored setting; nothing on screen is used as the source of
     * truth.
     */
    private void updateDatas(){
        PortSetupSetting portSetupSetting = UserSettings.getInstance().allPortSetupSettings
                .getPortSetupSettings(portIndex).currentSetting;

        profileNameTv.setText(portSetupSetting.profileName);

        autoNegotiationSwitch.setChecked(portSetupSetting.autoNegotiation);

        // The label shows the on string when auto-negotiation is enabled and the custom string
        // otherwise.
        if(portSetupSetting.autoNegotiation){
            autoNegotiationTv.setText(R.string.on);
        }
        else{
            autoNegotiationTv.setText(R.string.custom);
        }

        flowControlTv.setText(flowControlDropdown.getText(portSetupSetting.flowControl));


        // On the 25G port the label always shows the first entry of the 25G list, whatever the
        // stored speed.
        if (portIndex == NetboxMsgFormat.TestPortId.eSFP_25) {
            speedTv.setText(speed25GDropdown.getText(0));

        }
        else {
            speedTv.setText(speed1GDropdown.getText(portSetupSetting.speed));

        }

        duplexTv.setText(duplexDropdown.getText(portSetupSetting.duplex));
    }

    private void pageClose(View view){
        Intent intent = new Intent("ClosingPortSettings");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }
    private void applyPortSetup(View view){
        // The send runs on a new thread so the UI thread is not blocked; the screen resets without
        // waiting for it to finish.
        new Thread(() ->
                CommunicationManager.getInstance().send_ethPortSetup (portIndex)).start();

        selectedParamsIndex = SelectedRowType.None;
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        // The host is told to switch to the IP view right after the send is started.
        Intent intent = new Intent("ShowPortIPView");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    public void onItemSelect(OptionItem optionItem) {
        // Finds where the current setting sits in the saved list by profileID. If no entry
        // matches, settingsIndex ends equal to the list size.
        PortSetupSetting currentSetting = UserSettings.getInstance()
                .allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;
        int settingsIndex = 0;
        for (; settingsIndex < UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.size(); settingsIndex ++) {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(settingsIndex);
            if (currentSetting.profileID == setting.profileID)
                break;
        }

        // The selected row decides how the picked value is read. For Profile it is an action or
        // profile id, and for the other rows it is stored as the new setting value.
        switch (selectedParamsIndex) {
            case Profile:
                int value = optionItem.getValue();
                // Remove (value 0) acts only on a found profile at index 2 or later, so entries 0
                // and 1 can never be removed. After removal the current setting becomes a copy of
                // entry 0.
                if (value == 0 && settingsIndex > 1
                        && settingsIndex < UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.size()) {
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.remove(settingsIndex);
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting =
                            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(0).copy(true);
                    UserSettings.getInstance().save();
                }
                else if(value == 1) {
                    saveCurrentProfile(portIndex);
                }
                else if(value == 2){
                    profileSaveAs();
                }
                else if (value > 2) {
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting =
                            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(optionItem.getValue() - 3).copy(true);
                }
                break;
            case Speed:
                currentSetting.speed = optionItem.getValue();
                break;
            case Duplex:
                currentSetting.duplex = optionItem.getValue();
                break;
            case FlowControl:
                currentSetting.flowControl = optionItem.getValue();
                break;

            default:
                break;
        }
        // The adapter is refreshed before the broadcast. The broadcast's handler then hides the
        // list and redraws the labels.
        reloadTable();

        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void updateIndexIndicators() {
        // Resets every arrow to arrow_r first, so only the open row shows arrow_l. Duplex and None
        // leave all three as arrow_r.
        profileIndicatorIv.setImageResource(R.mipmap.arrow_r);
        speedIndicatorIv.setImageResource(R.mipmap.arrow_r);
        flowControlIndicatorIv.setImageResource(R.mipmap.arrow_r);

        switch (selectedParamsIndex) {
            case Profile:
                profileIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Speed:
                speedIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case FlowControl:
                flowControlIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            default:
                break;
        }
    }


    private void profileSaveAs() {
        // The dialog returns a name. The new profile is built from a copy of the current setting,
        // appended to the saved list, made current, persisted and broadcast so the screen
        // refreshes.
        FixedAlertDialog.showDialog(new SavePortSetupProfileDialog(getContext(), profileName -> {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting.copy(false);
            setting.profileName = profileName;
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.add(setting);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting = setting.copy(true);
            UserSettings.getInstance().save();
            Intent intent = new Intent();
            intent.setAction("PortSetupParamsValueChanged");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }), getActivity());
    }

    private void saveCurrentProfile(NetboxMsgFormat.TestPortId portId) {
        // The lookup uses portIndex, but the writes use portId. Its one caller passes portId only
        // when it equals portIndex.
        PortSetupSetting currentSetting = UserSettings.getInstance()
                .allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;
        int settingsIndex = 0;
        for (; settingsIndex < UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.size(); settingsIndex ++) {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(settingsIndex);
            if (currentSetting.profileID == setting.profileID)
                break;
        }

        // When the current setting matches entry 0, a copy is renamed to the last-configuration
        // string and written to slot 1. That copy then becomes the current setting, so entry 0
        // itself is never overwritten.
        if (settingsIndex == 0) {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).currentSetting.copy(false);
            setting.profileName = getString(R.string.last_configuration);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).savedPortSetupSettings.set(1, setting);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).currentSetting = setting.copy(true);
        }
        else if (UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).savedPortSetupSettings.size() > settingsIndex) {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).currentSetting.copy(true);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).savedPortSetupSettings.set(settingsIndex, setting);
        }
        else {
            PortSetupSetting setting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).currentSetting.copy(true);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portId).savedPortSetupSettings.set(1, setting);
        }
        // Persists in every branch.
        UserSettings.getInstance().save();
    }

    /*
    output:
    ID    action
     0    remove profile
     1    save profile
     2    save profile as
     3    profileName1
     4    profileName2
     ...
     */
    private ProfileDropdown getProfileDropdown() {
        ProfileDropdown profileDropdown = new ProfileDropdown();
        PortSetupSettings portSetupSettings = UserSettings.getInstance().allPortSetupSettings
                .getPortSetupSettings(portIndex);
        PortSetupSetting currentSetting = portSetupSettings.currentSetting;
        ArrayList<PortSetupSetting> settings = portSetupSettings.savedPortSetupSettings;

        int length = settings.size();
        // Profile ids start after the entries ProfileDropdown already holds. With the three
        // actions listed above, saved entry i gets id 3 + i, and onItemSelect undoes that with
        // value - 3.
        int offset = profileDropdown.size();

        List<OptionItem> items = new ArrayList<>();

        for (int i = 0; i < length; i ++) {
            PortSetupSetting setting = settings.get(i);

            OptionItem item = new OptionItem(offset + i, setting.profileName);
            // The profile whose profileID equals the current setting's is marked selected. If
            // several share that id, each is marked.
            if (setting.profileID == currentSetting.profileID) {
                item.setSelected(true);
            }
            items.add(item);
        }
        profileDropdown.addAll(items);
        return profileDropdown;
    }


    private DataReceiver dataReceiver = new DataReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored. Actions this switch doesn't handle go to
            // the base receiver.
            if (action == null) return;

            switch (action){
                case "PortSettingsIndexChanged":
                    processPortSettingsIndexChanged(intent);
                    break;
                case "PortSetupParamsValueChanged":
                    processPortSetupParamsValueChanged(intent);
                    break;
                case "PortConnectBtnClicked":
                    processPortConnectBtnClicked(intent);
                    break;
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_sfp_port_setup;
    }
}
