/*
 * Shows the netgauge test-mode row and swaps between three child panels (auto, server list and
 * manual) according to the setting's mode index. A caller passes a VeTestSetting to updateSetting,
 * which fills the stream-number label and calls refreshUI to choose and fill the visible panel.
 * The server-list panel is also refreshed from the global netgauge group list in UserSettings. Row
 * taps and value edits are forwarded by handing the caller's listeners to the child layouts, and
 * resetIndicator paints one drawable into all three indicator images. The listener setters and
 * indicator methods depend on the child views found in init, so they work only after construction.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;
import com.rennebex.netbox.listener.OnValueChangeListener;

public class OokiaNetgaugeLayout extends FrameLayout {

    /**
     * Built once when the class is first initialized, so the labels use the locale current at that
     * moment. Each position matches netguageTestModeIndex: 0 is auto, 1 is server list, 2 is
     * manual.
     */
    public static String[] NetgaugeTestModeOptions = new String[]{App.getLocalizedString(R.string.auto), App.getLocalizedString(R.string.server_list), App.getLocalizedString(R.string.manual)};

    private Context mContext;
    private TextView testModeName;
    private TextView itemStreamNumbersName;

    private ImageView testModeIv;

    private TestModeAutoOokiaLayout testModeAutoOokiaLayout;
    private TestModeServerListOokiaLayout testModeOokiaLayout;

    private ManualLayout manualLayout;
    private LinearLayout item_test_mode;

    public OokiaNetgaugeLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public OokiaNetgaugeLayout(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        init();
    }

    /**
     * Inflates the layout with this view as parent and attaches it, then caches the child views.
     * Every other method uses these fields, so the ids must exist in the inflated layout.
     */
    private void init () {
        LayoutInflater inflater = LayoutInflater.from (mContext);
        View veExManagedLayout = inflater.inflate(R.layout.item_ookia_netgauge, this, true);

        testModeName = veExManagedLayout.findViewById(R.id.item_test_mode_name);
        testModeIv = veExManagedLayout.findViewById(R.id.item_test_mode_iv);
        item_test_mode = veExManagedLayout.findViewById(R.id.item_test_mode);
        itemStreamNumbersName = veExManagedLayout.findViewById(R.id.item_stream_numbers_name);
        testModeAutoOokiaLayout = veExManagedLayout.findViewById(R.id.test_mode_auto_ookia_layout);

        testModeOokiaLayout = veExManagedLayout.findViewById(R.id.test_mode_ookia_layout);
        manualLayout = veExManagedLayout.findViewById(R.id.manual_layout);
    }

    public void updateSetting(VeTestSetting setting) {
        itemStreamNumbersName.setText(UserSettings.getInstance().allVeTestSettings.testPortIdJudge());
        refreshUI(setting);
        // Refreshes the server-list panel whichever mode is visible, but only when the stored
        // server index is inside the global group list. For example, with 2 groups, index 2 is
        // skipped.
        if (UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.size() > setting.netguageTestServerIDIndex){
            testModeOokiaLayout.updateSetting(setting);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        manualLayout.setOnValueChangeListener(listener);
    }

    /**
     * netguageTestModeIndex must be 0 to 2. A larger value throws on the label lookup, and no
     * switch case handles any other value.
     */
    public void refreshUI(VeTestSetting setting) {
        int index = setting.netguageTestModeIndex;
        testModeName.setText(NetgaugeTestModeOptions[index]);

        switch (index) {
            case 0:
                testModeAutoOokiaLayout.setVisibility(View.VISIBLE);
                testModeOokiaLayout.setVisibility(View.GONE);
                manualLayout.setVisibility(View.GONE);
                testModeAutoOokiaLayout.updateSetting(setting);
                break;
            case 1:
                testModeAutoOokiaLayout.setVisibility(View.GONE);
                testModeOokiaLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                testModeOokiaLayout.updateSetting(setting);
                break;
            case 2:
                testModeAutoOokiaLayout.setVisibility(View.GONE);
                testModeOokiaLayout.setVisibility(View.GONE);
                manualLayout.setVisibility(View.VISIBLE);
                // The manual panel takes its own ManualSetting, so the five connection fields are
                // copied out of the setting instead of passing the setting itself.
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

    public void setOnRowSelectListener(OnRowSelectListener listener) {
        // The test-mode row reports netgaugeTestMode. The child panels report their own selection
        // types through the same listener.
        item_test_mode.setOnClickListener(view-> listener.onSelect(SelectionType.netgaugeTestMode));
        testModeAutoOokiaLayout.setOnRowSelectListener(listener);
        testModeOokiaLayout.setOnRowSelectListener(listener);
    }

    private ImageView getItemSponsorIv() {
        return testModeOokiaLayout.getItemSponsorIv();
    }

    /**
     * Applies the same drawable resource to the if-server-fails, test-mode and sponsor indicators.
     */
    public void resetIndicator(int res) {
        setItemIfServerFailsIv(res);
        setTestModeIv(res);
        setSponsorIv(res);
    }

    public void setItemIfServerFailsIv(int res) {
        testModeAutoOokiaLayout.setItemIfServerFailsIv(res);
    }

    public void setTestModeIv(int res) {
        testModeIv.setImageResource(res);
    }

    public void setSponsorIv(int res) {
        getItemSponsorIv().setImageResource(res);
    }

    public ManualLayout getManualLayout() {
        return manualLayout;
    }
}
