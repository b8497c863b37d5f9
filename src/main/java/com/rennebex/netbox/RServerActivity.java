/*
 * Drives the R-Server screen: four tab buttons swap a fragment into the setupLayout container and
 * reveal that tab's row of action buttons. Each action button only sends a named local broadcast
 * with no extras for other components to act on. The class supplies BaseActivity with its layout
 * id and its view, listener, data and notification hooks. The receiver it returns closes the
 * screen on ClosingPortSettings and passes every other action to the base receiver.
 */
package com.rennebex.netbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RServerActivity extends BaseActivity {

    /**
     * Action buttons; each click sends exactly one broadcast and does no other work.
     */
    private Button registerBtn;
    private Button unregisterBtn;
    private Button checkBtn;
    private Button uploadBtn;
    private Button downloadBtn;
    private Button swDownloadBtn;

    /**
     * Tab buttons; the selected tab is shown in orange and the rest in white.
     */
    private Button serverTabBtn;
    private Button uploadTabBtn;
    private Button downloadTabBtn;
    private Button softwareTabBtn;

    private TextView batterTitle;

    /**
     * One row of action buttons per tab; restoreViews hides all four, and a tab click then shows
     * its own row.
     */
    private LinearLayout server_setup_buttons_layout;
    private LinearLayout upload_setup_buttons_layout;
    private LinearLayout download_setup_buttons_layout;
    private LinearLayout software_setup_buttons_layout;

    /**
     * Overrides the base receiver only for ClosingPortSettings; every other action reaches the
     * BaseActivity.DataReceiver logic through super.
     */
    private BaseActivity.DataReceiver dataReceiver = new DataReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( intent.getAction().equals("ClosingPortSettings") ) {

                RServerActivity.this.finish();
            }
            else {

                super.onReceive( context, intent );
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BroadcastReceiver getReceiver() {

        return dataReceiver;
    }

    @Override
    protected void initNotifications() {

        // Adds ClosingPortSettings to the inherited itFilter, the action that dataReceiver handles
        // by finishing the activity.
        itFilter.addAction("ClosingPortSettings");
    }

    @Override
    public void initViews() {
        super.initViews();

        this.serverTabBtn = (Button) findViewById(R.id.server_tab_btn);
        this.uploadTabBtn = (Button) findViewById(R.id.upload_tab_btn);
        this.downloadTabBtn = (Button) findViewById(R.id.download_tab_btn);
        this.softwareTabBtn = (Button) findViewById(R.id.software_tab_btn);

        this.server_setup_buttons_layout = (LinearLayout) findViewById(R.id.server_setup_buttons_layout );
        this.upload_setup_buttons_layout = (LinearLayout) findViewById(R.id.upload_setup_buttons_layout );
        this.download_setup_buttons_layout = (LinearLayout) findViewById(R.id.download_setup_buttons_layout );
        this.software_setup_buttons_layout = (LinearLayout) findViewById(R.id.software_setup_buttons_layout );

        this.registerBtn = (Button) findViewById(R.id.register_btn);
        this.unregisterBtn = (Button) findViewById(R.id.unregister_btn);
        this.checkBtn = (Button) findViewById(R.id.check_btn);
        this.uploadBtn = (Button) findViewById(R.id.upload_btn);
        this.downloadBtn = (Button) findViewById(R.id.download_btn);
        this.swDownloadBtn = (Button) findViewById(R.id.sw_dwonload_btn);

        this.batterTitle = (TextView) findViewById(R.id.batter_title);

        // The server setup fragment is loaded first, but tab colours and row visibility stay as
        // the layout defines them until a tab is clicked.
        getSupportFragmentManager().beginTransaction().replace(R.id.setupLayout, new RServerSetupFragment()).commit();
    }

    @Override
    public void initListeners() {
        super.initListeners();

        // Each tab handler first scans the attached fragments and returns if one of exactly its
        // fragment class is present. Clicking the active tab again therefore neither recreates the
        // fragment nor resets the highlight.
        this.serverTabBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {

            for ( Fragment fragment: getSupportFragmentManager().getFragments() ) {

                if ( fragment.getClass() == RServerSetupFragment.class ) {

                    return;
                }
            }

            // Order matters: replace the fragment, reset every tab and row with restoreViews, then
            // mark this tab orange and show its row. Calling restoreViews after the highlight
            // would wipe it out.
            getSupportFragmentManager().beginTransaction().replace(R.id.setupLayout, new RServerSetupFragment()).commit();
            restoreViews();
            // getColor with a null theme resolves the plain colour resource without any theme
            // attributes.
            RServerActivity.this.serverTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.orange, null) );
            RServerActivity.this.server_setup_buttons_layout.setVisibility( View.VISIBLE );
        }});

        this.uploadTabBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {

            for ( Fragment fragment: getSupportFragmentManager().getFragments() ) {

                if ( fragment.getClass() == RServerUploadFragment.class ) {

                    return;
                }
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.setupLayout, new RServerUploadFragment()).commit();
            restoreViews();
            RServerActivity.this.uploadTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.orange, null) );
            RServerActivity.this.upload_setup_buttons_layout.setVisibility( View.VISIBLE );
        }});

        this.downloadTabBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {

            for ( Fragment fragment: getSupportFragmentManager().getFragments() ) {

                if ( fragment.getClass() == RServerDownloadFragment.class ) {

                    return;
                }
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.setupLayout, new RServerDownloadFragment()).commit();
            restoreViews();
            RServerActivity.this.downloadTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.orange, null) );
            RServerActivity.this.download_setup_buttons_layout.setVisibility( View.VISIBLE );
        }});

        this.softwareTabBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {

            for ( Fragment fragment: getSupportFragmentManager().getFragments() ) {

                if ( fragment.getClass() == RServerSoftwareFragment.class ) {

                    return;
                }
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.setupLayout, new RServerSoftwareFragment()).commit();
            restoreViews();
            RServerActivity.this.softwareTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.orange, null) );
            RServerActivity.this.software_setup_buttons_layout.setVisibility( View.VISIBLE );
        }});

        // Register sends RegisterRServer; the other five buttons below follow the same pattern
        // with their own action names.
        this.registerBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {

            Intent it = new Intent( "RegisterRServer" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});

        this.unregisterBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Intent it = new Intent( "UnregisterRServer" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});

        this.checkBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Intent it = new Intent( "CheckRServer" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});

        this.uploadBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Intent it = new Intent( "UploadResults" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});

        this.downloadBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Intent it = new Intent( "DownloadRServerProfile" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});

        this.swDownloadBtn.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Intent it = new Intent( "DownloadSW" );
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(it);
        }});
    }

    /**
     * Puts every tab back to white and hides all four button rows, so that only the tab handled
     * next is highlighted.
     */
    private void restoreViews() {

        this.serverTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.white, null) );
        this.uploadTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.white, null) );
        this.downloadTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.white, null) );
        this.softwareTabBtn.setTextColor( RServerActivity.this.getResources().getColor(R.color.white, null) );

        this.server_setup_buttons_layout.setVisibility( View.GONE );
        this.upload_setup_buttons_layout.setVisibility( View.GONE );
        this.download_setup_buttons_layout.setVisibility( View.GONE );
        this.software_setup_buttons_layout.setVisibility( View.GONE );
    }

    @Override
    public void initDatas() {

        // The title is set before super.initDatas(), so the base class's data setup runs after it.
        this.batterTitle.setText( "R-Server" );

        super.initDatas();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_rserver;
    }
}
