/*
 * Form view for loopback test settings, covering VLAN, MAC, IP, precedence, TOS and UDP fields,
 * each with an enable switch. updateSetting stores a LoopbackSettings reference and refreshUI
 * copies it into the widgets, showing the field groups that match the selected layer index.
 * Tapping the layer, precedence or TOS rows only reports the row to an OnRowSelectListener, and
 * changeLayer, changePrecedence and changeTOS write a chosen index back into the stored settings.
 * getCurrentSetting copies the widget contents into that same object. Switch toggles and keyboard
 * editor actions are forwarded to an optional OnValueChangeListener.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.LoopbackSettings;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;
import com.rennebex.netbox.listener.OnValueChangeListener;

public class LoopbackSettingsLayout extends FrameLayout {

    /**
     * LoopbackSettings.layer indexes this array, so valid values are 0..3. The strings are
     * resolved once, when the class is initialized.
     */
    public static String[] LayerOptions = {App.getLocalizedString(R.string.layer_1), App.getLocalizedString(R.string.layer_2),
            App.getLocalizedString(R.string.layer_3), App.getLocalizedString(R.string.layer_4)};
    /**
     * LoopbackSettings.precedence indexes this array, so valid values are 0..7.
     */
    public static String[] PrecedenceOptions = {"000 – Routine", "001 – Priority", "010 – Immediate", "011 – Flash",
            "100 – Flash Override", "101 – Critical", "110 – Internetwork Control", "111 – Network Control"};

    /**
     * LoopbackSettings.tosValues indexes this array, so valid values are 0..4. The order is not
     * numeric: for example, index 4 is the 0000 entry.
     */
    public static String[] TOSOptions = {"1000 – Minimize Delay", "0100 – Maximize Throughput", "0010 – Maximize Reliability",
            "0001 – Minimize Monetary Cost", "0000 – Normal Service"};

    private Context mContext;

    private LinearLayout loopbackLayerLayout;
    private TextView loopbackLayerLabel;
    private ImageView loopbackLayerIndicatorImage;

    private LinearLayout layer2GroupView;

    private EditText loopBackVlanIDField;
    private Switch loopBackVlanIDSwitcher;

    private EditText loopBackVlanPriorityField;
    private Switch loopBackVlanPrioritySwitcher;

    private EditText loopBackMacSourceField;
    private Switch loopBackMacSourceSwitcher;

    private EditText loopBackMacDestField;
    private Switch loopBackMacDestSwitcher;

    private LinearLayout layer3GroupView;

    private EditText loopBackIPSourceField;
    private Switch loopBackIPSourceSwitcher;

    private EditText loopBackIPDestField;
    private Switch loopBackIPDestSwitcher;

    private LinearLayout loopbackPrecedenceLayout;
    private TextView loopBackPrecedenceField;
    private Switch loopBackPrecedenceSwitcher;

    private LinearLayout loopbackTosLayout;
    private TextView loopBackTOSDestField;
    private Switch loopBackTOSDestSwitcher;

    private LinearLayout layer4GroupView;

    private EditText loopBackUDPSourceField;
    private Switch loopBackUDPSourceSwitcher;

    private EditText loopBackUDPDestField;
    private Switch loopBackUDPDestSwitcher;

    /**
     * This is the caller's own object, not a copy. changeLayer, changePrecedence, changeTOS and
     * getCurrentSetting all write into it, so every one of them needs updateSetting to have run
     * first, or they throw NullPointerException.
     */
    private LoopbackSettings currentSetting;
    /**
     * Stays null until setOnValueChangeListener runs; every handler checks for null before
     * notifying.
     */
    private OnValueChangeListener onValueChangeListener;


    /**
     * initViews must run before initListeners, because initListeners dereferences the widget
     * fields that initViews fills.
     */
    public LoopbackSettingsLayout(Context context) {
        super(context);
        mContext = context;
        initViews();
        initListeners();
    }

    public LoopbackSettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
        initListeners();
    }

    private void initViews() {
        // Inflating with attachToRoot true returns this layout itself, so the lookups below search
        // the inflated children.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_loopback_parameters, this, true);

        loopbackLayerLayout = view.findViewById(R.id.item_test_layer_layout);
        loopbackLayerLabel = view.findViewById(R.id.item_loopback_test_layer_tv);
        loopbackLayerIndicatorImage = view.findViewById(R.id.item_loopback_layer_iv);
        layer2GroupView = view.findViewById(R.id.layer2GroupView);
        loopBackVlanIDField = view.findViewById(R.id.loopback_vlan_id_edit);
        loopBackVlanIDSwitcher = view.findViewById(R.id.loopback_vlan_id_switcher);
        loopBackVlanPriorityField = view.findViewById(R.id.loopback_vlan_priority_edit);
        loopBackVlanPrioritySwitcher = view.findViewById(R.id.loopback_vlan_priority_switcher);
        loopBackMacSourceField = view.findViewById(R.id.loopback_mac_source_edit);
        loopBackMacSourceSwitcher = view.findViewById(R.id.loopback_mac_source_switcher);
        loopBackMacDestField = view.findViewById(R.id.loopback_mac_destination_edit);
        loopBackMacDestSwitcher = view.findViewById(R.id.loopback_mac_destination_switcher);

        layer3GroupView = view.findViewById(R.id.layer3GroupView);

        loopBackIPSourceField = view.findViewById(R.id.loopback_ip_source_edit);
        loopBackIPSourceSwitcher = view.findViewById(R.id.loopback_ip_source_switcher);
        loopBackIPDestField = view.findViewById(R.id.loopback_ip_destination_edit);
        loopBackIPDestSwitcher = view.findViewById(R.id.loopback_ip_destination_switcher);

        loopbackPrecedenceLayout = view.findViewById(R.id.item_precedence_layout);
        loopBackPrecedenceField = view.findViewById(R.id.loopback_precedence_label);
        loopBackPrecedenceSwitcher = view.findViewById(R.id.loopback_precedence_switcher);

        loopbackTosLayout = view.findViewById(R.id.item_tos_layout);
        loopBackTOSDestField = view.findViewById(R.id.loopback_tos_edit);
        loopBackTOSDestSwitcher = view.findViewById(R.id.loopback_tos_switcher);

        layer4GroupView = view.findViewById(R.id.layer4GroupView);

        loopBackUDPSourceField = view.findViewById(R.id.loopback_udp_source_edit);
        loopBackUDPSourceSwitcher = view.findViewById(R.id.loopback_udp_source_switcher);
        loopBackUDPDestField = view.findViewById(R.id.loopback_udp_destination_edit);
        loopBackUDPDestSwitcher = view.findViewById(R.id.loopback_udp_destination_switcher);
    }

    /**
     * Stores the reference first and then refreshes, so later change* and getCurrentSetting calls
     * act on this object.
     */
    public void updateSetting(LoopbackSettings setting) {
        this.currentSetting = setting;
        refreshUI(setting);
    }

    /**
     * The precedence and TOS switches get handlers that mirror each other's state; every other
     * switch and every EditText shares a plain notify handler. Text edits are reported only on an
     * editor action, such as Done on the keyboard, not on each keystroke.
     */
    private void initListeners() {
        loopBackVlanIDSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);
        loopBackVlanPrioritySwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);
        loopBackMacSourceSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);
        loopBackMacDestSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);

        loopBackIPSourceSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);
        loopBackIPDestSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);

        loopBackPrecedenceSwitcher.setOnCheckedChangeListener(this::precedenceEnabledChanged);
        loopBackTOSDestSwitcher.setOnCheckedChangeListener(this::tosEnabledChanged);

        loopBackUDPSourceSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);
        loopBackUDPDestSwitcher.setOnCheckedChangeListener(this::onLoopbackParametersChanged);


        loopBackVlanIDField.setOnEditorActionListener(this::onLoopbackParametersChanged);
        loopBackVlanPriorityField.setOnEditorActionListener(this::onLoopbackParametersChanged);
        loopBackMacSourceField.setOnEditorActionListener(this::onLoopbackParametersChanged);
        loopBackMacDestField.setOnEditorActionListener(this::onLoopbackParametersChanged);

        loopBackIPSourceField.setOnEditorActionListener(this::onLoopbackParametersChanged);
        loopBackIPDestField.setOnEditorActionListener(this::onLoopbackParametersChanged);

        loopBackUDPSourceField.setOnEditorActionListener(this::onLoopbackParametersChanged);
        loopBackUDPDestField.setOnEditorActionListener(this::onLoopbackParametersChanged);
    }

    /**
     * Only reports which row was tapped; no value changes here. The precedence row and its label
     * report the same SelectPrecedence event, and the TOS row and its label both report SelectTOS.
     * Calling this again replaces all five click listeners.
     */
    public void setOnRowSelectListener(OnRowSelectListener listener) {
        loopbackLayerLayout.setOnClickListener(v -> {
            listener.onSelect(SelectionType.SelectLayer);
        });

        loopbackPrecedenceLayout.setOnClickListener(v -> {
            listener.onSelect(SelectionType.SelectPrecedence);
        });

        loopbackTosLayout.setOnClickListener(v -> {
            listener.onSelect(SelectionType.SelectTOS);
        });

        loopBackPrecedenceField.setOnClickListener(v -> {
            listener.onSelect(SelectionType.SelectPrecedence);
        });

        loopBackTOSDestField.setOnClickListener(v -> {
            listener.onSelect(SelectionType.SelectTOS);
        });
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * Reads the given setting without storing it, so a direct call leaves currentSetting
     * unchanged. setChecked fires a switch's listener only when its state actually changes, so a
     * refresh can send onChange callbacks.
     */
    public void refreshUI(LoopbackSettings setting) {
        // Any layer value outside 0..3 throws ArrayIndexOutOfBoundsException here, before the
        // switch is reached. Each higher index shows one more group: for example, 2 shows the
        // layer 2 and layer 3 groups and hides layer 4.
        int layer = setting.layer;
        loopbackLayerLabel.setText(LayerOptions[layer]);

        switch (layer) {
            case 0:
                layer2GroupView.setVisibility(View.GONE);
                layer3GroupView.setVisibility(View.GONE);
                layer4GroupView.setVisibility(View.GONE);
                break;
            case 1:
                layer2GroupView.setVisibility(View.VISIBLE);
                layer3GroupView.setVisibility(View.GONE);
                layer4GroupView.setVisibility(View.GONE);
                break;
            case 2:
                layer2GroupView.setVisibility(View.VISIBLE);
                layer3GroupView.setVisibility(View.VISIBLE);
                layer4GroupView.setVisibility(View.GONE);
                break;
            case 3:
                layer2GroupView.setVisibility(View.VISIBLE);
                layer3GroupView.setVisibility(View.VISIBLE);
                layer4GroupView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        loopBackVlanIDField.setText(setting.vlanID);
        loopBackVlanIDSwitcher.setChecked(setting.vlanIDEnabled);
        loopBackVlanPriorityField.setText(setting.vlanPriority);
        loopBackVlanPrioritySwitcher.setChecked(setting.vlanPriorityEnabled);
        loopBackMacSourceField.setText(setting.macSource);
        loopBackMacSourceSwitcher.setChecked(setting.macSourceEnabled);
        loopBackMacDestField.setText(setting.macDestination);
        loopBackMacDestSwitcher.setChecked(setting.macDestinationEnabled);

        loopBackIPSourceField.setText(setting.ipSource);
        loopBackIPSourceSwitcher.setChecked(setting.ipSourceEnabled);
        loopBackIPDestField.setText(setting.ipDestination);
        loopBackIPDestSwitcher.setChecked(setting.ipDestinationEnabled);

        // Values of precedence outside 0..7, or of tosValues outside 0..4, throw when they index
        // the option arrays.
        loopBackPrecedenceField.setText(PrecedenceOptions[setting.precedence]);
        loopBackPrecedenceSwitcher.setChecked(setting.precedenceEnabled);

        // Because the two switches mirror each other, the TOS value applied last wins. For
        // example, with precedenceEnabled true and tosValuesEnabled false, checking precedence
        // turns TOS on. Unchecking TOS at the next step then turns precedence off again, so both
        // end up off.
        loopBackTOSDestField.setText(TOSOptions[setting.tosValues]);
        loopBackTOSDestSwitcher.setChecked(setting.tosValuesEnabled);

        loopBackUDPSourceField.setText(setting.udpSourcePort);
        loopBackUDPSourceSwitcher.setChecked(setting.udpSourcePortEnabled);
        loopBackUDPDestField.setText(setting.udpDestinationPort);
        loopBackUDPDestSwitcher.setChecked(setting.udpDestinationPortEnabled);
    }

    /**
     * Updates only the model and the label. Group visibility stays as it was until refreshUI runs
     * again.
     */
    public void changeLayer(int layer) {
        currentSetting.layer = layer;
        loopbackLayerLabel.setText(LayerOptions[currentSetting.layer]);
    }

    /**
     * The value must be 0..7 to index PrecedenceOptions; the precedence switch is left untouched.
     */
    public void changePrecedence(int value) {
        currentSetting.precedence = value;
        loopBackPrecedenceField.setText(PrecedenceOptions[currentSetting.precedence]);
    }

    /**
     * The value must be 0..4 to index TOSOptions; the TOS switch is left untouched.
     */
    public void changeTOS(int value) {
        currentSetting.tosValues = value;
        loopBackTOSDestField.setText(TOSOptions[currentSetting.tosValues]);
    }

    /**
     * Each IsON/IsEmpty pair reads the live widget rather than currentSetting, so it reflects
     * edits that getCurrentSetting has not yet copied. An IsEmpty check is true only for
     * zero-length text, so a field holding just spaces counts as filled.
     */
    public boolean vlanIDIsON() {
        return loopBackVlanIDSwitcher.isChecked();
    }

    public boolean vlanIDIsEmpty() {
        return loopBackVlanIDField.getEditableText().toString().length() == 0;
    }

    public boolean vlanPriorityIsON() {
        return loopBackVlanPrioritySwitcher.isChecked();
    }

    public boolean vlanPriorityIsEmpty() {
        return loopBackVlanPriorityField.getEditableText().toString().length() == 0;
    }

    public boolean MACSourceIsON() {
        return loopBackMacSourceSwitcher.isChecked();
    }

    public boolean MACSourceIsEmpty() {
        return loopBackMacSourceField.getEditableText().toString().length() == 0;
    }

    public boolean MACDestinationIsON() {
        return loopBackMacDestSwitcher.isChecked();
    }

    public boolean MACDestinationIsEmpty() {
        return loopBackMacDestField.getEditableText().toString().length() == 0;
    }

    public boolean IPSourceIsON() {
        return loopBackIPSourceSwitcher.isChecked();
    }

    public boolean IPSourceIsEmpty() {
        return loopBackIPSourceField.getEditableText().toString().length() == 0;
    }

    public boolean IPDestinationIsON() {
        return loopBackIPDestSwitcher.isChecked();
    }

    public boolean IPDestinationIsEmpty() {
        return loopBackIPDestField.getEditableText().toString().length() == 0;
    }

    public boolean UDPSourceIsON() {
        return loopBackUDPSourceSwitcher.isChecked();
    }

    public boolean UDPSourceIsEmpty() {
        return loopBackUDPSourceField.getEditableText().toString().length() == 0;
    }

    public boolean UDPDestinationIsON() {
        return loopBackUDPDestSwitcher.isChecked();
    }

    public boolean UDPDestinationIsEmpty() {
        return loopBackUDPDestField.getEditableText().toString().length() == 0;
    }

    /**
     * Copies every text field and switch state into currentSetting and returns that same object.
     * Layer, precedence and tosValues are not read back from widgets, because changeLayer,
     * changePrecedence and changeTOS already wrote them.
     */
    public LoopbackSettings getCurrentSetting() {
        currentSetting.vlanID = loopBackVlanIDField.getEditableText().toString();
        currentSetting.vlanIDEnabled = loopBackVlanIDSwitcher.isChecked();

        currentSetting.vlanPriority = loopBackVlanPriorityField.getEditableText().toString();
        currentSetting.vlanPriorityEnabled = loopBackVlanPrioritySwitcher.isChecked();

        currentSetting.macSource = loopBackMacSourceField.getEditableText().toString();
        currentSetting.macSourceEnabled = loopBackMacSourceSwitcher.isChecked();
        currentSetting.macDestination = loopBackMacDestField.getEditableText().toString();
        currentSetting.macDestinationEnabled = loopBackMacDestSwitcher.isChecked();

        currentSetting.ipSource = loopBackIPSourceField.getEditableText().toString();
        currentSetting.ipSourceEnabled = loopBackIPSourceSwitcher.isChecked();
        currentSetting.ipDestination = loopBackIPDestField.getEditableText().toString();
        currentSetting.ipDestinationEnabled =loopBackIPDestSwitcher.isChecked();
        currentSetting.precedenceEnabled = loopBackPrecedenceSwitcher.isChecked();
        currentSetting.tosValuesEnabled = loopBackTOSDestSwitcher.isChecked();

        currentSetting.udpSourcePort = loopBackUDPSourceField.getEditableText().toString();
        currentSetting.udpSourcePortEnabled = loopBackUDPSourceSwitcher.isChecked();
        currentSetting.udpDestinationPort = loopBackUDPDestField.getEditableText().toString();
        currentSetting.udpDestinationPortEnabled = loopBackUDPDestSwitcher.isChecked();

        return currentSetting;
    }

    /**
     * Resets the layer arrow to arrow_r on every call, then switches it to arrow_l only for
     * SelectLayer; any other type leaves the reset image.
     */
    public void updateIndicators(SelectionType type) {
        loopbackLayerIndicatorImage.setImageResource(R.mipmap.arrow_r);
        switch (type) {
            case SelectLayer:
                loopbackLayerIndicatorImage.setImageResource(R.mipmap.arrow_l);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards only the toggled button, not its new state, so the listener has to read isChecked
     * from the view itself.
     */
    private void onLoopbackParametersChanged(CompoundButton buttonView, boolean isChecked) {
        if (onValueChangeListener != null) {
            onValueChangeListener.onChange(buttonView);
        }
    }

    /**
     * Mirrors the precedence state onto the TOS switch, which fires tosEnabledChanged. That
     * handler sets precedence to the value it already has, which fires nothing further. One user
     * toggle therefore notifies the listener twice, first for the TOS switch and then for
     * precedence.
     */
    private void precedenceEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        loopBackTOSDestSwitcher.setChecked(isChecked);
        if (onValueChangeListener != null) {
            onValueChangeListener.onChange(buttonView);
        }
    }

    /**
     * Mirrors the TOS state onto precedence in the same way, so a TOS toggle also produces two
     * notifications: precedence first, then TOS.
     */
    private void tosEnabledChanged(CompoundButton buttonView, boolean isChecked) {
        loopBackPrecedenceSwitcher.setChecked(isChecked);
        if (onValueChangeListener != null) {
            onValueChangeListener.onChange(buttonView);
        }
    }

    /**
     * Returning false leaves the editor action unconsumed, so the TextView's default handling
     * still runs.
     */
    private boolean onLoopbackParametersChanged(TextView v, int actionId, KeyEvent event) {
        if (onValueChangeListener != null) {
            onValueChangeListener.onChange(v);
        }
        return false;
    }
}
