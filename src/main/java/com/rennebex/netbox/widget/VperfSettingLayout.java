/*
 * Shows and edits the Vperf fields of a VeTestSetting inside a FrameLayout. The constructor
 * inflates the layout, caches its views and attaches switch and editor listeners; updateSetting
 * then stores the setting and calls refreshUI, which copies it into labels, text fields, switches
 * and visibility. The held setting is shared mutable state. refreshUI's helpers force some values
 * (protocol, stream and window selections, RTT search) before their labels show them, and each
 * switch toggle or editor submit writes its normalized value straight back and reports the changed
 * view to the OnValueChangeListener. Picker rows only report a SelectionType to the
 * OnRowSelectListener, and the public methods refreshUI, changeBottleneckBandwidth,
 * changeFileSizeByUnit and updateIndicators are left for the caller to invoke.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;
import com.rennebex.netbox.listener.OnValueChangeListener;
import com.rennebex.netbox.utils.FormatUtil;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.PortKit;

/**
 * Settings panel for the Vperf test parameters.
 */
public class VperfSettingLayout extends FrameLayout {
    /**
     * Notified with the changed view after each switch toggle or editor submit. The switch
     * handlers skip it when null, but the submit handlers call it unguarded, so it must be set
     * before any editor action fires.
     */
    private OnValueChangeListener onValueChangeListener;
    private final Context context;
    /**
     * The setting edited in place. It is null until updateSetting, and refreshUI plus every
     * listener dereference it, so updateSetting must run before the view is refreshed or touched
     * by the user.
     */
    private VeTestSetting currentSetting;

    private LinearLayout group_01, group_02, row_v_perf_mode, row_compatibility, row_transfer_direction,
            row_protocol, row_mtu_size, group_round_trip_time, row_round_trip_time_unit,
            row_buffer_length, row_bottleneck_bandwidth_cir_unit, group_window_size, row_tcp_window_size,
            row_window_size, group_threshold, row_throughput_threshold_b, row_rtt_threshold_b,
            row_throughput_test_mode,
            row_parallel_streams_mode, threshold_monitoring_container, rtt_container, rtt_threshold_container,
            row_duration, row_file_name, row_file_size, row_file_size_unit;
    private TextView tv_v_perf_mode_model, tv_compatibility_model, tv_transfer_direction_model,
            tv_protocol_model,
            tv_parallel_streams_mode_model, tv_round_trip_time_unit_model, tv_bottleneck_bandwidth_cir_unit_model,
            tv_tcp_window_size_model, tv_window_size_model, tv_throughput_test_mode_model, tv_file_size_unit_model,
            rtt_setting_btn, thrput_setting_btn;
    /**
     * Text fields whose values reach vperfSetting only through the submit handlers, not while
     * typing.
     */
    private EditText et_parallel_streams_model, et_server_ip_model, et_server_port_model, et_mtu_size_model,
            et_buffer_length_model, et_round_trip_time_model, et_bottleneck_bandwidth_cir_model, et_duration_model,
            et_file_size_model, et_file_name_model;
    /**
     * Switches whose check-change listeners write straight into vperfSetting.
     */
    private Switch sw_mtu_search, sw_round_trip_time_search, sw_save_data2usb, sw_threshold_monitoring,
            sw_throughput_threshold, sw_rtt_threshold;
    private View group_file_size;
    /**
     * Label tables indexed by the int selections stored in vperfSetting, e.g. protocol 0 shows
     * "TCP" and 1 shows "UDP". The localized ones are fetched once through App.getLocalizedString
     * when the class loads, and an out-of-range stored index throws ArrayIndexOutOfBoundsException
     * in the update*Model methods.
     */
    public static final String[] mode = new String[]{App.getLocalizedString(R.string.server), App.getLocalizedString(R.string.client)};
    public static final String[] compatibility = new String[]{"Iperf", "Iperf3"};
    public static final String[] rsvMode = new String[]{App.getLocalizedString(R.string.client_to_server), App.getLocalizedString(R.string.server_to_client), App.getLocalizedString(R.string.serial)};
    public static final String[] protocol = new String[]{"TCP", "UDP"};
    public static final String[] streamNumSel = new String[]{App.getLocalizedString(R.string.auto), App.getLocalizedString(R.string.manual)};
    public static final String[] rttValueUnit = new String[]{"ms", "s"};
    public static final String[] bandwidthUnit = new String[]{"%", "Mbps"};
    public static final String[] windowSizeSel = new String[]{App.getLocalizedString(R.string.auto), App.getLocalizedString(R.string.manual)};
    public static final String[] thrptMode = new String[]{App.getLocalizedString(R.string.file_size), App.getLocalizedString(R.string.duration)};
    public static final String[] thrptFilesizeUnit = new String[]{"MB", "GB"};
    /**
     * One arrow per picker row; updateIndicators switches at most one of them to arrow_l.
     */
    ImageView mode_indicator_iv, compatibility_indicator_iv, direction_indicator_iv, protocol_indicator_iv, parallel_indicator_iv,
            rtt_indicator_iv, bandwidth_indicator_iv, tcp_winsize_indicator_iv, winsize_indicator_iv, file_size_indicator_iv;

