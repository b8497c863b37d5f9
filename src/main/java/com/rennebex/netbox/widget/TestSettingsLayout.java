/*
 * A FrameLayout that edits a working copy of the current test setting and uses a RecyclerView
 * supplied by the host as a shared option picker. A profile row and a server-selection-mode row
 * sit above four settings panels, and only the panel matching currentSetting.serverSelectionMode
 * (0 to 3) is visible. Tapping a header row or a panel row calls
 * processVeTestSetupParamsIndexChanged, which records the selection type, fills the picker and
 * flips that row's arrow. Tapping a picker item writes its position into currentSetting, or runs a
 * profile operation, and then processVeTestSetupParamsValueChanged hides the picker and redraws
 * everything. The host must call linkUI, setOnValueChangeListener and
 * setOnServerSelectionModeChangeListener before the user taps anything, because those paths
 * dereference the objects these calls set.
 */
package com.rennebex.netbox.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.common.collect.Lists;
import com.rennebex.netbox.Model.EthVPerfThreshold;
import com.rennebex.netbox.Model.EthVPerfWinFrame;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.Model.VeTestSettingGroup;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;
import com.rennebex.netbox.bean.TestParameter;
import com.rennebex.netbox.listener.OnValueChangeListener;
import com.rennebex.netbox.utils.AlertDialogUtils;
import com.rennebex.netbox.utils.DateUtils;
import com.rennebex.netbox.utils.StringUtil;
import com.rennebex.netbox.vperf.result.adapter.WinsizeAdapter;
import com.rennebex.netbox.vperf.result.dropdown.WinsizeDropdown;
import com.rennebex.netbox.vperf.setup.RTTThresholdDialogFragment;
import com.rennebex.netbox.vperf.setup.ThrptThresholdDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class TestSettingsLayout extends FrameLayout {

    /**
     * Context passed to the constructor; used to inflate the layout, read strings and build the
     * loopback notice dialog.
     */
    private Context mContext;
    private LinearLayout settingProfileRow;
    private TextView profileNameTV;
    private ImageView profileIndicatorIV;
    private LinearLayout serverSelectionModeRow;
    private ImageView serverSelectionModeIndicatorIV;
    private TextView serverSelectionModeTV;
    /**
     * Panel shown when serverSelectionMode is 1; it also reports its row taps and supplies manual
     * server fields for getCurrentSetting.
     */
    private OokiaNetgaugeLayout ookiaNetgaige;
    /**
     * Panel shown when serverSelectionMode is 0; it supplies manual server fields for
     * getCurrentSetting.
     */
    private VeExManagedLayout veExManaged;
    /**
     * Panel shown when serverSelectionMode is 2; it also raises the two threshold dialogs and
     * reports window-size taps.
     */
    private VperfSettingLayout vperfSetting;
    /**
     * Panel shown when serverSelectionMode is 3; picker choices for layer, precedence and TOS are
     * forwarded to it instead of being written into currentSetting here.
     */
    private LoopbackSettingsLayout loopbackSetting;
    /**
     * Picker adapter for every selection type except SelectWindowSize; created in linkUI, so it is
     * null until then.
     */
    private BaseQuickAdapter<TestParameter, BaseViewHolder> adapter;
    /**
     * Picker adapter used only while the SelectWindowSize type is active; it edits
     * currentSetting.vperfSetting.windowFrame in place.
     */
    private WinsizeAdapter winsizeAdapter;
    /**
     * Rows most recently built by one of the init*Options methods. A selection type with no
     * builder leaves the previous list here, and refreshParamsAdapter shows that list again.
     */
    private List<TestParameter> options = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Which row opened the picker. The item-click handler switches on it to decide which field the
     * clicked position is written to; None means the picker is closed.
     */
    private SelectionType selectedParamsType;
    private OnValueChangeListener onValueChangeListener;
    /**
     * Working copy of the user's current setting, taken with copy(true) when the view is built.
     * Every picker choice edits this object, and the UserSettings profile list changes only
     * through the save, save-as and delete operations in onProfileSelected.
     */
    private VeTestSetting currentSetting = UserSettings.getInstance().allVeTestSettings.currentSetting.copy(true);
    private AppCompatActivity activity;
    /**
     * Told the new mode index after a server-selection-mode change passes its option checks; it
     * has no null check, so it must be set first.
     */
    private TestParametersActivity.OnServerSelectionModeChangeListener onServerSelectionModeChangeListener;

    /**
     * Labels for serverSelectionMode 0 to 3 in that order. The index is used both for the picker
     * rows and to look up the header text, so the array length bounds the valid modes.
     * getContext() works here because field initializers run after super(context) has stored the
     * context.
     */
    private String[] ServerSelectionModeOptions = new String[]{
            "VeEX Managed",
            "Ookla Netgauge",
            "V-PERF",
            getContext().getString(R.string.loopback)
    };

    /**
     * The first three picker rows in profile mode. Their positions 0, 1 and 2 map to delete, save
     * and save-as in onProfileSelected, and stored profiles begin at position 3.
     */
    private List<TestParameter> operations = Lists.newArrayList(
            new TestParameter(getContext().getString(R.string.delete), R.color.black),
            new TestParameter(getContext().getString(R.string.save), R.color.black),
            new TestParameter(getContext().getString(R.string.save_as), R.color.black));

    public TestSettingsLayout(Context context) {
        super(context);
        mContext = context;
        // init must run before initListener, because the listeners attach to the child views that
        // initViews looks up.
        init();
        initListener();
    }

    /**
     * Both constructors inflate the layout and wire the listeners. mContext and the child views
     * are set here.
     */
    public TestSettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initListener();
    }

    private void init() {
        // Passing this as root with attachToRoot true adds the inflated content directly under
        // this FrameLayout. The returned view is that root, so the lookups below search the
        // inflated children.
        View view = LayoutInflater.from(mContext).inflate(R.layout.global_test_settings, this, true);
        initViews(view);

    }

    private void initViews(View view) {
        settingProfileRow = view.findViewById(R.id.setting_profile_row);
        profileNameTV = view.findViewById(R.id.setting_profile_name);
        profileIndicatorIV = view.findViewById(R.id.setting_profile_iv);
        serverSelectionModeRow = view.findViewById(R.id.server_selection_mode_row);
        serverSelectionModeIndicatorIV = view.findViewById(R.id.setting_server_selection_mode_iv);
        serverSelectionModeTV = view.findViewById(R.id.setting_server_selection_mode_name);
        ookiaNetgaige = view.findViewById(R.id.setting_ookia_netgaige);
        veExManaged = view.findViewById(R.id.setting_veEx_managed);
        vperfSetting = view.findViewById(R.id.setting_vperf);
        loopbackSetting = view.findViewById(R.id.setting_Loopback);
    }

    private void initListener() {
        // Header rows and panel rows all funnel into processVeTestSetupParamsIndexChanged, so
        // opening the picker has a single path.
        settingProfileRow.setOnClickListener(this::profileChange);
        serverSelectionModeRow.setOnClickListener(this::serverSelectionModeChange);
        ookiaNetgaige.setOnRowSelectListener(this::onRowSelectListener);
        veExManaged.setOnRowSelectListener(this::onRowSelectListener);
        vperfSetting.setOnRowSelectListener(this::onRowSelectListener);
        // The threshold buttons open dialog fragments through activity, which linkUI sets, so
        // tapping them before linkUI fails.
        vperfSetting.setOnThrptThresholdBtnClick(this::showThroughputThresholdSettingsDialog);
        vperfSetting.setOnRTTThresholdBtnClick(this::showRttThresholdSettingsDialog);
        loopbackSetting.setOnRowSelectListener(this::onRowSelectListener);
    }

    /**
     * The listener is stored for this view's own change notifications and forwarded to all four
     * panels. The notifications here call onChange(null) with no null check, so this must be set
     * before the picker is used.
     */
    public void setOnValueChangeListener(OnValueChangeListener l) {
        onValueChangeListener = l;
        ookiaNetgaige.setOnValueChangeListener(l);
        veExManaged.setOnValueChangeListener(l);
        vperfSetting.setOnValueChangeListener(l);
        loopbackSetting.setOnValueChangeListener(l);
    }

    // subview on row select listener start
    private void onRowSelectListener(SelectionType type) {
        processVeTestSetupParamsIndexChanged(type);
    }
    // subview on row select listener end

    // header view on row select Listener start
    private void profileChange(View view) {
        processVeTestSetupParamsIndexChanged(SelectionType.selectProfile);
    }

    private void serverSelectionModeChange(View view) {
        processVeTestSetupParamsIndexChanged(SelectionType.serverSelectionMode);
    }
    // header view on row select listener end

    // click item should trigger this method
    private void processVeTestSetupParamsIndexChanged(SelectionType selectedParamsType) {
        // recyclerView is assigned only in linkUI, so any row tap before linkUI throws.
        recyclerView.setVisibility(View.VISIBLE);
        this.selectedParamsType = selectedParamsType;
        // Window-size editing uses its own checkbox adapter, which already holds its data from
        // updateDatas. Only the other types rebuild options and the shared adapter.
        if (this.selectedParamsType != SelectionType.SelectWindowSize) {
            recyclerView.setAdapter(adapter);
            refreshParamsAdapter();
        } else {
            recyclerView.setAdapter(winsizeAdapter);
        }
        // The arrows are redrawn after selectedParamsType is assigned, so the newly opened row
        // shows arrow_l.
        updateIndicator();
        onValueChangeListener.onChange(null);
    }

    /**
     * Runs after each picker item click, including clicks that change nothing. It closes the
     * picker, pushes currentSetting into the header and the visible panel, resets the arrows and
     * notifies the host.
     */
    private void processVeTestSetupParamsValueChanged() {
        selectedParamsType = SelectionType.None;
        recyclerView.setVisibility(GONE);
        updateDatas();
        updateIndicator();
        onValueChangeListener.onChange(null);
        // Only the adapter's data is cleared here; the options field keeps the last built list.
        adapter.setNewData(new ArrayList<>());
    }

    /**
     * Builds options for the current selectedParamsType and hands it to the shared adapter. Types
     * without a case, such as SelectWindowSize, reuse whatever options held before.
     */
    private void refreshParamsAdapter() {
        switch (selectedParamsType) {
            case selectProfile:
                initProfileOptions();
                break;
            // global options
            case serverSelectionMode:
                initServerSelectModeOptions();
                break;
            // netgaige view
            case netgaugeTestMode:
                initNetgaugeTestModeOptions();
                break;
            case netgaugeTestAutoModeIfServerFails:
                initNetgaugeIfServerFailsOptions();
                break;
            case netgaugeServerID:
                initNetgaugeServerIDOptions();
                break;
            // veexmanaged setting
            case veEXManagedTestMode:
                initVeEXManagedTestModeOptions();
                break;
            case veEXManagedProvider:
                initVeEXManagedProviderOptions();
                break;
            case veEXManagedVeTestServer:
                initeEXManagedVeTestServerOptions();
                break;
            case SelectMode:
                initModeOptions();
                break;
            case SelectCompatibility:
                initCompatibilityOptions();
                break;
            case SelectTransferDirection:
                initTransferDirectionOptions();
                break;
            case SelectProtocol:
                initProtocolOptions();
                break;
            case ParallelStreamMode:
                initParallelStreamOptions();
                break;
            case RoundTripTimeUnit:
                initRoundTripTimeUnitOptions();
                break;
            case SelectBottleneckBandwidthUnit:
                initBottleneckBandwidthUnitOptions();
                break;
            case SelectTCPWindowSize:
                initTCPWindowSizeOptions();
                break;
            case SelectThroughputTestMode:
                initThroughputTestModeOptions();
                break;
            case FileSizeUnit:
                initFileSizeUnitOptions();
                break;
            case SelectLayer:
                initLayerOptions();
                break;
            case SelectPrecedence:
                initPrecedenceOptions();
                break;
            case SelectTOS:
                initTOSOptions();
                break;
            default:
                //all the others
                break;
        }
        adapter.setNewData(options);
    }

    /**
     * Each of these builders makes one row per label in a static array, taking row i's text from
     * element i. Row i is orange only when the matching stored index equals i. Example: if
     * thrptFilesizeUnit is 1, row 1 is orange and every other row is black.
     */
    private void initFileSizeUnitOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String fsize[] = VperfSettingLayout.thrptFilesizeUnit;
        for (int i = 0; i < fsize.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = fsize[i];
            testParameter.color = currentSetting.vperfSetting.thrptFilesizeUnit == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.thrptMode; the highlighted row is the one at
     * vperfSetting.thrptMode.
     */
    private void initThroughputTestModeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String mode[] = VperfSettingLayout.thrptMode;
        for (int i = 0; i < mode.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = mode[i];
            testParameter.color = currentSetting.vperfSetting.thrptMode == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.windowSizeSel, matched against vperfSetting.windowSizeSel.
     * This is distinct from the per-window checkbox editor used by SelectWindowSize.
     */
    private void initTCPWindowSizeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String window[] = VperfSettingLayout.windowSizeSel;
        for (int i = 0; i < window.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = window[i];
            testParameter.color = currentSetting.vperfSetting.windowSizeSel == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.bandwidthUnit; choosing one also makes the vperf panel
     * recompute its bottleneck bandwidth in the click handler.
     */
    private void initBottleneckBandwidthUnitOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String bandwidth[] = VperfSettingLayout.bandwidthUnit;
        for (int i = 0; i < bandwidth.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = bandwidth[i];
            testParameter.color = currentSetting.vperfSetting.bandwidthUnit == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.rttValueUnit, highlighted by vperfSetting.rttValueUnit.
     */
    private void initRoundTripTimeUnitOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String rttunits[] = VperfSettingLayout.rttValueUnit;
        for (int i = 0; i < rttunits.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = rttunits[i];
            testParameter.color = currentSetting.vperfSetting.rttValueUnit == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.streamNumSel, highlighted by vperfSetting.streamNumSel.
     */
    private void initParallelStreamOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String stream[] = VperfSettingLayout.streamNumSel;
        for (int i = 0; i < stream.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = stream[i];
            testParameter.color = currentSetting.vperfSetting.streamNumSel == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.protocol, highlighted by vperfSetting.protocol.
     */
    private void initProtocolOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String protocol[] = VperfSettingLayout.protocol;
        for (int i = 0; i < protocol.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = protocol[i];
            testParameter.color = currentSetting.vperfSetting.protocol == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.rsvMode and are stored back into vperfSetting.rsvMode.
     */
    private void initTransferDirectionOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String rsvMode[] = VperfSettingLayout.rsvMode;
        for (int i = 0; i < rsvMode.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = rsvMode[i];
            testParameter.color = currentSetting.vperfSetting.rsvMode == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.compatibility, highlighted by vperfSetting.compatibility.
     */
    private void initCompatibilityOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String comparison[] = VperfSettingLayout.compatibility;
        for (int i = 0; i < comparison.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = comparison[i];
            testParameter.color = currentSetting.vperfSetting.compatibility == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VperfSettingLayout.mode. Picking one is refused in the click handler when the
     * server-app option is off.
     */
    private void initModeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String mode[] = VperfSettingLayout.mode;
        for (int i = 0; i < mode.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = mode[i];
            testParameter.color = currentSetting.vperfSetting.mode == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Lists the saved settings of the group picked by veexManagedProviderIndex. If that index is
     * not below the number of groups, the list stays empty; for example, with 2 groups and
     * provider index 2, no rows appear.
     */
    private void initeEXManagedVeTestServerOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        if (UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() > (currentSetting.veexManagedProviderIndex)) {
            VeTestSettingGroup veTestSettingGroup = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(currentSetting.veexManagedProviderIndex);
            for (int i = 0; i < veTestSettingGroup.savedVeTestSettings.size(); ++i) {
                VeTestSetting sub = veTestSettingGroup.savedVeTestSettings.get(i);
                TestParameter testParameter = new TestParameter();
                testParameter.name = sub.name;
                testParameter.color = currentSetting.veexManagedVeTestServerIndex == i ? R.color.orange : R.color.black;
                parameters.add(testParameter);
            }
        }
        options = parameters;
    }

    /**
     * One row per setting group, labelled with the group name; the row position becomes
     * veexManagedProviderIndex.
     */
    private void initVeEXManagedProviderOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        for (int i = 0; i < UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size(); i++) {
            VeTestSettingGroup veTestSettingGroup = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(i);
            TestParameter testParameter = new TestParameter();
            testParameter.name = veTestSettingGroup.name;
            testParameter.color = currentSetting.veexManagedProviderIndex == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from VeExManagedLayout.VeEXTestModeOptions, highlighted by
     * veexManagedTestModeIndex.
     */
    private void initVeEXManagedTestModeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String veEXTestModeOptions[] = VeExManagedLayout.VeEXTestModeOptions;
        for (int i = 0; i < veEXTestModeOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = veEXTestModeOptions[i];
            testParameter.color = currentSetting.veexManagedTestModeIndex == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from OokiaNetgaugeLayout.NetgaugeTestModeOptions, highlighted by
     * netguageTestModeIndex.
     */
    private void initNetgaugeTestModeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String NetgaugeTestModeOptions[] = OokiaNetgaugeLayout.NetgaugeTestModeOptions;
        for (int i = 0; i < NetgaugeTestModeOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = NetgaugeTestModeOptions[i];
            testParameter.color = currentSetting.netguageTestModeIndex == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from TestModeAutoOokiaLayout.NetgaugeIfServerFailsOptions, highlighted by
     * netguageAutoFailedIndex.
     */
    private void initNetgaugeIfServerFailsOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        String NetgaugeIfServerFailsOptions[] = TestModeAutoOokiaLayout.NetgaugeIfServerFailsOptions;
        for (int i = 0; i < NetgaugeIfServerFailsOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = NetgaugeIfServerFailsOptions[i];
            testParameter.color = currentSetting.netguageAutoFailedIndex == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * One row per entry in netgaugeSettingGroups, labelled with its sponsor field. The row
     * position becomes netguageTestServerIDIndex.
     */
    private void initNetgaugeServerIDOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        ArrayList<VeTestSetting> allAutoTestSettings = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups;
        for (int i = 0; i < allAutoTestSettings.size(); i++) {
            VeTestSetting veTestSetting = allAutoTestSettings.get(i);
            TestParameter testParameter = new TestParameter();
            testParameter.name = veTestSetting.sponsor;
            testParameter.color = currentSetting.netguageTestServerIDIndex == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Four rows from ServerSelectionModeOptions; the row matching serverSelectionMode is orange.
     */
    private void initServerSelectModeOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        for (int i = 0; i < ServerSelectionModeOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = ServerSelectionModeOptions[i];
            testParameter.color = currentSetting.serverSelectionMode == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Guava's newArrayList copies the three operation rows into a new list, so appending profiles
     * never grows the shared operations field. Profiles are highlighted by matching profileID
     * rather than by position.
     */
    private void initProfileOptions() {
        ArrayList<VeTestSetting> veTestSettings = UserSettings.getInstance().allVeTestSettings.veTestSettings;
        List<TestParameter> testProfiles = Lists.newArrayList(operations);
        for (VeTestSetting config : veTestSettings) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = config.profileName;
            testParameter.color = config.profileID.equals(currentSetting.profileID) ? R.color.orange : R.color.black;
            testProfiles.add(testParameter);
        }
        options = testProfiles;
    }


    /**
     * Rows come from LoopbackSettingsLayout.LayerOptions, highlighted by loopBackSetting.layer.
     */
    private void initLayerOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        for (int i = 0; i < LoopbackSettingsLayout.LayerOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = LoopbackSettingsLayout.LayerOptions[i];
            testParameter.color = currentSetting.loopBackSetting.layer == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from LoopbackSettingsLayout.PrecedenceOptions, highlighted by
     * loopBackSetting.precedence.
     */
    private void initPrecedenceOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        for (int i = 0; i < LoopbackSettingsLayout.PrecedenceOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = LoopbackSettingsLayout.PrecedenceOptions[i];
            testParameter.color = currentSetting.loopBackSetting.precedence == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Rows come from LoopbackSettingsLayout.TOSOptions, highlighted by loopBackSetting.tosValues.
     */
    private void initTOSOptions() {
        List<TestParameter> parameters = Lists.newArrayList();
        for (int i = 0; i < LoopbackSettingsLayout.TOSOptions.length; i++) {
            TestParameter testParameter = new TestParameter();
            testParameter.name = LoopbackSettingsLayout.TOSOptions[i];
            testParameter.color = currentSetting.loopBackSetting.tosValues == i ? R.color.orange : R.color.black;
            parameters.add(testParameter);
        }
        options = parameters;
    }

    /**
     * Marks nothing as selected and redraws the arrows; it does not hide the picker.
     */
    public void resetIndicator() {
        selectedParamsType = SelectionType.None;
        updateIndicator();
    }

    /**
     * Resets every arrow to arrow_r, then sets arrow_l on the one row that selectedParamsType
     * names. For modes 2 and 3, the vperf and loopback panels receive the type and set their own
     * arrows, which is why the switch below has no cases for their types.
     */
    private void updateIndicator() {
        profileIndicatorIV.setImageResource(R.mipmap.arrow_r);
        if (currentSetting.serverSelectionMode == 0) {
            veExManaged.resetIndicator(R.mipmap.arrow_r);
        } else if (currentSetting.serverSelectionMode == 1) {
            ookiaNetgaige.resetIndicator(R.mipmap.arrow_r);
        } else if (currentSetting.serverSelectionMode == 2) {
            vperfSetting.updateIndicators(selectedParamsType);
        } else if (currentSetting.serverSelectionMode == 3) {
            loopbackSetting.updateIndicators(selectedParamsType);
        }
        serverSelectionModeIndicatorIV.setImageResource(R.mipmap.arrow_r);
        switch (selectedParamsType) {
            case selectProfile:
                profileIndicatorIV.setImageResource(R.mipmap.arrow_l);
                break;
            // global options
            case serverSelectionMode:
                serverSelectionModeIndicatorIV.setImageResource(R.mipmap.arrow_l);
                break;
            // netgaige view
            case netgaugeTestMode:
                ookiaNetgaige.setTestModeIv(R.mipmap.arrow_l);
                break;
            case netgaugeTestAutoModeIfServerFails:
                ookiaNetgaige.setItemIfServerFailsIv(R.mipmap.arrow_l);
                break;
            case netgaugeServerID:
                ookiaNetgaige.setSponsorIv(R.mipmap.arrow_l);
                break;
            // veexmanaged setting
            case veEXManagedTestMode:
                veExManaged.setVeexTestModeIV(R.mipmap.arrow_l);
                break;
            case veEXManagedProvider:
                veExManaged.setProviderIV(R.mipmap.arrow_l);
                break;
            case veEXManagedVeTestServer:
                veExManaged.setTestServerIV(R.mipmap.arrow_l);
                break;
            default:
                //all the others
                break;
        }
    }

    /**
     * Must run before the picker is used: it sets activity and recyclerView and creates both
     * adapters, then fills the header and the visible panel. Both adapters are built before
     * updateDatas, because mode 2 refreshes winsizeAdapter there.
     */
    public void linkUI(AppCompatActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        initAdapter(activity);
        initWinsizeAdapter();
        recyclerView.setAdapter(adapter);
        this.recyclerView = recyclerView;
        profileNameTV.setText(currentSetting.profileName);
        // serverSelectionMode indexes the four-element label array, so a stored value outside 0 to
        // 3 throws here.
        serverSelectionModeTV.setText(ServerSelectionModeOptions[currentSetting.serverSelectionMode]);
        updateDatas();
    }

    private void initAdapter(AppCompatActivity activity) {
        // The initial data is the options list as it is at this moment; refreshParamsAdapter later
        // swaps in freshly built lists.
        adapter = new BaseQuickAdapter<TestParameter, BaseViewHolder>(R.layout.item_list_setting, options) {
            @Override
            protected void convert(BaseViewHolder helper, TestParameter item) {
                helper.setText(R.id.item_setting_test, item.name);
                helper.setTextColorRes(R.id.item_setting_test, item.color);
            }
        };

        // The third lambda argument is the clicked row's position, whatever selectedParamsType is.
        // Each case stores it into the field for that type. Cases that hit a disabled option
        // return early, which skips processVeTestSetupParamsValueChanged, so the picker stays open
        // and nothing changes.
        adapter.setOnItemClickListener((adapter1, view, serverSelectionModeNewIndex) -> {
            switch (selectedParamsType) {
                case selectProfile:
                    onProfileSelected(activity, serverSelectionModeNewIndex);
                    break;
                case serverSelectionMode:
                    // Rows 0 and 1 both require the HTTP throughput option. Switching to either
                    // also resets their provider, server and test-mode indices to 0 so that no
                    // stale index points past a list.
                    if(serverSelectionModeNewIndex<2){
                        if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVtestHttpThroughput() == 0){
                            AlertDialogUtils.showWarning((Activity) getContext(), mContext.getString(R.string.warning) , getContext().getString(R.string.option_disable));
                            return;
                        }
                        // set ookia and veex tests server info to default value when change to these two server selection mode
                        currentSetting.veexManagedTestModeIndex = 0;
                        currentSetting.veexManagedProviderIndex = 0;
                        currentSetting.veexManagedVeTestServerIndex = 0;
                        currentSetting.netguageTestModeIndex = 0;
                        currentSetting.netguageTestServerIDIndex = 0;
                    }else if(serverSelectionModeNewIndex==2){
                        if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfTcpThroughput() == 0){
                            AlertDialogUtils.showWarning((Activity) getContext(), mContext.getString(R.string.warning) , getContext().getString(R.string.option_disable));
                            return;
                        }
                    }else if(serverSelectionModeNewIndex==3){
                        if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 0){
                            AlertDialogUtils.showWarning((Activity) getContext(), mContext.getString(R.string.warning) , getContext().getString(R.string.option_disable));
                            return;
                        }
                        // Loopback is accepted only when currentPortType is eRJ45_1 or eSFP_1G;
                        // any other port shows a warning and leaves the mode unchanged.
                        if (!(UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eRJ45_1 || UserSettings.getInstance().allVeTestSettings.currentPortType == NetboxMsgFormat.TestPortId.eSFP_1G)) {
                            AlertDialogUtils.showWarning((Activity) getContext(), mContext.getString(R.string.warning) , getContext().getString(R.string.loopback_only_supports_eth1g_sfp1g_now));
                            return;
                        }
                        String warning = getContext().getString(R.string.If_the_loopback_will_be_operated_manually_please_press_start_button_otherwise_wait);
                        // The notice only informs the user; its OK button has no handler, and the
                        // mode change below goes ahead regardless.
                        FixedAlertDialog.showDialog(new AlertDialog.Builder(mContext, R.style.BDAlertDialog)
                                .setTitle(R.string.notice)
                                .setMessage(warning)
                                .setPositiveButton(R.string.ok, null)
                                .create(), (Activity)mContext);
                    }
                    currentSetting.serverSelectionMode = serverSelectionModeNewIndex;
                    // Called only after all option checks have passed, just after the new mode has
                    // been stored.
                    onServerSelectionModeChangeListener.onChange(serverSelectionModeNewIndex);
                    break;
                // netgaige view
                case netgaugeTestMode:
                    currentSetting.netguageTestModeIndex = serverSelectionModeNewIndex;
                    // Changing the test mode resets the chosen server row to 0.
                    currentSetting.netguageTestServerIDIndex = 0;
                    break;
                case netgaugeTestAutoModeIfServerFails:
                    currentSetting.netguageAutoFailedIndex = serverSelectionModeNewIndex;
                    break;
                case netgaugeServerID:
                    currentSetting.netguageTestServerIDIndex = serverSelectionModeNewIndex;
                    break;
                // veexmanaged setting
                case veEXManagedTestMode:
                    currentSetting.veexManagedTestModeIndex = serverSelectionModeNewIndex;
                    // Lower-level choices depend on the ones above them: a new test mode resets
                    // provider and server, and a new provider resets the server. The server index
                    // therefore always refers to the group currently chosen.
                    currentSetting.veexManagedProviderIndex = 0;
                    currentSetting.veexManagedVeTestServerIndex = 0;
                    break;
                case veEXManagedProvider:
                    currentSetting.veexManagedProviderIndex = serverSelectionModeNewIndex;
                    currentSetting.veexManagedVeTestServerIndex = 0;
                    break;
                case veEXManagedVeTestServer:
                    currentSetting.veexManagedVeTestServerIndex = serverSelectionModeNewIndex;
                    break;

                case SelectMode:
                    if(UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfServerApp() == 0){
                        AlertDialogUtils.showWarning((Activity) getContext(), mContext.getString(R.string.warning) , mContext.getString(R.string.option_disable));
                        return;
                    }
                    currentSetting.vperfSetting.mode = serverSelectionModeNewIndex;
                    break;
                case SelectCompatibility:
                    currentSetting.vperfSetting.compatibility = serverSelectionModeNewIndex;
                    break;
                case SelectTransferDirection:
                    currentSetting.vperfSetting.rsvMode = serverSelectionModeNewIndex;
                    break;
                case SelectProtocol:
                    currentSetting.vperfSetting.protocol = serverSelectionModeNewIndex;
                    break;
                case ParallelStreamMode:
                    currentSetting.vperfSetting.streamNumSel = serverSelectionModeNewIndex;
                    break;
                case RoundTripTimeUnit:
                    currentSetting.vperfSetting.rttValueUnit = serverSelectionModeNewIndex;
                    break;
                case SelectBottleneckBandwidthUnit:
                    currentSetting.vperfSetting.bandwidthUnit = serverSelectionModeNewIndex;
                    // The unit index is stored first, because the panel's recompute reads it from
                    // the setting it holds.
                    vperfSetting.changeBottleneckBandwidth();
                    break;
                case SelectTCPWindowSize:
                    currentSetting.vperfSetting.windowSizeSel = serverSelectionModeNewIndex;
                    break;
                case SelectThroughputTestMode:
                    currentSetting.vperfSetting.thrptMode = serverSelectionModeNewIndex;
                    break;
                case FileSizeUnit:
                    currentSetting.vperfSetting.thrptFilesizeUnit = serverSelectionModeNewIndex;
                    // As with bandwidth, the unit is stored before the panel rescales the file
                    // size.
                    vperfSetting.changeFileSizeByUnit();
                    break;
                case SelectLayer:
                    // Loopback choices go through the panel's own change methods rather than being
                    // written into currentSetting. getCurrentSetting copies them back in mode 3.
                    loopbackSetting.changeLayer(serverSelectionModeNewIndex);
                    break;
                case SelectPrecedence:
                    loopbackSetting.changePrecedence(serverSelectionModeNewIndex);
                    break;
                case SelectTOS:
                    loopbackSetting.changeTOS(serverSelectionModeNewIndex);
                    break;
                default:
                    //all the others
                    break;
            }
            processVeTestSetupParamsValueChanged();
        });

    }

    /**
     * The checkbox callback edits windowFrame in place. winNum becomes 10 when slot 9 is valid, 9
     * when only slot 8 is, and 8 otherwise. Example: checking slot 8 with slot 9 off gives winNum
     * 9. Unchecking slot 9 then drops it to 9 or 8 depending on slot 8.
     */
    private void initWinsizeAdapter() {
        winsizeAdapter = new WinsizeAdapter(new WinsizeDropdown());
        winsizeAdapter.setCheckedChange((position, item) -> {
            VeTestSetting setting = currentSetting;

            if (setting != null) {
                EthVPerfWinFrame isWinFrame = setting.vperfSetting.windowFrame;
                isWinFrame.winsize[position] = item.getValue();
                isWinFrame.isValid[position] = item.isSelected();
                if (isWinFrame.isValid[9]) {
                    isWinFrame.winNum = 10;
                } else if (isWinFrame.isValid[8]) {
                    isWinFrame.winNum = 9;
                } else {
                    isWinFrame.winNum = 8;
                }
            }
            // After each toggle the panel and the checkbox list are redrawn from the same
            // windowFrame, and the host is notified. The picker stays open, unlike with the shared
            // adapter.
            vperfSetting.updateWindowSizeModel();
            winsizeAdapter.updateDatas(currentSetting.vperfSetting.windowFrame);
            onValueChangeListener.onChange(null);
        });


    }

    /**
     * Finds where currentSetting sits in the saved profile list by matching profileID; if nothing
     * matches, selectedConfigIndex ends equal to the list size. Row 0 deletes, row 1 saves, row 2
     * starts save-as, and rows 3 and up load profile row − 3.
     */
    private void onProfileSelected(Activity activity, int serverSelectionModeNewIndex) {
        int selectedConfigIndex = 0;

        for (VeTestSetting setting : UserSettings.getInstance().allVeTestSettings.veTestSettings) {
            if (currentSetting.profileID.equals(setting.profileID)) {
                break;
            }
            selectedConfigIndex++;
        }

        // Entries 0 and 1 of the profile list are never removed, and a profile with no match is
        // not removed either. Example: with five profiles and the current one at index 3, deleting
        // removes entry 3 and loads a copy of entry 0.
        if (serverSelectionModeNewIndex == 0 && selectedConfigIndex > 1
                && selectedConfigIndex < UserSettings.getInstance().allVeTestSettings.veTestSettings.size()) {
            // when click the delete button, it can not delete the "Default"
            UserSettings.getInstance().allVeTestSettings.veTestSettings.remove(selectedConfigIndex);
            currentSetting = UserSettings.getInstance().allVeTestSettings.veTestSettings.get(0).copy(true);
        } else if (serverSelectionModeNewIndex == 1) {
            // save button
            getCurrentSetting();
            // Saving while the first profile is current writes the result into slot 1 under the
            // last-configuration name, leaving slot 0 untouched.
            if (selectedConfigIndex == 0) {
                // create the last configuration setting from the current one
                VeTestSetting setting = currentSetting.copy(false);
                setting.profileName = getResources().getString(R.string.last_configuration);
                UserSettings.getInstance().allVeTestSettings.veTestSettings.set(1, setting);
                currentSetting = setting.copy(true);
            } else {
                // save the current setting, update corresponding settings
                if (UserSettings.getInstance().allVeTestSettings.veTestSettings.size() > selectedConfigIndex) {
                    UserSettings.getInstance().allVeTestSettings.veTestSettings.set(selectedConfigIndex, currentSetting.copy(true));
                } else {
                    // If the current profileID was not found, nothing is saved, and the
                    // UserSettings save call below is skipped.
                    return;
                }
            }
            UserSettings.getInstance().save();
        } else if (serverSelectionModeNewIndex == 2) {
            // create the save as view
            getCurrentSetting();
            View inputView = activity.getLayoutInflater().inflate(R.layout.save_info_input_views, null, false);
            EditText profileNameET = inputView.findViewById(R.id.save_info_EditText);

            // Overriding the positive button's click listener replaces the dialog's own dismiss
            // handling, which is why the handler cancels the dialog itself.
            final AlertDialog dialog = AlertDialogUtils.settingDialog(activity, inputView, getContext().getString(R.string.save_as));
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            positiveBtn.setOnClickListener(v -> {
                String profileName = profileNameET.getText().toString();
                // A blank name is replaced by the profile label followed by the current date and
                // time, so a save-as always produces a named entry.
                if (StringUtil.isBlank(profileName)) {
                    profileName = String.format("%s %s", mContext.getString(R.string.profile), DateUtils.getDateFormat("yyyy/MM/dd,h:mm:ss aa"));
                }
                VeTestSetting setting = currentSetting.copy(false);
                setting.profileName = profileName;
                // The new profile is appended, and a copy becomes the working setting. The list is
                // not persisted here, unlike with the save operation.
                UserSettings.getInstance().allVeTestSettings.veTestSettings.add(setting);
                currentSetting = setting.copy(true);
                updateDatas();
                // close the dialog
                dialog.cancel();
            });
        } else if (serverSelectionModeNewIndex >= 2) {
            // profiles are listed after the three operation entries
            currentSetting = UserSettings.getInstance().allVeTestSettings.veTestSettings.get(serverSelectionModeNewIndex - 3).copy(true);
        }
    }


    /**
     * Refreshes the header labels and shows exactly one panel for serverSelectionMode 0 to 3,
     * passing it the working setting. Other mode values leave the panels' visibility unchanged but
     * still throw at the label lookup.
     */
    public void updateDatas() {
        profileNameTV.setText(currentSetting.profileName);
        serverSelectionModeTV.setText(ServerSelectionModeOptions[currentSetting.serverSelectionMode]);
        if (currentSetting.serverSelectionMode == 0) {
            ookiaNetgaige.setVisibility(View.GONE);
            vperfSetting.setVisibility(View.GONE);
            veExManaged.setVisibility(View.VISIBLE);
            loopbackSetting.setVisibility(View.GONE);
            veExManaged.updateSetting(currentSetting);
        } else if (currentSetting.serverSelectionMode == 1) {
            ookiaNetgaige.setVisibility(View.VISIBLE);
            veExManaged.setVisibility(View.GONE);
            vperfSetting.setVisibility(View.GONE);
            loopbackSetting.setVisibility(View.GONE);
            ookiaNetgaige.updateSetting(currentSetting);
        } else if (currentSetting.serverSelectionMode == 2) {
            ookiaNetgaige.setVisibility(View.GONE);
            veExManaged.setVisibility(View.GONE);
            vperfSetting.setVisibility(View.VISIBLE);
            loopbackSetting.setVisibility(View.GONE);
            vperfSetting.updateSetting(currentSetting);
            // winsizeAdapter is created in linkUI, so calling this in mode 2 before linkUI throws.
            winsizeAdapter.updateDatas(currentSetting.vperfSetting.windowFrame);
        } else if (currentSetting.serverSelectionMode == 3) {
            ookiaNetgaige.setVisibility(View.GONE);
            veExManaged.setVisibility(View.GONE);
            vperfSetting.setVisibility(View.GONE);
            loopbackSetting.setVisibility(View.VISIBLE);
            loopbackSetting.updateSetting(currentSetting.loopBackSetting);
        }
    }

    public VeExManagedLayout getVeExManaged() {
        return veExManaged;
    }

    /**
     * Copies fields kept only in the panels into currentSetting and returns the working object
     * itself. Modes 0 and 1 read the manual server fields, mode 3 takes the loopback panel's
     * setting, and mode 2 returns it unchanged.
     */
    public VeTestSetting getCurrentSetting() {
        if (currentSetting.serverSelectionMode == 0) {
            ManualLayout.ManualSetting manualSetting = veExManaged.getManualLayout().getManualSetting();
            currentSetting.name = manualSetting.getName();
            currentSetting.path = manualSetting.getPath();
            currentSetting.tcpport = manualSetting.getTcpport();
            currentSetting.filename = manualSetting.getFilename();
            currentSetting.ip = manualSetting.getIp();
        } else if (currentSetting.serverSelectionMode == 1) {
            ManualLayout.ManualSetting manualSetting = ookiaNetgaige.getManualLayout().getManualSetting();
            currentSetting.name = manualSetting.getName();
            currentSetting.path = manualSetting.getPath();
            currentSetting.tcpport = manualSetting.getTcpport();
            currentSetting.filename = manualSetting.getFilename();
            currentSetting.ip = manualSetting.getIp();
        } else if (currentSetting.serverSelectionMode == 3) {
            currentSetting.loopBackSetting = loopbackSetting.getCurrentSetting();
        }
        return currentSetting;
    }


    /**
     * The dialog receives the working vperfSetting. Its result comes back through
     * updateThrptThreshold, which replaces the threshold object on the working copy.
     */
    private void showThroughputThresholdSettingsDialog(View v) {
        FragmentManager fm = activity.getSupportFragmentManager();
        ThrptThresholdDialogFragment thresholdSettingsDialog = ThrptThresholdDialogFragment.newInstance(currentSetting.vperfSetting);
        thresholdSettingsDialog.show(fm, "Thrpt");
    }

    /**
     * Same pattern for round-trip time; the result is stored by updateRttThreshold.
     */
    private void showRttThresholdSettingsDialog(View v) {
        FragmentManager fm = activity.getSupportFragmentManager();
        RTTThresholdDialogFragment thresholdSettingsDialog = RTTThresholdDialogFragment.newInstance(currentSetting.vperfSetting);
        thresholdSettingsDialog.show(fm, "RTT");
    }

    /**
     * Replaces the throughput threshold object on the working copy only; nothing is persisted
     * until a profile save.
     */
    public void updateThrptThreshold(EthVPerfThreshold thresholdSetting) {
        currentSetting.vperfSetting.thrptThreshold = thresholdSetting;
    }

    public void updateRttThreshold(EthVPerfThreshold thresholdSetting) {
        currentSetting.vperfSetting.rttThreshold = thresholdSetting;

    }

    public void setOnServerSelectionModeChangeListener(TestParametersActivity.OnServerSelectionModeChangeListener onServerSelectionModeChangeListener) {
        this.onServerSelectionModeChangeListener = onServerSelectionModeChangeListener;
    }

    /**
     * Delegates to the vperf panel, which is checked whatever the current mode is.
     */
    public boolean vperfServerIPIsEmpty() {
        return vperfSetting.serverIPIsEmpty();
    }

    public LoopbackSettingsLayout getLoopbackSetting() {
        return loopbackSetting;
    }
}
