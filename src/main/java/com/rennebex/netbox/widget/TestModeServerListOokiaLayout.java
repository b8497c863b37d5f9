/*
 * Displays the details of one netgauge server chosen from the global group list in UserSettings.
 * updateSetting reads only the setting's server index, looks up that entry in the list and copies
 * its id, country, name, host, ISP and sponsor into the labels. No other field of the passed
 * setting is read. A tap on the sponsor row reports netgaugeServerID, and the sponsor indicator
 * image is exposed so the parent layout can change it.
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

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;

import java.util.ArrayList;

public class TestModeServerListOokiaLayout extends FrameLayout {

    private Context mContext;

    private TextView itemServerIdName;
    private TextView itemCountryName;
    private TextView itemNameName;
    private TextView itemHostName;
    private TextView itemIspName;
    private TextView itemSponsorName;

    private ImageView itemSponsorIv;

    private LinearLayout item_sponsor;

    public TestModeServerListOokiaLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TestModeServerListOokiaLayout(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        init();
    }

    private void init () {
        LayoutInflater inflater = LayoutInflater.from (mContext);
        View veExManagedLayout = inflater.inflate(R.layout.item_test_mode_ookia, this, true);
        itemServerIdName = veExManagedLayout.findViewById(R.id.item_server_id_name);
        itemCountryName = veExManagedLayout.findViewById(R.id.item_country_name);

        itemNameName = veExManagedLayout.findViewById(R.id.item_name_name);

        itemHostName = veExManagedLayout.findViewById(R.id.item_host_name);
        itemIspName = veExManagedLayout.findViewById(R.id.item_isp_name);
        itemSponsorName = veExManagedLayout.findViewById(R.id.item_sponsor_name);

        itemSponsorIv = veExManagedLayout.findViewById(R.id.item_sponsor_iv);

        item_sponsor = veExManagedLayout.findViewById(R.id.item_sponsor);
    }

    public void setOnRowSelectListener(OnRowSelectListener listener) {
        item_sponsor.setOnClickListener(view-> listener.onSelect(SelectionType.netgaugeServerID));
    }

    /**
     * Reads the shared list on each call, so the labels show the list as it is at call time.
     */
    public void updateSetting(VeTestSetting setting) {

        ArrayList<VeTestSetting> allVeTestSettings = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups;
        int index = setting.netguageTestServerIDIndex;
        // With 3 entries, an index of 3 or more leaves all labels showing their previous values.
        if (allVeTestSettings.size() > index){
            VeTestSetting s = allVeTestSettings.get(index);
            // String.valueOf turns each field into text. An object field that is null shows as the
            // text "null".
            itemServerIdName.setText(String.valueOf(s.netguageTestServerID));
            itemCountryName.setText(String.valueOf(s.country));
            itemNameName.setText(String.valueOf(s.name));
            itemHostName.setText(String.valueOf(s.host));
            itemIspName.setText(String.valueOf(s.isp));
            itemSponsorName.setText(String.valueOf(s.sponsor));
        }
    }

    /**
     * Used by OokiaNetgaugeLayout to set the sponsor indicator drawable.
     */
    public ImageView getItemSponsorIv() {
        return itemSponsorIv;
    }
}
