/*
 * Shows and edits the Ethernet settings of one test port, whose data lives in the `UserSettings`
 * singleton under `allPortSetupSettings`. Each row (profile, auto-negotiation, advertisement,
 * speed, duplex, flow control, MDIX) shows a value from the port's `currentSetting`. Tapping a row
 * opens one shared RecyclerView holding that row's dropdown. A selection writes into
 * `currentSetting` and sends the local broadcast "PortSetupParamsValueChanged". The fragment's own
 * receiver handles that broadcast by closing the list and refreshing through `updateDatas`. Which
 * list is open is tracked in `selectedParamsIndex` and which port is shown in `portIndex`; the
 * next button pushes the settings to the hardware on a background thread.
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
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.adapter.PortSetupDropdownAdapter;
import com.rennebex.netbox.portsetup.dialog.SavePortSetupProfileDialog;
import com.rennebex.netbox.portsetup.entity.AdvertisementDropdown;
import com.rennebex.netbox.portsetup.entity.AutoNegotiationDropdown;
import com.rennebex.netbox.portsetup.entity.DuplexDropdown;
import com.rennebex.netbox.portsetup.entity.ETHSpeedDropdown;
import com.rennebex.netbox.portsetup.entity.FlowControlDropdown;
import com.rennebex.netbox.portsetup.entity.MDIXDropdown;
import com.rennebex.netbox.portsetup.entity.OptionItem;
import com.rennebex.netbox.portsetup.entity.ProfileDropdown;
import com.rennebex.netbox.portsetup.enums.SelectedRowType;
import com.rennebex.netbox.utils.ThreadUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 只做页面逻辑跳转
 * 交互:
 * 1.点击, 使用注册广播的方式
 * <p>
 * Tip: 这个界面默认不显示 params table
 *
 */
public class ETHPortSetupFragment extends BaseFragment {
    private TextView portInfo;
    private Switch sameForAllPortsSwitch;
    private ImageView pageCloseIv;

    /**
     * Each row has the same three views: a TextView for its current value, an arrow that
     * `updateIndexIndicators` flips, and a clickable LinearLayout that opens its dropdown.
     */
    private TextView profileNameTv;
    private ImageView profileIndicatorIv;
    private LinearLayout profileSelection;

    /**
     * The auto-negotiation row has a Switch instead of an arrow, so it never opens the dropdown
     * list.
     */
    private TextView autoNegoTv;
    private Switch autoNegoSwitch;
    private LinearLayout autoNegoSelection;

    private TextView advertTv;
    private ImageView advertIndicatorIv;
    private LinearLayout advertSelection;

    private TextView speedTv;
    private ImageView speedIndicatorIv;
    private LinearLayout speedSelection;

    private TextView duplexTv;
    private ImageView duplexIndicatorIv;
    private LinearLayout duplexSelection;

    private TextView flowControlTv;
    private ImageView flowControlIndicatorIv;
    private LinearLayout flowControlSelection;

    private TextView mdixTv;
    private ImageView mdixIndicatorIv;
    private LinearLayout mdixSelection;

    private Button nextBtn;

    /**
     * A single list is shared by every row; `reloadTable` swaps its contents by passing a
     * different dropdown to `paramsAdapter.setDropdown`.
     */
    private RecyclerView paramsRecyclerView;
    private PortSetupDropdownAdapter paramsAdapter;

    /**
     * Names the row whose dropdown is open, with None meaning the list is closed. `reloadTable`,
     * `onItemSelect`, `onMultiSelect` and `updateIndexIndicators` all switch on it, so it must be
     * assigned before they run.
     */
    private SelectedRowType selectedParamsIndex = SelectedRowType.None;

    /**
     * Starts as eRJ45_1. It is replaced in `initDatas` from the fragment arguments and again
     * whenever a "PortSettingsIndexChanged" broadcast arrives.
     */
    private TestPortId portIndex = TestPortId.eRJ45_1;

