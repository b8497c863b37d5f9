/*
 * Builds the managed test settings panel: a test-mode row, a ping switch, a stream-number label,
 * and either the server-list panel (TestModeVeExLayout) or the manual panel, chosen by the
 * setting's mode index. updateSetting stores the passed setting, syncs the switch and label, and
 * calls refreshUI, which looks up provider and server names in the global managed group list in
 * UserSettings. The ping switch writes straight into the stored setting, so updateSetting must run
 * before the user can toggle it. Changes are reported through the same OnValueChangeListener that
 * is given to the manual panel.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;
import com.rennebex.netbox.listener.OnValueChangeListener;

import java.util.ArrayList;

public class VeExManagedLayout extends FrameLayout {

    /**
     * Built once at class initialization. Index 0 is server list and 1 is manual, matching
     * veexManagedTestModeIndex.
     */
    public static String[] VeEXTestModeOptions = new String[]{App.getLocalizedString(R.string.server_list), App.getLocalizedString(R.string.manual)};

    private Context mContext;
    private TextView itemTestModeName;

    private TextView itemStreamNumbersName;

    private ImageView itemVeexTestModeIv;
    private Switch itemPingSwitch;
    private LinearLayout item_test_mode;

    private TestModeVeExLayout testModeVeexLayout;
    private ManualLayout manualLayout;

    private OnValueChangeListener onValueChangeListener;

    /**
     * Holds the reference last passed to updateSetting. The ping switch mutates this object, so
     * the change lands in the caller's own instance.
     */
    private VeTestSetting currentSetting;

    public VeExManagedLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public VeExManagedLayout(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        init();
    }

    private void init () {
        LayoutInflater inflater = LayoutInflater.from (mContext);
        View veExManagedLayout = inflater.inflate(R.layout.item_veex_managed, this, true);
        itemTestModeName = veExManagedLayout.findViewById(R.id.item_test_mode_name);
        itemVeexTestModeIv = veExManagedLayout.findViewById(R.id.item_veex_test_mode_iv);
        testModeVeexLayout = veExManagedLayout.findViewById(R.id.test_mode_veex_layout);
        manualLayout = veExManagedLayout.findViewById(R.id.manual_layout);
        itemPingSwitch = veExManagedLayout.findViewById(R.id.item_ping_switch);
        itemStreamNumbersName = veExManagedLayout.findViewById(R.id.item_stream_numbers_name);
        item_test_mode = veExManagedLayout.findViewById(R.id.item_test_mode);
        // Copies the new checked state into the stored setting before notifying, so the listener
        // reads the updated ping value. A null listener just skips the notification.
        itemPingSwitch.setOnClickListener(view -> {
            currentSetting.ping = itemPingSwitch.isChecked();
            if (onValueChangeListener != null) {
                onValueChangeListener.onChange(view);
            }
        });
    }

    public void updateSetting(VeTestSetting setting) {
        currentSetting = setting;
        // setChecked does not fire the click listener, so loading a setting does not report a
        // change or write back to it.
        itemPingSwitch.setChecked(setting.ping);
        itemStreamNumbersName.setText(UserSettings.getInstance().allVeTestSettings.testPortIdJudge());
        refreshUI(setting);
    }

    public void setOnRowSelectListener(OnRowSelectListener listener) {
        testModeVeexLayout.setOnRowSelectListener(listener);
        item_test_mode.setOnClickListener(view-> listener.onSelect(SelectionType.veEXManagedTestMode));
    }

    public void resetIndicator(int res) {
        setVeexTestModeIV(res);
        testModeVeexLayout.resetIndicator(res);
    }

    public void setVeexTestModeIV(int res) {
        itemVeexTestModeIv.setImageResource(res);
    }

    public void setProviderIV(int res) {
        testModeVeexLayout.setProviderIV(res);
    }

    public void setTestServerIV(int res) {
        testModeVeexLayout.setTestServerIV(res);
    }

    /**
     * One listener serves both the manual panel's edits and the ping switch. It is kept in a field
     * for the switch callback.
     */
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        manualLayout.setOnValueChangeListener(listener);
        onValueChangeListener = listener;
    }

    /**
     * Reads the switch itself. After a click, this matches currentSetting.ping.
     */
    public boolean isPingChecked() {
        return itemPingSwitch.isChecked();
    }

    /**
     * veexManagedTestModeIndex must be 0 or 1. A larger value throws on the label lookup, and no
     * switch case handles any other value.
     */
    public void refreshUI(VeTestSetting setting) {
            int index = setting.veexManagedTestModeIndex;
            itemTestModeName.setText(VeEXTestModeOptions[index]);
            switch (index) {
                case 0:
                    testModeVeexLayout.setVisibility(View.VISIBLE);
                    manualLayout.setVisibility(View.GONE);
                    // Only emptiness of the group list is checked. The provider index must be
                    // within the list, or get throws.
                    if (UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.size() > 0) {
                        String providerName = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(setting.veexManagedProviderIndex).name;
                        String serverName = providerName;
                        ArrayList<VeTestSetting> servers = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(setting.veexManagedProviderIndex).savedVeTestSettings;
                        // If the server index is past the provider's server list, the label falls
                        // back to the provider name. For example, with 3 servers and index 5, both
                        // rows show the provider name.
                        if (servers.size() > setting.veexManagedVeTestServerIndex) {
                            serverName = servers.get(setting.veexManagedVeTestServerIndex).name;
                        }
                        testModeVeexLayout.refreshUI(providerName, serverName);
                    }
                    break;
                case 1:
                    testModeVeexLayout.setVisibility(View.GONE);
                    manualLayout.setVisibility(View.VISIBLE);
                    // Copies the five connection fields into a new ManualSetting, because the
                    // manual panel's refreshUI takes that type and not a VeTestSetting.
                    ManualLayout.ManualSetting manualSetting = new ManualLayout.ManualSetting();
                    manualSetting.setName(setting.name);
                    manualSetting.setIp(setting.ip);
                    manualSetting.setFilename(setting.filename);
                    manualSetting.setPath(setting.path);
                    manualSetting.setTcpport(setting.tcpport);
                    manualLayout.refreshUI(manualSetting);
                    break;
            }
    }

    public ManualLayout getManualLayout() {
        return manualLayout;
    }
}
