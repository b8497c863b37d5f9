/*
 * Edits the IP, PPPoE and VLAN settings of one test port, held in the UserSettings singleton as
 * the port's currentSetting plus a list of saved profiles. Control runs through local broadcasts:
 * tapping a selector row sends PortSetupParamsIndexChanged with a SelectedRowType, the receiver
 * opens a single shared dropdown list filled by reloadTable, and a pick in onItemSelect writes
 * currentSetting and sends PortSetupParamsValueChanged. That broadcast closes the list, redraws
 * every view through updateDatas and mirrors the setting to the other ports through
 * syncToAllPorts. Text fields and switches write straight into currentSetting, and profiles are
 * written to storage by UserSettings.save when saved, deleted, saved as, or when a connect
 * broadcast for the port arrives.
 */
package com.rennebex.netbox.portsetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseFragment;
import com.rennebex.netbox.Model.PPPoeAuthorizationEnum;
import com.rennebex.netbox.Model.PortIPSetting;
import com.rennebex.netbox.Model.PortIPSettings;
import com.rennebex.netbox.Model.PortSetupSetting;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VLANType;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;
import com.rennebex.netbox.portsetup.adapter.PortSetupDropdownAdapter;
import com.rennebex.netbox.portsetup.dialog.SavePortSetupProfileDialog;
import com.rennebex.netbox.portsetup.entity.AuthorizationDropdown;
import com.rennebex.netbox.portsetup.entity.DHCPModeDropdown;
import com.rennebex.netbox.portsetup.entity.IPv4AddressDropdown;
import com.rennebex.netbox.portsetup.entity.IPv6AddressDropdown;
import com.rennebex.netbox.portsetup.entity.ModeDropdown;
import com.rennebex.netbox.portsetup.entity.OptionItem;
import com.rennebex.netbox.portsetup.entity.ProfileDropdown;
import com.rennebex.netbox.portsetup.entity.VLANTypeDropdown;
import com.rennebex.netbox.portsetup.enums.SelectedRowType;
import com.rennebex.netbox.portsetup.listener.OnEditDidEndingListener;
import com.rennebex.netbox.utils.IPUtil;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.ToastUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PortSetupIpFragment extends BaseFragment {

    /**
     * One adapter serves every dropdown; reloadTable swaps in the dropdown for the row named by
     * selectedParamsIndex.
     */
    private PortSetupDropdownAdapter paramsAdapter;
    /**
     * Which selector row currently has its dropdown list open; None means the list is hidden and
     * no arrow points left.
     */
    private SelectedRowType selectedParamsIndex = SelectedRowType.None;
    /**
     * The port whose settings every handler reads and writes; it stays eSFP_1G only until
     * initDatas reads the fragment argument, and PortSettingsIndexChanged replaces it later.
     */
    private NetboxMsgFormat.TestPortId portIndex = NetboxMsgFormat.TestPortId.eSFP_1G;

    /**
     * Mirrors allPortIPSettings.sameForAllPorts; updateDatas sets it from the stored flag and
     * sameForAllPortsChanged writes the user's choice back.
     */
    private Switch sameForAllPortsSwitch;
    private ImageView pageCloseIv;
    private TextView profileTv;
    private ImageView profileIndicatorIv;
    private LinearLayout profileSelection;

    private RecyclerView paramsRecyclerView;
    private LinearLayout modeSelection;
    private LinearLayout ipAddressSelection;
    private TextView modeTv;
    private ImageView modeIndicatorIv;
    private TextView ipAddressTv;
    private ImageView ipAddressIndicatorIv;
    private LinearLayout dhcpModeSelection;
    private TextView dhcpModeTv;
    private Switch dhcpRenewalSwitch;
    private LinearLayout dhcpRenewalSelection;
    private Switch gatewayAndDnsSwitch;
    private LinearLayout gatewayAndDnsSelection;

    private LinearLayout dhcpIpSettingGroup;
    private EditText localIpEv;
    private EditText subnetEv;
    private EditText gatewayEv;
    private Switch gatewaySwitch;
    private LinearLayout staticIpSettingGroup;
    private EditText dnsPrimaryEv;
    private Switch dnsPrimarySwitch;
    private TextView dnsSecondaryEv;
    private Switch dnsSecondarySwitch;
    private LinearLayout dnsInfoGroup;
    private LinearLayout ipSetupView, pppoeSetupView;
    private LinearLayout authorizationSelection;
    private TextView authorizationLabel;
    private EditText userIDField;
    private EditText passwordField;
    private LinearLayout vlanView;
    private LinearLayout vlan1View;
    private LinearLayout vlan2View;
    private Switch vlan1Switcher;
    private Switch vlan2Switcher;
    private EditText ceVlanIDFiled;
    private EditText vlan1PriorityField;
    private LinearLayout vlan1TypeSelection;
    private TextView vlan1TypeLabel;
    private EditText seVlanIDField;
    private EditText vlan2PriorityField;
    private LinearLayout vlan2TypeSelection;
    private TextView vlan2TypeLabel;

    /**
     * These dropdowns live as long as the fragment: updateDatas uses getText to turn stored
     * numbers into labels, and reloadTable marks the stored value with setSelected before handing
     * one to the adapter.
     */
    private ModeDropdown modeDropdown = new ModeDropdown();
    private IPv4AddressDropdown ipv4AddressDropdown = new IPv4AddressDropdown();
    private IPv6AddressDropdown ipv6AddressDropdown = new IPv6AddressDropdown();
    private DHCPModeDropdown dhcpModeDropdown = new DHCPModeDropdown();
    private AuthorizationDropdown authorizationDropdown = new AuthorizationDropdown();
    /**
     * Both VLAN type rows share this one instance, so reloadTable sets its selection from
     * vlan1Type or vlan2Type each time it is shown.
     */
    private VLANTypeDropdown vlanTypeDropdown = new VLANTypeDropdown();

    /**
     * Shown only for static IPv6, where it takes the place of the subnet field.
     */
    private EditText prefixLengthFiled;
    private LinearLayout prefixLengthView, subnetView;

    /**
     * Reads the port passed through newInstance and draws its settings; because updateDatas
     * touches the views, this needs initViews to have run first.
     */
    @Override
    public void initDatas() {
        super.initDatas();
        portIndex = (NetboxMsgFormat.TestPortId) getArguments().getSerializable("currentPortIndex");
        updateDatas();
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // These four actions are the ones dataReceiver dispatches; any other action reaching it
        // goes to the base receiver.
        itFilter.addAction("PortSettingsIndexChanged");
        itFilter.addAction("PortSetupParamsIndexChanged");
        itFilter.addAction("PortSetupParamsValueChanged");
        itFilter.addAction("PortConnectBtnClicked");
    }

    /**
     * A switch to another port closes any open dropdown and redraws from that port's
     * currentSetting.
     */
    private void processPortSettingsIndexChanged(Intent intent){
        portIndex = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra("TestPortId");
        selectedParamsIndex = SelectedRowType.None;
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
    }
    /**
     * Tapping a row toggles its list: a first tap on Mode opens the mode list, a second tap on
     * Mode closes it, and a tap on IpAddress while Mode is open switches the list to the address
     * choices.
     */
    private void processPortSetupParamsIndexChanged(Intent intent){
        SelectedRowType type = (SelectedRowType) intent.getSerializableExtra("PORT_SETUP_SELECT_TYPE");
        if (selectedParamsIndex != type) {
            selectedParamsIndex = type;
            // reloadTable runs after selectedParamsIndex changes because it picks the dropdown by
            // that field.
            reloadTable();
            paramsRecyclerView.setVisibility(View.VISIBLE);
        }else{
            selectedParamsIndex = SelectedRowType.None;
            paramsRecyclerView.setVisibility(View.GONE);
        }
        updateDatas();
        updateIndexIndicators();
    }
    /**
     * Sent after any value edit, including by this fragment itself, so this is the common point
     * where the list closes, the page redraws and the all-ports mirror runs.
     */
    private void processPortSetupParamsValueChanged(Intent intent){
        selectedParamsIndex = SelectedRowType.None;
        updateDatas();
        updateIndexIndicators();
        paramsRecyclerView.setVisibility(View.GONE);
        syncToAllPorts();
    }
    /**
     * Saves the profile of the port being connected so the connect uses a stored configuration.
     */
    private void processPortConnectBtnClicked(Intent intent){
        NetboxMsgFormat.TestPortId paramsPortID = (NetboxMsgFormat.TestPortId) intent.getSerializableExtra("TestPortId");
        // Ports numbered below eSFP_1G can share settings, so with sameForAllPorts on any of them
        // triggers a save here even when this fragment shows another port; eSFP_1G and above are
        // saved only by the fragment showing that port.
        if (paramsPortID.getNumber() < NetboxMsgFormat.TestPortId.eSFP_1G.getNumber()) {
            if (paramsPortID.getNumber() == portIndex.getNumber() || UserSettings.getInstance().allPortIPSettings.sameForAllPorts) {
                saveCurrentProfile(paramsPortID);
            }
        }else{
            if (paramsPortID.getNumber() == portIndex.getNumber()) {
                saveCurrentProfile(paramsPortID);
            }
        }
    }

    /**
     * The port travels as a serializable argument under currentPortIndex, which initDatas reads
     * back.
     */
    public static PortSetupIpFragment newInstance(NetboxMsgFormat.TestPortId portIndex) {
        PortSetupIpFragment fragment = new PortSetupIpFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentPortIndex", portIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_port_setup_ip;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        sameForAllPortsSwitch = (Switch) rootView.findViewById(R.id.same_for_all_ports_switch);
        pageCloseIv = (ImageView) rootView.findViewById(R.id.page_close_iv);
        profileTv = (TextView) rootView.findViewById(R.id.profile_tv);
        profileIndicatorIv = (ImageView) rootView.findViewById(R.id.profile_indicator_iv);
        profileSelection = (LinearLayout) rootView.findViewById(R.id.profile_selection);
        modeTv = (TextView) rootView.findViewById(R.id.mode_tv);
        modeIndicatorIv = (ImageView) rootView.findViewById(R.id.mode_indicator_iv);
        modeSelection = (LinearLayout) rootView.findViewById(R.id.mode_selection);
        ipAddressTv = (TextView) rootView.findViewById(R.id.ip_address_tv);
        ipAddressIndicatorIv = (ImageView) rootView.findViewById(R.id.ip_address_indicator_iv);
        ipAddressSelection = (LinearLayout) rootView.findViewById(R.id.ip_address_selection);
        dhcpModeTv = (TextView) rootView.findViewById(R.id.dhcp_mode_tv);
        dhcpModeSelection = (LinearLayout) rootView.findViewById(R.id.dhcp_mode_selection);
        dhcpRenewalSwitch = (Switch) rootView.findViewById(R.id.dhcp_renewal_switch);
        dhcpRenewalSelection = (LinearLayout) rootView.findViewById(R.id.dhcp_renewal_selection);
        gatewayAndDnsSwitch = (Switch) rootView.findViewById(R.id.gateway_and_dns_switch);
        gatewayAndDnsSelection = (LinearLayout) rootView.findViewById(R.id.gateway_and_dns_selection);

        dhcpIpSettingGroup = (LinearLayout) rootView.findViewById(R.id.dhcp_ip_setting);
        localIpEv = (EditText) rootView.findViewById(R.id.local_ip_ev);
        subnetEv = (EditText) rootView.findViewById(R.id.subnet_ev);
        gatewayEv = (EditText) rootView.findViewById(R.id.gateway_ev);
        gatewaySwitch = (Switch) rootView.findViewById(R.id.gateway_switch);
        staticIpSettingGroup = (LinearLayout) rootView.findViewById(R.id.static_ip_setting);
        dnsPrimaryEv = (EditText) rootView.findViewById(R.id.dns_primary_ev);
        dnsPrimarySwitch = (Switch) rootView.findViewById(R.id.dns_primary_switch);
        dnsSecondaryEv = (TextView) rootView.findViewById(R.id.dns_secondary_ev);
        dnsSecondarySwitch = (Switch) rootView.findViewById(R.id.dns_secondary_switch);
        dnsInfoGroup = (LinearLayout) rootView.findViewById(R.id.dns_info);
        paramsRecyclerView = (RecyclerView) rootView.findViewById(R.id.ip_setup_recycle_view);

        ipSetupView = (LinearLayout) rootView.findViewById(R.id.ipSetupView);
        pppoeSetupView = (LinearLayout) rootView.findViewById(R.id.pppoeSetupView);
        authorizationSelection = (LinearLayout) rootView.findViewById(R.id.authorization_selection);
        authorizationLabel = (TextView) rootView.findViewById(R.id.authorization_tv);
        userIDField = (EditText) rootView.findViewById(R.id.userID_ev);
        passwordField = (EditText) rootView.findViewById(R.id.password_ev);

        vlanView = (LinearLayout) rootView.findViewById(R.id.vlanView);
        vlan1Switcher = (Switch) rootView.findViewById(R.id.vlan1_switch);
        vlan2Switcher = (Switch) rootView.findViewById(R.id.vlan2_switch);
        vlan1View = (LinearLayout) rootView.findViewById(R.id.vlan1View);
        ceVlanIDFiled = (EditText) rootView.findViewById(R.id.ceVlanID_ev);
        vlan1PriorityField = (EditText) rootView.findViewById(R.id.vlan1Priority_ev);
        vlan1TypeSelection = (LinearLayout) rootView.findViewById(R.id.vlan1Type_Selection);
        vlan1TypeLabel = (TextView) rootView.findViewById(R.id.vlan1Type_tv);
        vlan2View = (LinearLayout) rootView.findViewById(R.id.vlan2View);
        seVlanIDField = (EditText) rootView.findViewById(R.id.seVlanID_ev);
        vlan2PriorityField = (EditText) rootView.findViewById(R.id.vlan2Priority_ev);
        vlan2TypeSelection = (LinearLayout) rootView.findViewById(R.id.vlan2Type_Selection);
        vlan2TypeLabel = (TextView) rootView.findViewById(R.id.vlan2Type_tv);

        // Selection in the list comes back to onItemSelect, which interprets the picked value by
        // the row that is open.
        paramsAdapter = new PortSetupDropdownAdapter();
        paramsAdapter.setOnSingleSelectListener(this::onItemSelect);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        paramsRecyclerView.setLayoutManager(mLayoutManager);
        paramsRecyclerView.setAdapter(paramsAdapter);

        subnetView = (LinearLayout) rootView.findViewById(R.id.subnetView);
        prefixLengthView = (LinearLayout) rootView.findViewById(R.id.prefixLengthView);
        prefixLengthFiled = (EditText) rootView.findViewById(R.id.prefixLengthFiled);
    }

    /**
     * Applies a picked dropdown value to the open row's field of currentSetting, then broadcasts
     * PortSetupParamsValueChanged so the page redraws and the list closes.
     */
    private void onItemSelect(OptionItem profileItemSelected) {
        PortIPSetting currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting;
        int index = 0;
        // The current profile is looked up by ID in this port's saved IP profiles. If no ID
        // matches, index ends equal to that list's size.
        for (PortIPSetting profile : UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings) {
            if (currentSetting.profileID == profile.profileID) {
                break;
            }
            index++;
        }

        // Each case maps the option's numeric value onto the field for the open row; for
        // Authorization and the VLAN types the value is used as an enum ordinal, so option values
        // must follow enum order.
        switch (selectedParamsIndex) {
            case Profile: {
                // Profile values 0, 1 and 2 are commands (delete, save, save as) and larger values
                // pick a saved profile.
                int selectedIndex = profileItemSelected.getValue();
                if (selectedIndex == 0) {
                    // The first two saved entries can never be deleted because index must exceed
                    // 1, and a current profile with no matching ID leaves index at the list size,
                    // which the upper bound rejects; after a delete the current setting falls back
                    // to a copy of entry 0.
                    if (index > 1 && index < UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings.size()) {
                        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings.remove(index);
                        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings.get(0).copy(true);
                        UserSettings.getInstance().save();
                    }
                } else if (selectedIndex == 1) {
                    // Saving goes through the same routine used on connect, so it overwrites the
                    // matching saved entry in place.
                    saveCurrentProfile(portIndex);
                } else if (selectedIndex == 2) {
                    profileSaveAs();
                } else if (selectedIndex > 2) {
                    // Saved profiles appear after the command entries, so value 3 selects
                    // savedPortSetupSettings[0], value 4 selects [1], and so on; this matches
                    // getProfileDropdown as long as a fresh ProfileDropdown holds three items.
                    // Choosing a profile is not saved to storage here.
                    UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings.get(profileItemSelected.getValue() - 3).copy(true);
                }
            }
            break;
            case Mode:
                // Mode value 2 is PPPoE: on any port other than eRJ45_1 the mode is forced back to
                // 0 (IPv4), while with sameForAllPorts on the current mode is left unchanged; both
                // cases show a toast.
                if (portIndex != NetboxMsgFormat.TestPortId.eRJ45_1 && profileItemSelected.getValue() == 2) {
                    currentSetting.mode = 0;
                    ToastUtil.show(getString(R.string.Only_Eth_1G_port_supports_PPPoE_now));
                } else if (sameForAllPortsSwitch.isChecked() && profileItemSelected.getValue() == 2) {
                    ToastUtil.show(getString(R.string.only_eth_1g_supports_pppoe_now_pls_turn_off_same_for_all));
                } else {
                    currentSetting.mode = profileItemSelected.getValue();
                }
                break;
            case IpAddress:
                currentSetting.ipAddress = profileItemSelected.getValue();
                break;
            case Authorization:
                currentSetting.authorization = PPPoeAuthorizationEnum.values()[profileItemSelected.getValue()];
                break;
            case VLAN1Type:
                currentSetting.vlan1Type = VLANType.values()[profileItemSelected.getValue()];
                break;
            case VLAN2Type:
                currentSetting.vlan2Type = VLANType.values()[profileItemSelected.getValue()];
                break;
            default:
                break;
        }
        {
            Intent intent = new Intent("PortSetupParamsValueChanged");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Fills the shared adapter for the row in selectedParamsIndex, marking the stored value as
     * selected so the list opens on the current choice.
     */
    private void reloadTable() {
        PortIPSetting currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting;
        switch (selectedParamsIndex) {
            case Profile: {
                ProfileDropdown profileDropdown = getProfileDropdown();
                paramsAdapter.setDropdown(profileDropdown);
            }
            break;
            case Mode:
                modeDropdown.setSelected(currentSetting.mode);
                paramsAdapter.setDropdown(modeDropdown);
                break;
            case IpAddress:
                // The address choices depend on the mode: mode 0 (IPv4) uses the IPv4 list and
                // every other mode, PPPoE included, uses the IPv6 list.
                if (currentSetting.mode == 0) {
                    ipv4AddressDropdown.setSelected(currentSetting.ipAddress);
                    paramsAdapter.setDropdown(ipv4AddressDropdown);
                } else {
                    ipv6AddressDropdown.setSelected(currentSetting.ipAddress);
                    paramsAdapter.setDropdown(ipv6AddressDropdown);
                }
                break;
            case Authorization:
                authorizationDropdown.setSelected(currentSetting.authorization.ordinal());
                paramsAdapter.setDropdown(authorizationDropdown);
                break;
            case VLAN1Type:
                vlanTypeDropdown.setSelected(currentSetting.vlan1Type.ordinal());
                paramsAdapter.setDropdown(vlanTypeDropdown);
                break;
            case VLAN2Type:
                vlanTypeDropdown.setSelected(currentSetting.vlan2Type.ordinal());
                paramsAdapter.setDropdown(vlanTypeDropdown);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new profile list each time: the dropdown's own entries first, then one entry per
     * saved profile, with the one whose ID matches currentSetting marked selected.
     */
    private ProfileDropdown getProfileDropdown() {
        ProfileDropdown profileDropdown = new ProfileDropdown();

        PortIPSettings portIPSettings = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex);
        PortIPSetting currentProfile = portIPSettings.currentSetting;
        ArrayList<PortIPSetting> savedProfiles = portIPSettings.savedPortSetupSettings;
        int customCount = savedProfiles.size();
        // Saved profiles are numbered from the dropdown's starting size, so with three starting
        // entries the first saved profile gets value 3.
        int index = profileDropdown.size();
        List<OptionItem> sub = new ArrayList<>();
        for (int i = 0; i < customCount; i++) {
            PortIPSetting item = savedProfiles.get(i);
            OptionItem optionItem = new OptionItem(index + i, item.profileName);
            if (item.profileID == currentProfile.profileID) {
                optionItem.setSelected(true);
            }
            sub.add(optionItem);
        }
        profileDropdown.addAll(sub);
        return profileDropdown;
    }

    /**
     * Switches and row taps broadcast their change so the page redraws; the text watchers write
     * straight into currentSetting without a broadcast, so typing does not redraw the page.
     */
    @Override
    public void initListeners() {
        super.initListeners();

        pageCloseIv.setOnClickListener(this::pageClose);
        dnsSecondarySwitch.setOnCheckedChangeListener(this::dnsSecondaryOnChange);
        dnsPrimarySwitch.setOnCheckedChangeListener(this::dnsPrimaryOnChange);
        gatewaySwitch.setOnCheckedChangeListener(this::gatewayOnChange);
        ipAddressSelection.setOnClickListener(this::ipAddressChange);
        modeSelection.setOnClickListener(this::modeChange);
        gatewayAndDnsSwitch.setOnCheckedChangeListener(this::gatewayAndDnsCustomChange);
        dhcpRenewalSwitch.setOnCheckedChangeListener(this::dhcpRenewalChange);
        authorizationSelection.setOnClickListener(this::authorizationChanged);
        vlan1TypeSelection.setOnClickListener(this::vlan1TypeChanged);
        vlan1Switcher.setOnCheckedChangeListener(this::vlan1OnChange);
        vlan2TypeSelection.setOnClickListener(this::vlan2TypeChanged);
        vlan2Switcher.setOnCheckedChangeListener(this::vlan2OnChange);
        profileSelection.setOnClickListener(this::profileChange);
        sameForAllPortsSwitch.setOnCheckedChangeListener(this::sameForAllPortsChanged);
        // Address, subnet, prefix, gateway and DNS edits also run syncToAllPorts so the mirrored
        // ports follow each keystroke.
        localIpEv.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.localIP = editable.toString();
                syncToAllPorts();
            }
        });
        subnetEv.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.subnet = editable.toString();
                syncToAllPorts();
            }
        });
        prefixLengthFiled.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or partial input keeps the previous prefix length
                try {
                    UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.prefixLength = Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                syncToAllPorts();
            }
        });
        gatewayEv.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.gateway = editable.toString();
                syncToAllPorts();
            }
        });
        dnsPrimaryEv.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.dnsPrimary = editable.toString();
                syncToAllPorts();
            }
        });
        dnsSecondaryEv.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.dnsSecondary = editable.toString();
                syncToAllPorts();
            }
        });
        // User ID, password and the VLAN fields are stored only for this port; they reach other
        // ports only when another field triggers syncToAllPorts and copies the whole setting.
        userIDField.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.userID = editable.toString();
            }
        });
        passwordField.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.password = editable.toString();
            }
        });
        ceVlanIDFiled.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.ceVlanID = editable.toString();
            }
        });
        vlan1PriorityField.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.vlan1Priority = editable.toString();
            }
        });
        seVlanIDField.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.seVlanID = editable.toString();
            }
        });
        vlan2PriorityField.addTextChangedListener(new OnEditDidEndingListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.vlan2Priority = editable.toString();
            }
        });
    }

    /**
     * Copies the eRJ45_1 setting to the next three ports when sameForAllPorts is on, changing only
     * the local address; the copies live in memory and are not saved here.
     */
    private void syncToAllPorts(){
        if(!UserSettings.getInstance().allPortIPSettings.sameForAllPorts) return;
        PortIPSetting currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting;

        if (UserSettings.getInstance().allPortIPSettings.sameForAllPorts == false) {
            return;
        }
        // Only edits made on eRJ45_1 spread to the others, so changes shown on another port stay
        // local to it.
        if (portIndex != NetboxMsgFormat.TestPortId.eRJ45_1) {
            return;
        }
        // Entries 1 to 3 of portIPSettings each get their own copy, and any earlier setting of
        // those ports is replaced.
        UserSettings.getInstance().allPortIPSettings.portIPSettings[1].currentSetting = currentSetting.copy(true);
        UserSettings.getInstance().allPortIPSettings.portIPSettings[2].currentSetting = currentSetting.copy(true);
        UserSettings.getInstance().allPortIPSettings.portIPSettings[3].currentSetting = currentSetting.copy(true);
        // ipAddress 1 is the static choice; with DHCP the copies keep the same local address text.
        if (currentSetting.ipAddress == 1) {
            if (IPUtil.isIpv4(currentSetting.localIP)) {
                String[] array = currentSetting.localIP.split("\\.");
                UserSettings.getInstance().allPortIPSettings.portIPSettings[1].currentSetting.localIP = array[0] + "." + array[1] + "." + array[2] + "." + (NumberUtil.parseInt(array[3]) +1);
                UserSettings.getInstance().allPortIPSettings.portIPSettings[2].currentSetting.localIP = array[0] + "." + array[1] + "." + array[2] + "." + (NumberUtil.parseInt(array[3]) +2);
                UserSettings.getInstance().allPortIPSettings.portIPSettings[3].currentSetting.localIP = array[0] + "." + array[1] + "." + array[2] + "." + (NumberUtil.parseInt(array[3]) +3);
            }else if (IPUtil.isIpv6(currentSetting.localIP)) {
                // For IPv6 every group but the last is copied with its colon, and the last group
                // gets the port offset added: fe80::1 splits into fe80, an empty group and 1, so
                // port 1 gets fe80::2.
                String[] array = currentSetting.localIP.split(":");
                for(int i = 1; i <4; i ++) {
                    UserSettings.getInstance().allPortIPSettings.portIPSettings[i].currentSetting.localIP = "";
                    for (int n = 0; n < (array.length -1); n++) {
                        UserSettings.getInstance().allPortIPSettings.portIPSettings[i].currentSetting.localIP += array[n] + ":";
                    }
                    // %x writes the raised last group as lowercase hexadecimal.
                    UserSettings.getInstance().allPortIPSettings.portIPSettings[i].currentSetting.localIP += String.format("%x",NumberUtil.parseInt(array[array.length -1], 16) + i);
                }
            }
        }
    }

    /**
     * Stores the given port's currentSetting into its saved profile list and writes UserSettings
     * to storage; the list needs at least two entries because slot 1 may be overwritten.
     */
    private void saveCurrentProfile(NetboxMsgFormat.TestPortId portID) {
        PortIPSetting currentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).currentSetting;

        // profile last_configuration
        int index = 0;
        // index becomes the position of the saved profile with the current ID, or the list size if
        // none matches.
        for (PortIPSetting item : UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).savedPortSetupSettings) {
            if (currentSetting.profileID == item.profileID) {
                break;
            }
            index++;
        }
        // When the current profile is entry 0, entry 0 stays untouched and its values are saved
        // into slot 1 under the last_configuration name, which then becomes the current profile;
        // this keeps entry 0 as the fixed base that a delete falls back to.
        if (index == 0) {
            PortIPSetting newItem = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).currentSetting.copy(false);
            newItem.profileName = getString(R.string.last_configuration);
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).savedPortSetupSettings.set(1, newItem);
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).currentSetting = newItem.copy(true);
        }
        else if(UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).savedPortSetupSettings.size() > index) {
            PortIPSetting newItem = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).currentSetting.copy(true);
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).savedPortSetupSettings.set(index, newItem);
        }
        else{
            PortIPSetting newItem = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).currentSetting.copy(true);
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portID).savedPortSetupSettings.set(1, newItem);
        }
        UserSettings.getInstance().save();
    }

    /**
     * Redraws every view from the port's currentSetting: mode and address type choose which groups
     * are visible, then every field and switch is filled.
     */
    private void updateDatas() {
        PortIPSetting paramsSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting;
        boolean sameForAllPorts = UserSettings.getInstance().allPortIPSettings.sameForAllPorts;

        // setChecked here and below calls the checked-change listeners when the state differs, and
        // those store the value and broadcast again; on the next redraw the states already match,
        // so the cycle stops.
        sameForAllPortsSwitch.setChecked(sameForAllPorts);

        profileTv.setText(paramsSetting.profileName);
        modeTv.setText(modeDropdown.getText(paramsSetting.mode));

        // Modes 0, 1 and 2 are IPv4, IPv6 and PPPoE; a mode outside these changes only the mode
        // label and leaves visibility as it was.
        if (paramsSetting.mode == 0) { // IPv4
            ipAddressTv.setText(ipv4AddressDropdown.getText(paramsSetting.ipAddress));
            ipSetupView.setVisibility(View.VISIBLE);
            pppoeSetupView.setVisibility(View.GONE);
            vlanView.setVisibility(View.GONE);

            // With an ipAddress other than 0 or 1 the address groups keep their previous
            // visibility.
            if (paramsSetting.ipAddress == 0) { // Dhcp
                staticIpSettingGroup.setVisibility(View.GONE);
                dhcpIpSettingGroup.setVisibility(View.VISIBLE);
                dnsInfoGroup.setVisibility(View.GONE);
            } else if (paramsSetting.ipAddress == 1) {// Static
                staticIpSettingGroup.setVisibility(View.VISIBLE);
                dhcpIpSettingGroup.setVisibility(View.GONE);
                dnsInfoGroup.setVisibility(View.VISIBLE);
                prefixLengthView.setVisibility(View.GONE);
                subnetView.setVisibility(View.VISIBLE);
            }
        } else if (paramsSetting.mode == 1) { // IPv6
            ipAddressTv.setText(ipv6AddressDropdown.getText(paramsSetting.ipAddress));
            ipSetupView.setVisibility(View.VISIBLE);
            pppoeSetupView.setVisibility(View.GONE);
            dnsInfoGroup.setVisibility(View.VISIBLE);
            vlanView.setVisibility(View.VISIBLE);

            if (paramsSetting.ipAddress == 0) { // Dhcp
                staticIpSettingGroup.setVisibility(View.GONE);
                dhcpIpSettingGroup.setVisibility(View.VISIBLE);
            } else if (paramsSetting.ipAddress == 1) {// Static
                staticIpSettingGroup.setVisibility(View.VISIBLE);
                dhcpIpSettingGroup.setVisibility(View.GONE);
                prefixLengthView.setVisibility(View.VISIBLE);
                subnetView.setVisibility(View.GONE);
            }
            // VLAN rows are shown only for IPv6 and PPPoE; vlanView is hidden for IPv4.
            if (paramsSetting.vlan1) {
                vlan1View.setVisibility(View.VISIBLE);
            } else {
                vlan1View.setVisibility(View.GONE);
            }

            // A true vlan2 shows both VLAN rows, so vlan1View is visible whenever VLAN 2 is on
            // even if vlan1 is false.
            if (paramsSetting.vlan2) {
                vlan1View.setVisibility(View.VISIBLE);
                vlan2View.setVisibility(View.VISIBLE);
            } else {
                vlan2View.setVisibility(View.GONE);
            }
        } else if (paramsSetting.mode == 2) { // PPPoE
            // PPPoE has no address choice of its own, so the label is taken from the IPv4 list.
            ipAddressTv.setText(ipv4AddressDropdown.getText(paramsSetting.ipAddress));
            ipSetupView.setVisibility(View.GONE);
            pppoeSetupView.setVisibility(View.VISIBLE);
            dnsInfoGroup.setVisibility(View.VISIBLE);
            vlanView.setVisibility(View.VISIBLE);

            if (paramsSetting.vlan1) {
                vlan1View.setVisibility(View.VISIBLE);
            } else {
                vlan1View.setVisibility(View.GONE);
            }

            if (paramsSetting.vlan2) {
                vlan1View.setVisibility(View.VISIBLE);
                vlan2View.setVisibility(View.VISIBLE);
            } else {
                vlan2View.setVisibility(View.GONE);
            }
        }
        // Fields are filled for all modes, including hidden ones, so switching mode shows the
        // values already stored.
        dhcpRenewalSwitch.setChecked(paramsSetting.dhcpRenewal);
        gatewayAndDnsSwitch.setChecked(paramsSetting.gatewayAndDNS);
        // setText fires the text watchers, so each redraw writes these strings back into
        // currentSetting and, for the address fields, runs syncToAllPorts again.
        localIpEv.setText(paramsSetting.localIP);
        subnetEv.setText(paramsSetting.subnet);
        gatewayEv.setText(paramsSetting.gateway);
        gatewaySwitch.setChecked(paramsSetting.gatewayOn);
        dnsPrimaryEv.setText(paramsSetting.dnsPrimary);
        dnsPrimarySwitch.setChecked(paramsSetting.dnsPrimaryOn);
        dnsSecondaryEv.setText(paramsSetting.dnsSecondary);
        dnsSecondarySwitch.setChecked(paramsSetting.dnsSecondaryOn);

        authorizationLabel.setText(authorizationDropdown.getText(paramsSetting.authorization.ordinal()));
        userIDField.setText(paramsSetting.userID);
        passwordField.setText(paramsSetting.password);
        vlan1Switcher.setChecked(paramsSetting.vlan1);
        vlan2Switcher.setChecked(paramsSetting.vlan2);
        ceVlanIDFiled.setText(paramsSetting.ceVlanID);
        vlan1PriorityField.setText(paramsSetting.vlan1Priority);
        vlan1TypeLabel.setText(vlanTypeDropdown.getText(paramsSetting.vlan1Type.ordinal()));
        seVlanIDField.setText(paramsSetting.seVlanID);
        vlan2PriorityField.setText(paramsSetting.vlan2Priority);
        vlan2TypeLabel.setText(vlanTypeDropdown.getText(paramsSetting.vlan2Type.ordinal()));
        // The prefix is an int, so it is written as decimal text; the watcher parses it back.
        prefixLengthFiled.setText(String.valueOf(paramsSetting.prefixLength));
    }

    /**
     * Stores the new flag, then the value broadcast redraws and runs syncToAllPorts, so turning it
     * on while showing eRJ45_1 copies that port at once; the second broadcast tells other
     * listeners the flag changed.
     */
    private void sameForAllPortsChanged(CompoundButton buttonView, boolean isChecked) {
        UserSettings.getInstance().allPortIPSettings.sameForAllPorts = isChecked;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        Intent intent2 = new Intent("SameForAllPortsStateChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent2);
    }

    private void profileChange(View view) {
        sendNotification(SelectedRowType.Profile);
    }

    /**
     * The switch handlers below share one pattern: store the flag in currentSetting, then
     * broadcast PortSetupParamsValueChanged to redraw.
     */
    private void dhcpRenewalChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.dhcpRenewal = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void gatewayAndDnsCustomChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.gatewayAndDNS = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void modeChange(View view) {
        sendNotification(SelectedRowType.Mode);
    }

    private void ipAddressChange(View view) {
        sendNotification(SelectedRowType.IpAddress);
    }

    /**
     * The receiver, not this method, changes selectedParamsIndex, so row taps and the list state
     * stay in step through the one processing path.
     */
    private void sendNotification(SelectedRowType type) {
        Intent intent = new Intent("PortSetupParamsIndexChanged");
        intent.putExtra("PORT_SETUP_SELECT_TYPE", type);
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void gatewayOnChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.gatewayOn = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void dnsPrimaryOnChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.dnsPrimaryOn = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    private void dnsSecondaryOnChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.dnsSecondaryOn = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Routes the four registered actions to their handlers on the main thread; a null action is
     * ignored.
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "PortSettingsIndexChanged":
                    processPortSettingsIndexChanged(intent);
                    break;
                case "PortSetupParamsIndexChanged":
                    processPortSetupParamsIndexChanged(intent);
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

    /**
     * Only announces the close request; this fragment does not remove itself.
     */
    private void pageClose(View view) {
        Intent intent = new Intent("ClosingPortSettings");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }

    /**
     * Opens a name dialog; nothing changes unless its callback runs with a name.
     */
    private void profileSaveAs() {
        // The new profile is built from the current values, appended after all saved profiles, and
        // becomes the current setting; it is written to storage before the redraw broadcast.
        SavePortSetupProfileDialog dialog = new SavePortSetupProfileDialog(getContext(), name -> {
            PortIPSetting newItem = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.copy(false);
            newItem.profileName = name;
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).savedPortSetupSettings.add(newItem);
            UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting = newItem.copy(true);
            UserSettings.getInstance().save();
            Intent intent = new Intent("PortSetupParamsValueChanged");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        });
        FixedAlertDialog.showDialog(dialog, getActivity());
    }

    /**
     * Only the profile, mode and address rows have indicators: all are reset to the right arrow,
     * then the open row, if any, gets the left arrow.
     */
    public void updateIndexIndicators() {
        profileIndicatorIv.setImageResource(R.mipmap.arrow_r);
        modeIndicatorIv.setImageResource(R.mipmap.arrow_r);
        ipAddressIndicatorIv.setImageResource(R.mipmap.arrow_r);

        switch (selectedParamsIndex) {
            case Profile:
                profileIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case Mode:
                modeIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            case IpAddress:
                ipAddressIndicatorIv.setImageResource(R.mipmap.arrow_l);
                break;
            default:
                break;
        }
    }

    private void authorizationChanged(View view) {
        sendNotification(SelectedRowType.Authorization);
    }
    private void vlan1TypeChanged(View view) {
        sendNotification(SelectedRowType.VLAN1Type);
    }
    private void vlan2TypeChanged(View view) {
        sendNotification(SelectedRowType.VLAN2Type);
    }
    /**
     * Turning VLAN 1 on or off changes only vlan1; the redraw then shows or hides its row.
     */
    private void vlan1OnChange(CompoundButton compoundButton, boolean b) {
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.vlan1 = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }
    private void vlan2OnChange(CompoundButton compoundButton, boolean b) {
        // Turning VLAN 2 on clears vlan1 in the setting, but updateDatas still shows the VLAN 1
        // row while vlan2 is on; turning VLAN 2 off leaves vlan1 as it was.
        if(b) UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.vlan1 = false;
        UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portIndex).currentSetting.vlan2 = b;
        Intent intent = new Intent("PortSetupParamsValueChanged");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }
}