    /**
     * These dropdowns live as long as the fragment. `reloadTable` marks the current value on them
     * and `updateDatas` uses them to turn stored numbers into row labels. The advertisement list
     * is built from `autoNegotiationDropdown`, while `advertisementDropdown` only supplies the
     * text shown in `advertTv`.
     */
    private AutoNegotiationDropdown autoNegotiationDropdown = new AutoNegotiationDropdown();
    private AdvertisementDropdown advertisementDropdown = new AdvertisementDropdown();
    private FlowControlDropdown flowControlDropdown = new FlowControlDropdown();
    private MDIXDropdown mdixDropdown = new MDIXDropdown();
    private ETHSpeedDropdown ethSpeedDropdown = new ETHSpeedDropdown();
    private DuplexDropdown duplexDropdown = new DuplexDropdown();

    /**
     * Handles the three actions that `initNotifications` adds to `itFilter`; `getReceiver` hands
     * it to the base class. Any other action falls through to the base `DataReceiver`
     * implementation.
     */
    private BaseFragment.DataReceiver dataReceiver = new BaseFragment.DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // context 为 LocalBroadcastManager 传递过来的上下文信息
            String action = intent.getAction();

            // An intent without an action cannot be dispatched, so it is dropped.
            if (action == null) {
                return;
            }

