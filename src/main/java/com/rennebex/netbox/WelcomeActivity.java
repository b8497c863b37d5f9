/*
 * Builds one tab per ConnectionType in enum order; choosing a tab stores that type in UserSettings
 * and puts the matching set-up page in place, and only the RJ45 page shows the connect button.
 * Tapping connect reads the saved Ethernet IP, disables the button and runs
 * CommunicationManager.connect on the app's executor. The outcome comes back only as a local
 * broadcast: a connection opens ConnectionActivity, while a failure or disconnect re-enables the
 * button. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.rennebex.netbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.rennebex.netbox.Model.ConnectionType;
import com.rennebex.netbox.Model.UserSettings;

/**
 * Launcher: picks the link to the box (one set-up page per link type), connects, and opens the
 * connection screen once the box answers. Every screen comes back here when the link drops.
 */
public class WelcomeActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private Button connect_btn;
    private TextView status_textView;

    /**
     * Runs for the three socket actions in the filter below and sets the status text for each.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SocketConnected")) {
                status_textView.setText(R.string.connected);
                // The button stays disabled after a connection; only a failure or a disconnect
                // enables it again.
                startActivity(new Intent(WelcomeActivity.this, ConnectionActivity.class));
            } else if (intent.getAction().equals("SocketConnectFailed")) {
                status_textView.setText(R.string.connect_failed);
                connect_btn.setEnabled(true);
            } else if (intent.getAction().equals("SocketDisconnected")) {
                status_textView.setText(R.string.disconnected);
                connect_btn.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        tabLayout = findViewById(R.id.link_tabLayout);
        connect_btn = findViewById(R.id.connect_btn);
        status_textView = findViewById(R.id.status_textView);
        // Tab text is the enum constant's name, and tab positions follow ConnectionType.values(),
        // which the listener below depends on.
        for (ConnectionType type : ConnectionType.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(type.name()));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position n maps to the n-th enum constant, so reordering the enum moves the
                // pages with it.
                showSetup(ConnectionType.values()[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The RJ45 page saves the address; the Wi-Fi and Bluetooth pages connect by themselves.
                final String ip = UserSettings.getInstance().ethSettings.ip;
                // Disabled so that a second tap cannot start a second connect while one is
                // pending.
                connect_btn.setEnabled(false);
                status_textView.setText(getString(R.string.connecting) + " " + ip);
                // The connect call runs off the main thread; the status text changes only when a
                // broadcast arrives.
                App.getSharedInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().connect(ip);
                    }
                });
            }
        });
        findViewById(R.id.help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, HelpActivity.class));
            }
        });
        // The three actions the receiver above checks; any other action is not delivered to it.
        IntentFilter filter = new IntentFilter("SocketConnected");
        filter.addAction("SocketConnectFailed");
        filter.addAction("SocketDisconnected");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).registerReceiver(receiver, filter);
        // TabLayout selects the first added tab before the listener exists, so no tab event shows
        // the first page; it is set here directly to RJ45, which also stores RJ45 as the
        // connection type.
        showSetup(ConnectionType.RJ45);
    }

    /**
     * Writes the shared connection type before the page is built, and makes a new fragment on
     * every call that replaces the previous one.
     */
    private void showSetup(ConnectionType type) {
        UserSettings.getInstance().connectionType = type;
        Fragment fragment;
        if (type == ConnectionType.WiFi) {
            fragment = new WiFiSetupFragment();
        } else if (type == ConnectionType.Bluetooth) {
            fragment = new BluetoothSetupFragment();
        } else {
            // Any type other than WiFi or Bluetooth gets the Ethernet page.
            fragment = new EthernetSetupFragment();
        }
        connect_btn.setVisibility(type == ConnectionType.RJ45 ? View.VISIBLE : View.GONE);
        // commitNow swaps the page before the method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.setup_container, fragment).commitNow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so broadcasts stop reaching this finished
        // activity.
        LocalBroadcastManager.getInstance(App.getSharedInstance()).unregisterReceiver(receiver);
    }
}
