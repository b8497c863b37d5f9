/*
 * Shows the auto-mode "if server fails" row of the netgauge settings. updateSetting picks the
 * label for the setting's failure-action index, a tap on the row reports
 * netgaugeTestAutoModeIfServerFails to the listener set by the parent, and the parent can swap the
 * row's indicator image.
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
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;

public class TestModeAutoOokiaLayout extends FrameLayout {

    /**
     * Built once at class initialization. Index 0 is stop the test and 1 is continue to the next
     * server, matching netguageAutoFailedIndex.
     */
    public static String[] NetgaugeIfServerFailsOptions = new String[]{App.getLocalizedString(R.string.stop_the_test), App.getLocalizedString(R.string.continue_to_the_next_server)};

    private Context mContext;
    private TextView itemIfServerFailsTv;
    private ImageView itemIfServerFailsIv;
    private LinearLayout itemIfServerFails;

    public TestModeAutoOokiaLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TestModeAutoOokiaLayout(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        init();
    }

    private void init () {
        LayoutInflater inflater = LayoutInflater.from (mContext);
        View veExManagedLayout = inflater.inflate(R.layout.item_test_mode_ookia_if_server_fails, this, true);
        itemIfServerFailsTv = veExManagedLayout.findViewById(R.id.item_if_server_fails_tv);
        itemIfServerFailsIv = veExManagedLayout.findViewById(R.id.item_if_server_fails_iv);
        itemIfServerFails = veExManagedLayout.findViewById(R.id.item_if_server_fails);
    }

    public void setOnRowSelectListener(OnRowSelectListener listener) {
        itemIfServerFails.setOnClickListener(view-> listener.onSelect(SelectionType.netgaugeTestAutoModeIfServerFails));
    }

    public void updateSetting(VeTestSetting setting) {
        int index = setting.netguageAutoFailedIndex;
        // An index past the array, such as 2, leaves the previous text in place instead of
        // throwing.
        if (NetgaugeIfServerFailsOptions.length > index) {
            itemIfServerFailsTv.setText(NetgaugeIfServerFailsOptions[index]);
        }
    }

    public void setItemIfServerFailsIv(int res) {
        itemIfServerFailsIv.setImageResource(res);
    }
}