            switch (action) {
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
            }
        }
    };

    /**
     * Switches the page to the port named in the "TestPortId" extra and closes any open list, so a
     * dropdown filled for the previous port is not left on screen.
     */
    private void processPortSettingsIndexChanged(Intent intent) {
        portIndex = (TestPortId) intent.getSerializableExtra("TestPortId");

        selectedParamsIndex = SelectedRowType.None;
        // `updateDatas` reads the new `portIndex`, so it must run after the assignment above.
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        nextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Works as a toggle. For example, with Speed open, tapping Speed sets None and hides the list,
     * while tapping Duplex sets Duplex, refills the list with duplex options and shows it.
     */
    private void processPortSetupParamsIndexChanged(SelectedRowType index) {
        // 若当前选项就是 index, 即收缩 recycle view, 否则展开对应的 recyle view.
        if (this.selectedParamsIndex != index) {
            this.selectedParamsIndex = index;
            // 需要刷新 RecycleView 的 data set
            reloadTable();
            paramsRecyclerView.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
        } else {
            this.selectedParamsIndex = SelectedRowType.None;
            paramsRecyclerView.setVisibility(View.GONE);
            nextBtn.setVisibility(View.VISIBLE);
        }

        // Both branches refresh the labels and arrows, so the arrow of the row just opened or
        // closed flips either way.
        updateDatas();
        updateIndexIndicators();
    }

    /**
     * Runs for every value change this fragment broadcasts itself: from single selections, both
     * switches and save-as. It therefore closes the list after each single selection.
     */
    private void processPortSetupParamsValueChanged(Intent intent) {
        selectedParamsIndex = SelectedRowType.None;
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        nextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores the broadcast when it names a different port, unless all ports share one setting.
     * For example, showing eRJ45_2 while a broadcast names eRJ45_3 returns early when
     * `sameForAllPorts` is false. When it is true, the code calls `saveCurrentProfile(eRJ45_3)`.
     */
    private void processPortConnectBtnClicked(Intent intent) {
        TestPortId portId = (TestPortId) intent.getSerializableExtra("TestPortId");

        boolean sameForAll = UserSettings.getInstance().allPortSetupSettings.sameForAllPorts;
        if (portId != portIndex && !sameForAll) {
            return;
        }

        // 保存当前的 port setup profile
        saveCurrentProfile(portId);


    }

    /**
     * The port travels in the arguments Bundle under "currentPortIndex", which is the key
     * `initDatas` reads back.
     */
    public static ETHPortSetupFragment newInstance(TestPortId selectedPortIndex) {
        ETHPortSetupFragment f = new ETHPortSetupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentPortIndex", selectedPortIndex);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void initDatas() {
        super.initDatas();

        // This relies on the fragment having been created through `newInstance`; otherwise there
        // are no arguments to read.
        portIndex = (TestPortId) getArguments().getSerializable("currentPortIndex");

        // `updateDatas` writes to the view fields, so the views must already be bound when this
        // runs.
        updateDatas();
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // These three actions must match the cases in `dataReceiver`; an action added here without
        // a case goes to the base receiver.
        this.itFilter.addAction("PortSettingsIndexChanged");
        this.itFilter.addAction("PortSetupParamsValueChanged");
        this.itFilter.addAction("PortConnectBtnClicked");
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        portInfo = (TextView) rootView.findViewById(R.id.port_info);
        sameForAllPortsSwitch = (Switch) rootView.findViewById(R.id.same_for_all_ports_switch);
        pageCloseIv = (ImageView) rootView.findViewById(R.id.page_close_iv);

        profileNameTv = (TextView) rootView.findViewById(R.id.profile_name_tv);
        profileIndicatorIv = (ImageView) rootView.findViewById(R.id.profile_indicator_iv);
        profileSelection = (LinearLayout) rootView.findViewById(R.id.profile_selection);

        autoNegoTv = (TextView) rootView.findViewById(R.id.auto_nego_tv);
        autoNegoSwitch = (Switch) rootView.findViewById(R.id.auto_nego_switch);
        autoNegoSelection = (LinearLayout) rootView.findViewById(R.id.auto_nego_selection);

        advertTv = (TextView) rootView.findViewById(R.id.advert_tv);
        advertIndicatorIv = (ImageView) rootView.findViewById(R.id.advert_indicator_iv);
        advertSelection = (LinearLayout) rootView.findViewById(R.id.advert_selection);

        speedTv = (TextView) rootView.findViewById(R.id.speed_tv);
        speedIndicatorIv = (ImageView) rootView.findViewById(R.id.speed_indicator_iv);
        speedSelection = (LinearLayout) rootView.findViewById(R.id.speed_selection);

        duplexTv = (TextView) rootView.findViewById(R.id.duplex_tv);
        duplexIndicatorIv = (ImageView) rootView.findViewById(R.id.duplex_indicator_iv);
        duplexSelection = (LinearLayout) rootView.findViewById(R.id.duplex_selection);

        flowControlTv = (TextView) rootView.findViewById(R.id.flow_control_tv);
        flowControlIndicatorIv = (ImageView) rootView.findViewById(R.id.flow_control_indicator_iv);
        flowControlSelection = (LinearLayout) rootView.findViewById(R.id.flow_control_selection);

        mdixTv = (TextView) rootView.findViewById(R.id.mdix_tv);
        mdixIndicatorIv = (ImageView) rootView.findViewById(R.id.mdix_indicator_iv);
        mdixSelection = (LinearLayout) rootView.findViewById(R.id.mdix_selection);

        nextBtn = (Button) rootView.findViewById(R.id.next_btn);

        // The adapter routes single-choice picks to `onItemSelect` and multi-choice changes to
        // `onMultiSelect`; both read `selectedParamsIndex` to decide which field to write.
        paramsRecyclerView = (RecyclerView) rootView.findViewById(R.id.arams_port_setup_rv);
        paramsAdapter = new PortSetupDropdownAdapter();
        paramsAdapter.setOnSingleSelectListener(this::onItemSelect);
        paramsAdapter.setOnMultiItemSelectListener(this::onMultiSelect);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        paramsRecyclerView.setLayoutManager(layoutManager);
        paramsRecyclerView.setAdapter(paramsAdapter);
    }

    /**
     * Only the advertisement list is multi-select. Items are read by position: 0 is 10M half, 1 is
     * 100M half, 2 is 10M full, 3 is 100M full and 4 is 1000M full. This is the same order
     * `reloadTable` uses to mark them, and it needs at least five items. No broadcast is sent
     * here, so the list stays open for further ticks while the labels refresh.
     */
    private void onMultiSelect(List<OptionItem> items) {
        PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;

        switch (selectedParamsIndex) {
            case Advertisement:
                currentPortSetupSetting._10m_half = items.get(0).isSelected();
                currentPortSetupSetting._100m_half = items.get(1).isSelected();
                currentPortSetupSetting._10m_full = items.get(2).isSelected();
                currentPortSetupSetting._100m_full = items.get(3).isSelected();
                currentPortSetupSetting._1000m_full = items.get(4).isSelected();
                break;
            default:
                break;
        }

        reloadTable();
        updateDatas();
    }

    /**
     * Single-choice handler for the profile, speed, duplex, flow control and MDIX lists. Speed,
     * duplex, flow control and MDIX store the chosen item's value directly. Profile values are
     * commands or profile positions, decoded below.
     */
    private void onItemSelect(OptionItem item) {
        PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;

        // index 0 means this is custom profile.
        int currentProfileIndex = 0;
        // Finds the position of the current profile in this port's saved list by matching
        // `profileID`. If nothing matches, the index ends equal to the list size.
        for (PortSetupSetting profileItem : UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings) {
            if (currentPortSetupSetting.profileID == profileItem.profileID) {
                break;
            }

            currentProfileIndex++;
        }

        // value == 0 且 index > 1 -> 删除当前 profile, 然后切换到第一个 profile
        switch (selectedParamsIndex) {
            case Profile:
                // Value 0 deletes the current profile only when it sits at position 2 or later and
                // was found, so slots 0 and 1 are never removed. For example, with saved [custom,
                // last, A, B] and current B at index 3, B is removed and current becomes a copy of
                // slot 0.
                if (item.getValue() == 0 && currentProfileIndex > 1
                        && currentProfileIndex < UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.size()) {
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.remove(currentProfileIndex);
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(0).copy(true);
                    UserSettings.getInstance().save();
                } else if (item.getValue() == 1) {
                    // save (直接把当前的配置保存到对应的 index 上)
                    saveCurrentProfile(portIndex);
                } else if (item.getValue() == 2) {
                    profileSaveAs();
                } else if (item.getValue() > 2) {
                    UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.get(item.getValue() - 3).copy(true);
                }
                break;
            case Speed:
                currentPortSetupSetting.speed = item.getValue();
                break;
            case Duplex:
                currentPortSetupSetting.duplex = item.getValue();
                break;
            case FlowControl:
                currentPortSetupSetting.flowControl = item.getValue();
                break;
            case Mdix:
                currentPortSetupSetting.mdix = item.getValue();
                break;
            default:
                break;
        }

        // The list is refilled before the broadcast, and the fragment's own receiver then
        // collapses it and refreshes the labels.
        reloadTable();

        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        nextBtn.setOnClickListener(this::applyPortSetup);
        pageCloseIv.setOnClickListener(this::pageClose);

        // Toggling only sets the shared flag and broadcasts. The actual copying to the other ports
        // happens in `updateDatas` when the receiver refreshes. `setChecked` in `updateDatas`
        // passes the value already stored, so it does not call this listener again.
        sameForAllPortsSwitch.setOnCheckedChangeListener(this::sameForAllPortsChanged);

        profileSelection.setOnClickListener(this::profileChange);
        autoNegoSwitch.setOnCheckedChangeListener(this::autoNegotiationChange);
        advertSelection.setOnClickListener(this::advertisementChange);
        flowControlSelection.setOnClickListener(this::flowControlChange);
        mdixSelection.setOnClickListener(this::mdixChange);
        speedSelection.setOnClickListener(this::speedChange);
        duplexSelection.setOnClickListener(this::duplexChange);
    }

    private void sameForAllPortsChanged(CompoundButton compoundButton, boolean isChecked) {
        UserSettings.getInstance().allPortSetupSettings.sameForAllPorts = isChecked;
        Intent intent = new Intent();
        intent.setAction("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void profileChange(View view) {
        selectionChange(SelectedRowType.Profile);
    }

    /**
     * The broadcast leads to `updateDatas`, which swaps the visible rows: on shows advertisement,
     * while off shows speed and duplex. The list is closed here as well, because an open
     * advertisement or speed list could belong to a row that is about to be hidden.
     */
    private void autoNegotiationChange(CompoundButton compoundButton, boolean isChecked) {
        // 会改变 recycle 的显示状态
        UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting.autoNegotiation = isChecked;

        Intent intent = new Intent();
        intent.setAction("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);

        paramsRecyclerView.setVisibility(View.GONE);
        this.selectedParamsIndex = SelectedRowType.None;
        updateIndexIndicators();
    }

    private void advertisementChange(View view) {
        selectionChange(SelectedRowType.Advertisement);
    }

    private void flowControlChange(View view) {
        selectionChange(SelectedRowType.FlowControl);
    }

    private void mdixChange(View view) {
        selectionChange(SelectedRowType.Mdix);
    }

    private void speedChange(View view) {
        selectionChange(SelectedRowType.Speed);
    }

    private void duplexChange(View view) {
        selectionChange(SelectedRowType.Duplex);
    }

    /**
     * Every clickable row goes through this one method, so all rows share the same toggle
     * behaviour.
     */
    private void selectionChange(SelectedRowType clickedIndex) {
        processPortSetupParamsIndexChanged(clickedIndex);
    }


    // shut down this page
    private void pageClose(View view) {
        // Only sends "ClosingPortSettings"; this fragment does not remove itself.
        Intent intent = new Intent("ClosingPortSettings");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    // 需要把 PortSetupSettings 应用到实际的硬件上
    private void applyPortSetup(View view) {

        // if sameForAllPortsSetting == true, we need to send out 4 msgs.
        new Thread(() -> {
            if (UserSettings.getInstance().allPortSetupSettings.sameForAllPorts) {
                CommunicationManager.getInstance().send_ethPortSetup(TestPortId.eRJ45_1);
                ThreadUtil.sleep(100L);
                CommunicationManager.getInstance().send_ethPortSetup(TestPortId.eRJ45_2);
                ThreadUtil.sleep(100L);
                CommunicationManager.getInstance().send_ethPortSetup(TestPortId.eRJ45_3);
                ThreadUtil.sleep(100L);
                CommunicationManager.getInstance().send_ethPortSetup(TestPortId.eRJ45_4);
            } else {
                CommunicationManager.getInstance().send_ethPortSetup(portIndex);
            }
        }).start();

        selectedParamsIndex = SelectedRowType.None;
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);

        Intent intent = new Intent("ShowPortIPView");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Resets every arrow to `arrow_r` first, then marks only the open row with `arrow_l`. For
     * None, or any value without a case, every arrow stays `arrow_r`.
     */
    private void updateIndexIndicators() {
        profileIndicatorIv.setImageResource(R.mipmap.arrow_r);
        advertIndicatorIv.setImageResource(R.mipmap.arrow_r);
        flowControlIndicatorIv.setImageResource(R.mipmap.arrow_r);
        mdixIndicatorIv.setImageResource(R.mipmap.arrow_r);
        speedIndicatorIv.setImageResource(R.mipmap.arrow_r);
        duplexIndicatorIv.setImageResource(R.mipmap.arrow_r);

        switch (selectedParamsIndex) {
            case Profile:
                profileIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Advertisement:
                advertIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case FlowControl:
                flowControlIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Mdix:
                mdixIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Speed:
                speedIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Duplex:
                duplexIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
        }
    }

    /**
     * Rebuilds every label and switch from the current port's `currentSetting`. Auto-negotiation
     * decides which rows are visible: on shows advertisement and hides speed and duplex, while off
     * does the reverse.
     */
    private void updateDatas() {
        PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;
        boolean isSameForAllPorts = UserSettings.getInstance().allPortSetupSettings.sameForAllPorts;
        sameForAllPortsSwitch.setChecked(isSameForAllPorts);
        profileNameTv.setText(currentPortSetupSetting.profileName);
        autoNegoSwitch.setChecked(currentPortSetupSetting.autoNegotiation);

        if (currentPortSetupSetting.autoNegotiation) {
            autoNegoTv.setText(R.string.on);
            advertSelection.setVisibility(View.VISIBLE);
            speedSelection.setVisibility(View.GONE);
            duplexSelection.setVisibility(View.GONE);
        } else {
            autoNegoTv.setText(R.string.custom);
            advertSelection.setVisibility(View.GONE);
            speedSelection.setVisibility(View.VISIBLE);
            duplexSelection.setVisibility(View.VISIBLE);
        }

        advertTv.setText(this.advertisementDropdown.getText(currentPortSetupSetting.advertisement));
        flowControlTv.setText(this.flowControlDropdown.getText(currentPortSetupSetting.flowControl));
        mdixTv.setText(this.mdixDropdown.getText(currentPortSetupSetting.mdix));
        speedTv.setText(this.ethSpeedDropdown.getText(currentPortSetupSetting.speed));
        duplexTv.setText(this.duplexDropdown.getText(currentPortSetupSetting.duplex));

        // This has a side effect on every refresh while ports are shared: the other three ports
        // get a copy of this port's setting. For example, with `portIndex` eRJ45_2, ports 1, 3 and
        // 4 are overwritten and port 2 keeps its own object. This is why switching
        // `sameForAllPorts` on immediately overwrites the others.
        if (UserSettings.getInstance().allPortSetupSettings.sameForAllPorts) {
            if (portIndex != TestPortId.eRJ45_1)
                UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(TestPortId.eRJ45_1).currentSetting = currentPortSetupSetting.copy(true);
            if (portIndex != TestPortId.eRJ45_2)
                UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(TestPortId.eRJ45_2).currentSetting = currentPortSetupSetting.copy(true);
            if (portIndex != TestPortId.eRJ45_3)
                UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(TestPortId.eRJ45_3).currentSetting = currentPortSetupSetting.copy(true);
            if (portIndex != TestPortId.eRJ45_4)
                UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(TestPortId.eRJ45_4).currentSetting = currentPortSetupSetting.copy(true);
        }
    }

    /**
     * The dialog callback receives the entered name. It appends a named copy of the current
     * setting to this port's saved list and makes a copy of that the current setting. It then
     * persists and broadcasts so the labels update. The new profile lands at the end of the list,
     * so in the profile dropdown it appears after all existing entries.
     */
    private void profileSaveAs() {
        SavePortSetupProfileDialog dialog = new SavePortSetupProfileDialog(getContext(), (profileName) -> {
            PortSetupSetting newProfile = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting.copy(false);
            newProfile.profileName = profileName;
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings.add(newProfile);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting = newProfile.copy(true);
            UserSettings.getInstance().save();
            Intent intent = new Intent("PortSetupParamsValueChanged");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        });

        FixedAlertDialog.showDialog(dialog, getActivity());
    }

    /**
     * The position is looked up in `portIndex`'s list but written into `destPort`'s list, and the
     * saved data comes from `destPort`'s own `currentSetting`. Every branch that uses slot 1 needs
     * `destPort`'s list to hold at least two entries, or `set` throws `IndexOutOfBoundsException`.
     */
    private void saveCurrentProfile(TestPortId destPort) {
        PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;

        // 查找当前 profile 在已保存列表中的索引
        int currentProfileIndex = 0;
        for (PortSetupSetting profileItem : UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).savedPortSetupSettings) {
            if (currentPortSetupSetting.profileID == profileItem.profileID) {
                break;
            }

            currentProfileIndex++;
        }

        // 找到索引位置 置数据
        if (currentProfileIndex == 0) {
            PortSetupSetting newProfile = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).currentSetting.copy(false);
            newProfile.profileName = getString(R.string.last_configuration);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).savedPortSetupSettings.set(1, newProfile);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).currentSetting = newProfile.copy(true);
        } else if (UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).savedPortSetupSettings.size() > currentProfileIndex) {
            PortSetupSetting newProfile = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).currentSetting.copy(true);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).savedPortSetupSettings.set(currentProfileIndex, newProfile);
        } else {
            PortSetupSetting newProfile = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).currentSetting.copy(true);
            UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(destPort).savedPortSetupSettings.set(1, newProfile);
        }

        UserSettings.getInstance().save();
    }

    /**
     * Pushes the current value into the dropdown of the open row and hands it to the adapter; for
     * None the list keeps its old contents. The advertisement list marks the five speed-and-duplex
     * flags in the same order that `onMultiSelect` reads them.
     */
    private void reloadTable() {
        PortSetupSetting currentPortSetupSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex).currentSetting;

        switch (selectedParamsIndex) {
            case Advertisement:
                autoNegotiationDropdown.selectHalf10(currentPortSetupSetting._10m_half);
                autoNegotiationDropdown.selectHalf100(currentPortSetupSetting._100m_half);
                autoNegotiationDropdown.selectFull10(currentPortSetupSetting._10m_full);
                autoNegotiationDropdown.selectFull100(currentPortSetupSetting._100m_full);
                autoNegotiationDropdown.selectFull1000(currentPortSetupSetting._1000m_full);
                paramsAdapter.setDropdown(autoNegotiationDropdown);

                break;
            case Profile:
                // The profile list is rebuilt on each call, because saved profiles can be added or
                // removed between openings.
                ProfileDropdown profileDropdown = getProfileDropdown();
                paramsAdapter.setDropdown(profileDropdown);
                break;
            case Speed:
                this.ethSpeedDropdown.setSelected(currentPortSetupSetting.speed);
                paramsAdapter.setDropdown(this.ethSpeedDropdown);
                break;
            case Duplex:
                this.duplexDropdown.setSelected(currentPortSetupSetting.duplex);
                paramsAdapter.setDropdown(this.duplexDropdown);
                break;
            case FlowControl:
                this.flowControlDropdown.setSelected(currentPortSetupSetting.flowControl);
                paramsAdapter.setDropdown(this.flowControlDropdown);
                break;
            case Mdix:
                this.mdixDropdown.setSelected(currentPortSetupSetting.mdix);
                paramsAdapter.setDropdown(this.mdixDropdown);
                break;
        }
    }


    // need to get dynamic profile config
    private ProfileDropdown getProfileDropdown() {
        // The new dropdown's own entries come first, and `baseValue` is their count. Each saved
        // profile is then appended with value `baseValue + i`. For example, with a base of 3 and
        // profiles [custom, last, A], the values are 3, 4 and 5. Every profile whose `profileID`
        // equals the current one is marked selected.
        ProfileDropdown dropdown = new ProfileDropdown();
        PortSetupSettings settings = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(portIndex);
        PortSetupSetting currentConfig = settings.currentSetting;

        ArrayList<PortSetupSetting> profiles = settings.savedPortSetupSettings;
        int profilesSize = profiles.size();
        int baseValue = dropdown.size();
        List<OptionItem> additionalDropdown = new ArrayList<>();
        for (int i = 0; i < profilesSize; i++) {
            PortSetupSetting tmpProfile = profiles.get(i);
            OptionItem item = new OptionItem(baseValue + i, tmpProfile.profileName);
            if (tmpProfile.profileID == currentConfig.profileID) {
                item.setSelected(true);
            }

            additionalDropdown.add(item);
        }

        dropdown.addAll(additionalDropdown);

        return dropdown;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_eth_port_setup;
    }

}
