/*
 * Shows the two server-list rows of the managed test mode, provider and test server, each with a
 * label and an indicator image. The parent VeExManagedLayout works out the names from its settings
 * and supplies them through refreshUI. It also wires taps so the provider row reports
 * veEXManagedProvider and the server row reports veEXManagedVeTestServer, and sets the indicator
 * drawables one at a time or together through resetIndicator.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnRowSelectListener;

public class TestModeVeExLayout extends FrameLayout {

    private Context mContext;

    private TextView itemProviderName;
    private ImageView itemProviderNameIv;

    private TextView itemVTestServerName;
    private ImageView itemVTestServerIv;

    private LinearLayout item_v_test_server;
    private LinearLayout item_provider;

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    public TestModeVeExLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TestModeVeExLayout(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        init();
    }

    /**
     * Inflates item_test_mode into this view and caches the rows and their parts. The setters
     * below assume these ids exist.
     */
    private void init () {
        LayoutInflater inflater = LayoutInflater.from (mContext);
        View veExManagedLayout = inflater.inflate(R.layout.item_test_mode, this, true);

        item_provider = veExManagedLayout.findViewById(R.id.item_provider);
        item_v_test_server = veExManagedLayout.findViewById(R.id.item_v_test_server);

        itemProviderName = veExManagedLayout.findViewById(R.id.item_provider_name);
        itemProviderNameIv = veExManagedLayout.findViewById(R.id.item_provider_name_iv);

        itemVTestServerName = veExManagedLayout.findViewById(R.id.item_v_test_server_name);
        itemVTestServerIv = veExManagedLayout.findViewById(R.id.item_v_test_server_iv);
    }

    /**
     * Takes plain strings. The parent passes the provider name as the server name when no server
     * matches the stored index.
     */
    public void refreshUI(String providerName, String vTestServerName) {
        itemProviderName.setText(providerName);
        itemVTestServerName.setText(vTestServerName);
    }

    public void setOnRowSelectListener(OnRowSelectListener listener) {
        item_provider.setOnClickListener(view-> listener.onSelect(SelectionType.veEXManagedProvider));
        item_v_test_server.setOnClickListener(view-> listener.onSelect(SelectionType.veEXManagedVeTestServer));
    }

    /**
     * Gives both rows the same drawable resource.
     */
    public void resetIndicator(int res) {
        setProviderIV(res);
        setTestServerIV(res);
    }

    public void setProviderIV(int res) {
        itemProviderNameIv.setImageResource(res);
    }

    public void setTestServerIV(int res) {
        itemVTestServerIv.setImageResource(res);
    }
}