    public VperfSettingLayout(Context context) {
        this(context, null);
    }

    /**
     * Order matters: initViews must fill the view fields before initListeners attaches handlers to
     * them.
     */
    public VperfSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        initListeners();
    }

    private void initViews() {
        // attachToRoot true puts the inflated layout under this FrameLayout, so the returned view
        // is this and findViewById searches the inflated children.
        initComponents(LayoutInflater.from(context).inflate(R.layout.widget_vperf_test_parameters, this, true));
    }

    /**
     * Keeps the reference itself, so every later edit made here changes the caller's object.
     */
    public void updateSetting(VeTestSetting setting) {
        this.currentSetting = setting;
        refreshUI();
    }

    /**
     * Re-renders everything from currentSetting, and the order matters because several helpers
     * overwrite setting fields that later steps display. updateProtocolToTCP may force protocol 0
     * before updateProtocolModel, and updateParallelView may force streamNumSel 1 before
     * updateParallelUnitModel. updateViewForParallelAuto may force windowSizeSel 1 and rttEnable
     * true before updateTcpWindowSizeModel and the RTT switch read them.
     */
    public void refreshUI() {
        // Always shows mode[1], the client label, whatever the setting holds, and makes both
        // groups visible.
        updateVPerfModeModel(1);
        updateCompatibilityModel(currentSetting.vperfSetting.compatibility);
        showTransferDirectionView();
        updateProtocolToTCP();
        updateParallelView();
        showUDPGroup();
        updateTransferDirectionModel(currentSetting.vperfSetting.rsvMode);
        updateProtocolModel(currentSetting.vperfSetting.protocol);
        updateParallelUnitModel(currentSetting.vperfSetting.streamNumSel);
        updateViewForParallelAuto();
        updateRoundTripTimeUnitModel(currentSetting.vperfSetting.rttValueUnit);
        updateRoundTripTimeData();
        updateBottleneckBandwidthCirUnitModel(currentSetting.vperfSetting.bandwidthUnit);
        updateTcpWindowSizeModel(currentSetting.vperfSetting.windowSizeSel);
        showTCPWinsizeGroup();
        updateWindowSizeModel();
        updateThroughputTestModeModel(currentSetting.vperfSetting.thrptMode);
        updateFileSizeUnitModel(currentSetting.vperfSetting.thrptFilesizeUnit);
        updateThroughputTestUI();

        // setText does not fire the editor-action handlers, so these values are shown as stored,
        // without the bounds the submit handlers apply.
        et_parallel_streams_model.setText(String.valueOf(currentSetting.vperfSetting.streamNum));
        et_server_ip_model.setText(currentSetting.vperfSetting.serverIP);
        et_server_port_model.setText(String.valueOf(currentSetting.vperfSetting.serverPort));
        et_mtu_size_model.setText(String.valueOf(currentSetting.vperfSetting.mtuSize));
        et_buffer_length_model.setText(String.valueOf(currentSetting.vperfSetting.bufferLen));
        et_bottleneck_bandwidth_cir_model.setText(String.valueOf(currentSetting.vperfSetting.bandwidthValue));
        et_duration_model.setText(String.valueOf(currentSetting.vperfSetting.thrptDuration));

        // File size is stored in MB. In GB mode it is shown as a double, e.g. 2560 MB shows 2.5
        // and 1000 MB shows 0.9765625, whereas changeFileSizeByUnit shows whole GB.
        if (currentSetting.vperfSetting.thrptFilesizeUnitIsMB()) {
            et_file_size_model.setText(String.valueOf(currentSetting.vperfSetting.thrptFilesize));
        } else {
            et_file_size_model.setText(String.valueOf(currentSetting.vperfSetting.thrptFilesize * 1.0 / 1024));
        }

        et_file_name_model.setText(currentSetting.vperfSetting.usbfilename);
        // setChecked fires the check-change listeners whenever the state actually changes, so
        // these lines also write the same values back into vperfSetting and notify
        // onValueChangeListener if one is set.
        sw_mtu_search.setChecked(currentSetting.vperfSetting.mtuEnable);
        sw_round_trip_time_search.setChecked(currentSetting.vperfSetting.rttEnable);
        sw_save_data2usb.setChecked(currentSetting.vperfSetting.save2usb);
        sw_threshold_monitoring.setChecked(currentSetting.vperfSetting.thresholdMonitoring);
        sw_throughput_threshold.setChecked(currentSetting.vperfSetting.thrptThEnable());
        sw_rtt_threshold.setChecked(currentSetting.vperfSetting.rttThEnable());
        // Same mapping as onMTUCheckedChange and onRTTCheckedChange: the manual MTU row and the
        // RTT container are hidden while their search switch is on. Setting it here keeps
        // visibility right even when setChecked changed nothing and fired no listener.
        row_mtu_size.setVisibility(currentSetting.vperfSetting.mtuEnable ? GONE : VISIBLE);
        rtt_container.setVisibility(currentSetting.vperfSetting.rttEnable ? GONE : VISIBLE);
        row_file_name.setVisibility(currentSetting.vperfSetting.save2usb ? VISIBLE : GONE);
        // Threshold containers depend on compatibility, protocol and direction, all of which were
        // settled above.
        updateThresholdMonitoringContainer();
        group_threshold.setVisibility(currentSetting.vperfSetting.thresholdMonitoring ? VISIBLE : GONE);
        row_throughput_threshold_b.setVisibility(currentSetting.vperfSetting.thrptThEnable() ? VISIBLE : GONE);
        row_rtt_threshold_b.setVisibility(currentSetting.vperfSetting.rttThEnable() ? VISIBLE : GONE);
    }

    /**
     * Must run before initListeners and refreshUI, which use these fields without null checks.
     */
    private void initComponents(View view) {
        rtt_setting_btn = (TextView) view.findViewById(R.id.rtt_setting_btn);
        thrput_setting_btn = (TextView) view.findViewById(R.id.thrput_setting_btn);
        group_01 = (LinearLayout) view.findViewById(R.id.group_01);
        group_02 = (LinearLayout) view.findViewById(R.id.group_02);
        group_round_trip_time = (LinearLayout) view.findViewById(R.id.group_round_trip_time);
        group_window_size = (LinearLayout) view.findViewById(R.id.group_window_size);
        group_threshold = (LinearLayout) view.findViewById(R.id.group_threshold);
        row_v_perf_mode = (LinearLayout) view.findViewById(R.id.row_v_perf_mode);
        row_compatibility = (LinearLayout) view.findViewById(R.id.row_compatibility);
        row_transfer_direction = (LinearLayout) view.findViewById(R.id.row_transfer_direction);
        row_protocol = (LinearLayout) view.findViewById(R.id.row_protocol);
        row_parallel_streams_mode = (LinearLayout) view.findViewById(R.id.row_parallel_streams_mode);
        row_mtu_size = (LinearLayout) view.findViewById(R.id.row_mtu_size);
        row_round_trip_time_unit = (LinearLayout) view.findViewById(R.id.row_round_trip_time_unit);
        row_buffer_length = (LinearLayout) view.findViewById(R.id.row_buffer_length);
        row_bottleneck_bandwidth_cir_unit = (LinearLayout) view.findViewById(R.id.row_bottleneck_bandwidth_cir_unit);
        row_tcp_window_size = (LinearLayout) view.findViewById(R.id.row_tcp_window_size);
        row_window_size = (LinearLayout) view.findViewById(R.id.row_window_size);
        row_throughput_test_mode = (LinearLayout) view.findViewById(R.id.row_throughput_test_mode);
        row_duration = (LinearLayout) view.findViewById(R.id.row_duration);
        group_file_size = view.findViewById(R.id.group_file_size);
        row_file_size_unit = (LinearLayout) view.findViewById(R.id.row_file_size_unit);
        row_file_size = (LinearLayout) view.findViewById(R.id.row_file_size);
        row_file_name = (LinearLayout) view.findViewById(R.id.row_file_name);
        row_throughput_threshold_b = (LinearLayout) view.findViewById(R.id.row_throughput_threshold_b);
        row_rtt_threshold_b = (LinearLayout) view.findViewById(R.id.row_rtt_threshold_b);
        rtt_threshold_container = (LinearLayout) view.findViewById(R.id.rtt_threshold_container);
        rtt_container = (LinearLayout) view.findViewById(R.id.rtt_container);
        threshold_monitoring_container = (LinearLayout) view.findViewById(R.id.threshold_monitoring_container);
        tv_v_perf_mode_model = (TextView) view.findViewById(R.id.tv_v_perf_mode_model);
        tv_compatibility_model = (TextView) view.findViewById(R.id.tv_compatibility_model);
        tv_transfer_direction_model = (TextView) view.findViewById(R.id.tv_transfer_direction_model);
        tv_protocol_model = (TextView) view.findViewById(R.id.tv_protocol_model);
        tv_parallel_streams_mode_model = (TextView) view.findViewById(R.id.tv_parallel_streams_mode_model);
        et_parallel_streams_model = (EditText) view.findViewById(R.id.et_parallel_streams_model);
        et_server_ip_model = (EditText) view.findViewById(R.id.et_server_ip_model);
        et_server_port_model = (EditText) view.findViewById(R.id.et_server_port_model);
        et_mtu_size_model = (EditText) view.findViewById(R.id.et_mtu_size_model);
        tv_round_trip_time_unit_model = (TextView) view.findViewById(R.id.tv_round_trip_time_unit_model);
        et_round_trip_time_model = (EditText) view.findViewById(R.id.et_round_trip_time_model);
        et_buffer_length_model = (EditText) view.findViewById(R.id.et_buffer_length_model);
        tv_bottleneck_bandwidth_cir_unit_model = (TextView) view.findViewById(R.id.tv_bottleneck_bandwidth_cir_unit_model);
        et_bottleneck_bandwidth_cir_model = (EditText) view.findViewById(R.id.et_bottleneck_bandwidth_cir_model);
        tv_tcp_window_size_model = (TextView) view.findViewById(R.id.tv_tcp_window_size_model);
        tv_window_size_model = (TextView) view.findViewById(R.id.tv_window_size_model);
        tv_throughput_test_mode_model = (TextView) view.findViewById(R.id.tv_throughput_test_mode_model);
        et_duration_model = (EditText) view.findViewById(R.id.et_duration_model);
        tv_file_size_unit_model = (TextView) view.findViewById(R.id.tv_file_size_unit_model);
        et_file_size_model = (EditText) view.findViewById(R.id.et_file_size_model);
        et_file_name_model = (EditText) view.findViewById(R.id.et_file_name_model);
        sw_mtu_search = (Switch) view.findViewById(R.id.sw_mtu_search);
        sw_round_trip_time_search = (Switch) view.findViewById(R.id.sw_round_trip_time_search);
        sw_save_data2usb = (Switch) view.findViewById(R.id.sw_save_data2usb);
        sw_threshold_monitoring = (Switch) view.findViewById(R.id.sw_threshold_monitoring);
        sw_throughput_threshold = (Switch) view.findViewById(R.id.sw_throughput_threshold);
        sw_rtt_threshold = (Switch) view.findViewById(R.id.sw_rtt_threshold);
        mode_indicator_iv = (ImageView) view.findViewById(R.id.mode_indicator_iv);
        compatibility_indicator_iv = (ImageView) view.findViewById(R.id.compatibility_indicator_iv);
        direction_indicator_iv = (ImageView) view.findViewById(R.id.direction_indicator_iv);
        protocol_indicator_iv = (ImageView) view.findViewById(R.id.protocol_indicator_iv);
        parallel_indicator_iv = (ImageView) view.findViewById(R.id.parallel_indicator_iv);
        rtt_indicator_iv = (ImageView) view.findViewById(R.id.rtt_indicator_iv);
        bandwidth_indicator_iv = (ImageView) view.findViewById(R.id.bandwidth_indicator_iv);
        tcp_winsize_indicator_iv = (ImageView) view.findViewById(R.id.tcp_winsize_indicator_iv);
        winsize_indicator_iv = (ImageView) view.findViewById(R.id.winsize_indicator_iv);
        file_size_indicator_iv = (ImageView) view.findViewById(R.id.file_size_indicator_iv);
    }

    /**
     * Switches update the setting immediately, while text fields commit only on an editor action,
     * so typing alone changes nothing in vperfSetting.
     */
    private void initListeners() {
        sw_mtu_search.setOnCheckedChangeListener(this::onMTUCheckedChange);
        sw_round_trip_time_search.setOnCheckedChangeListener(this::onRTTCheckedChange);
        sw_save_data2usb.setOnCheckedChangeListener(this::onDataToUsbCheckedChange);
        sw_threshold_monitoring.setOnCheckedChangeListener(this::onThresholdMonitoringCheckedChange);
        sw_throughput_threshold.setOnCheckedChangeListener(this::onThroughputThresholdCheckedChange);
        sw_rtt_threshold.setOnCheckedChangeListener(this::onRTTThresholdCheckedChange);
        et_parallel_streams_model.setOnEditorActionListener(this::submitParallelStreamsInput);
        // setFilters replaces the whole filter array, so each length cap becomes the field's only
        // filter. The caps (3 characters for streams, 6 for port, MTU and buffer, 8 for duration)
        // also keep Integer.parseInt within int range.
        et_parallel_streams_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        et_server_ip_model.setOnEditorActionListener(this::submitServerIpInput);
        et_server_port_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        et_server_port_model.setOnEditorActionListener(this::submitServerPortInput);
        et_mtu_size_model.setOnEditorActionListener(this::submitMtuSizeInput);
        et_mtu_size_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        et_round_trip_time_model.setOnEditorActionListener(this::submitRoundTripTimeInput);
        et_buffer_length_model.setOnEditorActionListener(this::submitBufferLengthInput);
        et_buffer_length_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        et_bottleneck_bandwidth_cir_model.setOnEditorActionListener(this::submitBottleneckBandwidthCirInput);
        et_duration_model.setOnEditorActionListener(this::submitDurationInput);
        et_duration_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        et_file_size_model.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        et_file_size_model.setOnEditorActionListener(this::submitFileSizeInput);
        et_file_name_model.setOnEditorActionListener(this::submitFileNameInput);
    }

    /**
     * Each picker row reports its SelectionType on click; the choice itself is made by the
     * listener. Rows disabled by updateProtocolToTCP, updateParallelView or
     * updateViewForParallelAuto do not perform clicks from touch, because a disabled View does
     * not. Each call replaces the previous row listeners.
     */
    public void setOnRowSelectListener(OnRowSelectListener onRowSelectListener) {
        row_compatibility.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectCompatibility));
        row_transfer_direction.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectTransferDirection));
        row_protocol.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectProtocol));
        row_parallel_streams_mode.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.ParallelStreamMode));
        row_round_trip_time_unit.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.RoundTripTimeUnit));
        row_bottleneck_bandwidth_cir_unit.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectBottleneckBandwidthUnit));
        row_tcp_window_size.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectTCPWindowSize));
        row_window_size.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectWindowSize));
        row_throughput_test_mode.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.SelectThroughputTestMode));
        row_file_size_unit.setOnClickListener(v -> onRowSelectListener.onSelect(SelectionType.FileSizeUnit));
    }

    /**
     * Converts the field between percent and Mbps after the unit has already been switched, so the
     * text is read in the old unit. With a port speed of 1000, 50 % becomes 50*1000/100 = 500
     * Mbps, and 500 Mbps becomes 500*100/1000 = 50 %. Empty text counts as 0; non-numeric text
     * makes parseDouble throw NumberFormatException.
     */
    public void changeBottleneckBandwidth() {
        String bandwidthStr = et_bottleneck_bandwidth_cir_model.getText().toString();
        bandwidthStr = TextUtils.isEmpty(bandwidthStr) ? "0" : bandwidthStr;
        double bandwidthValue = Double.parseDouble(bandwidthStr);
        int portSpeed = PortKit.getPortSpeed();
        if (currentSetting.vperfSetting.bandwidthIsMbps()) {
            bandwidthValue = bandwidthValue * portSpeed / 100;
        } else {
            bandwidthValue = bandwidthValue * 100 / portSpeed;
        }
        // The stored value is parsed back from the formatted text, so the setting matches exactly
        // what the field shows.
        String text = FormatUtil.formatDouble(bandwidthValue, 3);
        et_bottleneck_bandwidth_cir_model.setText(text);
        currentSetting.vperfSetting.bandwidthValue = Double.parseDouble(text);
    }

    private void updateVPerfModeModel(int value) {
        tv_v_perf_mode_model.setText(mode[value]);
        group_01.setVisibility(VISIBLE);
        group_02.setVisibility(VISIBLE);
    }

    private void updateCompatibilityModel(int value) {
        tv_compatibility_model.setText(compatibility[value]);
    }

    /**
     * Iperf compatibility forces protocol index 0 ("TCP") and locks the row; Iperf3 leaves the
     * protocol selectable.
     */
    private void updateProtocolToTCP() {
        if (currentSetting.vperfSetting.isIperf()) {
            currentSetting.vperfSetting.protocol = 0;
            row_protocol.setEnabled(false);
        } else {
            row_protocol.setEnabled(true);
        }
    }

    private void updateTransferDirectionModel(int value) {
        tv_transfer_direction_model.setText(rsvMode[value]);
    }

    /**
     * Transfer direction is only offered for Iperf3.
     */
    private void showTransferDirectionView() {
        if (currentSetting.vperfSetting.isIperf3()) {
            row_transfer_direction.setVisibility(VISIBLE);
        } else {
            row_transfer_direction.setVisibility(GONE);
        }
    }

    /**
     * Also refreshes the RTT-group and buffer-length visibility, since both depend on the protocol
     * just shown.
     */
    private void updateProtocolModel(int value) {
        tv_protocol_model.setText(protocol[value]);
        showUDPGroup();
    }

    /**
     * The streams mode is locked to index 1 (the manual label in streamNumSel) for UDP, and for
     * TCP while winsizeIsAuto; otherwise the row stays selectable.
     */
    private void updateParallelView() {
        if (currentSetting.vperfSetting.isTCP()) {
            if (currentSetting.vperfSetting.winsizeIsAuto()) {
                currentSetting.vperfSetting.streamNumSel = 1;
                row_parallel_streams_mode.setEnabled(false);
            } else {
                row_parallel_streams_mode.setEnabled(true);
            }
        } else {
            currentSetting.vperfSetting.streamNumSel = 1;
            row_parallel_streams_mode.setEnabled(false);
        }
    }

    /**
     * TCP shows the round-trip-time group and hides buffer length, and UDP does the reverse, so
     * exactly one of the two is visible.
     */
    private void showUDPGroup() {
        boolean isTCP = currentSetting.vperfSetting.isTCP();
        group_round_trip_time.setVisibility(isTCP ? VISIBLE : GONE);
        row_buffer_length.setVisibility(isTCP ? GONE : VISIBLE);
    }

    /**
     * Window size is only offered for TCP.
     */
    private void showTCPWinsizeGroup() {
        boolean isTCPWinsize = currentSetting.vperfSetting.isTCP();
        group_window_size.setVisibility(isTCPWinsize ? VISIBLE : GONE);
    }

    /**
     * Iperf3 with TCP shows the monitoring container and hides the RTT threshold part only for
     * server-to-client. Iperf3 with UDP hides the container for client-to-server (while marking
     * the RTT part visible), and otherwise shows it without the RTT part. Any other compatibility
     * hides the container and leaves rtt_threshold_container as it was.
     */
    private void updateThresholdMonitoringContainer() {
        boolean isIperf3 = currentSetting.vperfSetting.isIperf3();
        boolean isTCP = currentSetting.vperfSetting.isTCP();
        if (isIperf3) {
            if (isTCP) {
                threshold_monitoring_container.setVisibility(VISIBLE);
                if (currentSetting.vperfSetting.isServerToClient()) {
                    rtt_threshold_container.setVisibility(GONE);
                } else {
                    rtt_threshold_container.setVisibility(VISIBLE);
                }
            } else {
                if (currentSetting.vperfSetting.isClientToServer()) {
                    threshold_monitoring_container.setVisibility(GONE);
                    rtt_threshold_container.setVisibility(VISIBLE);
                } else {
                    threshold_monitoring_container.setVisibility(VISIBLE);
                    rtt_threshold_container.setVisibility(GONE);
                }
            }
        } else {
            threshold_monitoring_container.setVisibility(GONE);
        }
    }

    private void updateParallelUnitModel(int value) {
        tv_parallel_streams_mode_model.setText(streamNumSel[value]);
    }

    /**
     * Auto stream mode disables the count field, forces RTT search on and locks it, and forces
     * windowSizeSel 1 (the manual label) with its row locked. setChecked(true) also runs
     * onRTTCheckedChange, which stores rttEnable and hides rtt_container. Leaving auto re-enables
     * the controls but keeps the forced values.
     */
    private void updateViewForParallelAuto() {
        if (currentSetting.vperfSetting.streamModeIsAuto()) {
            et_parallel_streams_model.setEnabled(false);
            sw_round_trip_time_search.setChecked(true);
            sw_round_trip_time_search.setEnabled(false);
            currentSetting.vperfSetting.rttEnable = true;
            currentSetting.vperfSetting.windowSizeSel = 1;
            row_tcp_window_size.setEnabled(false);
        } else {
            et_parallel_streams_model.setEnabled(true);
            sw_round_trip_time_search.setEnabled(true);
            row_tcp_window_size.setEnabled(true);
        }
    }

    private void updateRoundTripTimeUnitModel(int value) {
        tv_round_trip_time_unit_model.setText(rttValueUnit[value]);
    }

    /**
     * Writes the index back into the setting before showing its label.
     */
    private void updateBottleneckBandwidthCirUnitModel(int value) {
        currentSetting.vperfSetting.bandwidthUnit = value;
        tv_bottleneck_bandwidth_cir_unit_model.setText(bandwidthUnit[value]);
    }

    /**
     * The manual window-size row is hidden while the window size is auto.
     */
    private void updateTcpWindowSizeModel(int value) {
        tv_tcp_window_size_model.setText(windowSizeSel[value]);
        row_window_size.setVisibility(currentSetting.vperfSetting.winsizeIsAuto() ? GONE : VISIBLE);
    }

    /**
     * Joins the sizes whose isValid flag is set with commas and drops the trailing comma: winsize
     * {64,128,256} with isValid {true,false,true} shows "64,256". It needs at least one valid
     * entry, since with none substring(0, -1) throws StringIndexOutOfBoundsException, and isValid
     * must be at least as long as winsize.
     */
    public void updateWindowSizeModel() {
        StringBuilder builder = new StringBuilder();
        final int len = currentSetting.vperfSetting.windowFrame.winsize.length;
        for (int i = 0; i < len; i++) {
            final int w = currentSetting.vperfSetting.windowFrame.winsize[i];
            final boolean b = currentSetting.vperfSetting.windowFrame.isValid[i];
            if (b) builder.append(w).append(",");
        }
        tv_window_size_model.setText(builder.substring(0, builder.length() - 1));
    }

    private void updateThroughputTestModeModel(int value) {
        tv_throughput_test_mode_model.setText(thrptMode[value]);
    }

    /**
     * Exactly one of the file-size group and the duration row is visible.
     */
    private void updateThroughputTestUI() {
        if (currentSetting.vperfSetting.isFileSize()) {
            group_file_size.setVisibility(VISIBLE);
            row_duration.setVisibility(GONE);
        } else {
            group_file_size.setVisibility(GONE);
            row_duration.setVisibility(VISIBLE);
        }
    }

    private void updateFileSizeUnitModel(int value) {
        tv_file_size_unit_model.setText(thrptFilesizeUnit[value]);
    }

    /**
     * Redoes only the field text after a unit change, because the stored value stays in MB. In GB
     * mode integer division truncates: 2560 MB shows 2, and anything under 1024 MB (e.g. 500)
     * shows 1 and raises the stored size to 1024 MB.
     */
    public void changeFileSizeByUnit() {
        boolean isMB = currentSetting.vperfSetting.thrptFilesizeUnitIsMB();
        if (isMB) {
            et_file_size_model.setText(String.valueOf(currentSetting.vperfSetting.thrptFilesize));
        } else {
            int sizeGb = currentSetting.vperfSetting.thrptFilesize / 1024;
            if (sizeGb <= 0) {
                sizeGb = 1;
                currentSetting.vperfSetting.thrptFilesize = 1024;
            }
            et_file_size_model.setText(String.valueOf(sizeGb));
        }
    }

    /**
     * Stores first and then notifies; the manual MTU row is hidden while search is on.
     */
    private void onMTUCheckedChange(CompoundButton switchView, boolean isChecked) {
        currentSetting.vperfSetting.mtuEnable = isChecked;
        row_mtu_size.setVisibility(currentSetting.vperfSetting.mtuEnable ? GONE : VISIBLE);
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
    }

    /**
     * Notifies before storing, so anything reading vperfSetting.rttEnable inside onChange still
     * sees the previous value. The RTT container is hidden while search is on.
     */
    private void onRTTCheckedChange(CompoundButton switchView, boolean isChecked) {
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
        currentSetting.vperfSetting.rttEnable = isChecked;
        rtt_container.setVisibility(isChecked ? GONE : VISIBLE);
    }

    /**
     * The file-name row is shown only while saving to USB is on.
     */
    private void onDataToUsbCheckedChange(CompoundButton switchView, boolean isChecked) {
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
        currentSetting.vperfSetting.save2usb = isChecked;
        row_file_name.setVisibility(isChecked ? VISIBLE : GONE);
    }

    private void onThresholdMonitoringCheckedChange(CompoundButton switchView, boolean isChecked) {
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
        currentSetting.vperfSetting.thresholdMonitoring = isChecked;
        group_threshold.setVisibility(isChecked ? VISIBLE : GONE);
    }

    private void onThroughputThresholdCheckedChange(CompoundButton switchView, boolean isChecked) {
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
        // Stored as an int flag, 1 or 0, which refreshUI reads back through thrptThEnable().
        currentSetting.vperfSetting.thrptThEnable = isChecked ? 1 : 0;
        row_throughput_threshold_b.setVisibility(isChecked ? VISIBLE : GONE);
    }

    private void onRTTThresholdCheckedChange(CompoundButton switchView, boolean isChecked) {
        if (onValueChangeListener != null) onValueChangeListener.onChange(switchView);
        currentSetting.vperfSetting.rttThEnable = isChecked ? 1 : 0;
        row_rtt_threshold_b.setVisibility(isChecked ? VISIBLE : GONE);
    }

    /**
     * Runs on any editor action id. Empty input counts as 1, and the count goes through
     * NumberUtil.limitValue with bounds 1 and 64 before being stored and written back to the
     * field. Returning false leaves the action unconsumed, so default handling of the action still
     * runs.
     */
    private boolean submitParallelStreamsInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "1" : value;
        int count = Integer.parseInt(value);
        final int lVal = 1, hVal = 64;
        count = NumberUtil.limitValue(count, lVal, hVal);
        currentSetting.vperfSetting.streamNum = count;
        textView.setText(String.valueOf(count));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * The address is stored exactly as typed, with no format check; serverIPIsEmpty reads the
     * field, not this stored value.
     */
    private boolean submitServerIpInput(TextView textView, int i, KeyEvent event) {
        String ip = textView.getText().toString();
        currentSetting.vperfSetting.serverIP = ip;
        textView.setText(ip);
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Empty input counts as 80. Values above 65535 are capped to 65535, and no lower bound is
     * applied here.
     */
    private boolean submitServerPortInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "80" : value;
        int sp = Integer.parseInt(value);
        sp = sp > 65535 ? 65535 : sp;
        currentSetting.vperfSetting.serverPort = sp;
        textView.setText(String.valueOf(sp));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Empty input counts as 64; the size goes through NumberUtil.limitValue with bounds 64 and
     * 10000.
     */
    private boolean submitMtuSizeInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "64" : value;
        int size = Integer.parseInt(value);
        final int lVal = 64, hVal = 10000;
        size = NumberUtil.limitValue(size, lVal, hVal);
        currentSetting.vperfSetting.mtuSize = size;
        textView.setText(String.valueOf(size));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * rttValue is kept in milliseconds, so 1.5 typed in seconds mode is stored as 1500, while the
     * field keeps the number in the chosen unit. Empty input counts as 1, and no bounds are
     * applied.
     */
    private boolean submitRoundTripTimeInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "1" : value;
        float v = Float.parseFloat(value);
        if (currentSetting.vperfSetting.rttValueUnitIsMS()) {
            currentSetting.vperfSetting.rttValue = Float.parseFloat(FormatUtil.formatDouble(v, 3));
        } else {
            currentSetting.vperfSetting.rttValue = Float.parseFloat(FormatUtil.formatDouble(v * 1000.0, 3));
        }
        textView.clearFocus();
        textView.setText(FormatUtil.formatDouble(v, 3));
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Only IME_ACTION_DONE commits here; other actions such as Next return without storing. Empty
     * input counts as 64, and the bounds are 64 and 65507.
     */
    private boolean submitBufferLengthInput(TextView textView, int i, KeyEvent event) {
        if (i != EditorInfo.IME_ACTION_DONE) return false;
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "64" : value;
        int size = Integer.parseInt(value);
        final int lVal = 64, hVal = 65507;
        size = NumberUtil.limitValue(size, lVal, hVal);
        currentSetting.vperfSetting.bufferLen = size;
        textView.setText(String.valueOf(size));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Empty input counts as 0.01. Bounds are 0.001 to the port speed in Mbps mode and 0.001 to 100
     * in percent mode. The field then shows String.valueOf of the result rather than the
     * FormatUtil.formatDouble text used by changeBottleneckBandwidth.
     */
    private boolean submitBottleneckBandwidthCirInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "0.0100" : value;
        double v = Double.parseDouble(value);
        double bandwidthValue;
        if (currentSetting.vperfSetting.bandwidthIsMbps()) {
            int portSpeed = PortKit.getPortSpeed();
            bandwidthValue = NumberUtil.limitValue(v, 0.001, portSpeed);
        } else {
            bandwidthValue = NumberUtil.limitValue(v, 0.001, 100.0);
        }
        currentSetting.vperfSetting.bandwidthValue = bandwidthValue;
        textView.setText(String.valueOf(bandwidthValue));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Empty input counts as 1, and the upper bound is 10000 * 600 = 6,000,000.
     */
    private boolean submitDurationInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "1" : value;
        int duration = Integer.parseInt(value);
        final int minVal = 1, maxVal = 10000 * 600;
        duration = NumberUtil.limitValue(duration, minVal, maxVal);
        currentSetting.vperfSetting.thrptDuration = duration;
        textView.setText(String.valueOf(duration));
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Bounds are 1 to 614400 MB or 1 to 600 GB, and since 614400 = 600 * 1024 both modes share one
     * limit. The field shows the bounded value in the chosen unit before conversion. The stored
     * int truncates, e.g. 2.5 GB gives 2560 and 1.7 MB gives 1.
     */
    private boolean submitFileSizeInput(TextView textView, int i, KeyEvent event) {
        String value = textView.getText().toString();
        value = TextUtils.isEmpty(value) ? "1" : value;
        double size = Double.parseDouble(value);
        double sizeVal;
        if (currentSetting.vperfSetting.thrptFilesizeUnitIsMB()) {
            sizeVal = NumberUtil.limitValue(size, 1.0, 614400.0);
        } else {
            sizeVal = NumberUtil.limitValue(size, 1.0, 600.0);
        }
        textView.setText(String.valueOf(sizeVal));
        // the stored file size is always in MB
        if (currentSetting.vperfSetting.thrptFilesizeUnitIsGB()) {
            sizeVal = sizeVal * 1024;
        }
        currentSetting.vperfSetting.thrptFilesize = (int) sizeVal;
        onValueChangeListener.onChange(textView);
        textView.clearFocus();
        return false;
    }

    /**
     * Only Done commits. An empty name is replaced with VperfResult in both the field and the
     * setting.
     */
    private boolean submitFileNameInput(TextView textView, int i, KeyEvent event) {
        if (i != EditorInfo.IME_ACTION_DONE) return false;
        CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text)) {
            text = "VperfResult";
        }
        textView.setText(text);
        currentSetting.vperfSetting.usbfilename = text.toString();
        textView.clearFocus();
        onValueChangeListener.onChange(textView);
        return false;
    }

    /**
     * Inverse of submitRoundTripTimeInput: the stored milliseconds are formatted directly, or
     * divided by 1000 in seconds mode, so 1500 becomes 1.5 before formatting.
     */
    private void updateRoundTripTimeData() {
        String data;
        if (currentSetting.vperfSetting.rttValueUnitIsMS()) {
            data = FormatUtil.formatDouble(currentSetting.vperfSetting.rttValue, 3);
        } else {
            data = FormatUtil.formatDouble(currentSetting.vperfSetting.rttValue / 1000.0, 3);
        }
        et_round_trip_time_model.setText(data);
    }

    /**
     * The listener is passed straight to the button; nothing in this class reads or changes the
     * thresholds it edits.
     */
    public void setOnThrptThresholdBtnClick(OnClickListener listener) {
        thrput_setting_btn.setOnClickListener(listener);
    }

    public void setOnRTTThresholdBtnClick(OnClickListener listener) {
        rtt_setting_btn.setOnClickListener(listener);
    }

    /**
     * Resets all ten arrows to arrow_r, then flips only the one for the given selection to
     * arrow_l. A selection with no case here, such as SelectThroughputTestMode, leaves every arrow
     * at arrow_r, and a null selection throws NullPointerException at the switch.
     */
    public void updateIndicators(SelectionType selection) {
        mode_indicator_iv.setImageResource(R.mipmap.arrow_r);
        compatibility_indicator_iv.setImageResource(R.mipmap.arrow_r);
        direction_indicator_iv.setImageResource(R.mipmap.arrow_r);
        protocol_indicator_iv.setImageResource(R.mipmap.arrow_r);
        parallel_indicator_iv.setImageResource(R.mipmap.arrow_r);
        rtt_indicator_iv.setImageResource(R.mipmap.arrow_r);
        bandwidth_indicator_iv.setImageResource(R.mipmap.arrow_r);
        tcp_winsize_indicator_iv.setImageResource(R.mipmap.arrow_r);
        winsize_indicator_iv.setImageResource(R.mipmap.arrow_r);
        file_size_indicator_iv.setImageResource(R.mipmap.arrow_r);
        switch (selection) {
            case SelectMode:
                mode_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectCompatibility:
                compatibility_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectTransferDirection:
                direction_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectProtocol:
                protocol_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case ParallelStreamMode:
                parallel_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case RoundTripTimeUnit:
                rtt_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectBottleneckBandwidthUnit:
                bandwidth_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectTCPWindowSize:
                tcp_winsize_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case SelectWindowSize:
                winsize_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
            case FileSizeUnit:
                file_size_indicator_iv.setImageResource(R.mipmap.arrow_l);
                break;
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * Checks the field's current text, which can differ from vperfSetting.serverIP until the IP
     * editor action commits it.
     */
    public boolean serverIPIsEmpty() {
        return TextUtils.isEmpty(et_server_ip_model.getText());
    }
}
