/*
 * Shows the connected box's app version, software version, serial number and which optional test
 * features are enabled, and lets the user unlock a disabled feature with an activation code.
 * updateDatas reads everything from the shared UserSettings oemInfo and runs on first load and on
 * every resume. Tapping a disabled feature's icon opens a code dialog. The code is sent to
 * OptionManager on a background thread. The outcome comes back later as an "eOptionPsswordInvalid"
 * or "eOptionPsswordValid" broadcast, which shows a toast and hides the loading indicator started
 * by the dialog.
 */
package com.rennebex.netbox;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.utils.ToastUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;

public class AboutActivity extends BaseActivity {
    private ImageView _2G5Label;
    private ImageView _4GLabel;
    private TextView appVersionLabel;
    private TextView batterTitle;
    private ImageView loopbackLabeel;
    private TextView snLabel;
    private TextView swVersionLabel;
    private ImageView vPerfServerLabel;
    private ImageView vTestLabel;
    private ImageView vperfLabel;
    /**
     * Handles the two option-activation result actions here and passes every other action to the
     * base receiver, so the base class's own handling still runs for this screen.
     */
    private BaseActivity.DataReceiver dataReceiver = new BaseActivity.DataReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("eOptionPsswordInvalid")) {
                ToastUtil.show(AboutActivity.this.getString(R.string.invalid_code));
                AboutActivity.this.loadinghide();
            } else if (intent.getAction().equals("eOptionPsswordValid")) {
                ToastUtil.show(AboutActivity.this.getString(R.string.option_enabled_please_reconnect_net_box));
                AboutActivity.this.loadinghide();
            } else {
                super.onReceive(context, intent);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected BroadcastReceiver getReceiver() {
        return this.dataReceiver;
    }

    /**
     * Adds the two result actions to the inherited filter. Without them the activation outcome
     * never reaches dataReceiver, and the loading indicator from the code dialog stays up.
     */
    protected void initNotifications() {
        this.itFilter.addAction("eOptionPsswordInvalid");
        this.itFilter.addAction("eOptionPsswordValid");
    }

    protected int getContentViewId() {
        return R.layout.activity_about;
    }

    public void initViews() {
        super.initViews();
        this.batterTitle = (TextView) findViewById(R.id.batter_title);
        this.appVersionLabel = (TextView) findViewById(R.id.appVersionLabel);
        this.swVersionLabel = (TextView) findViewById(R.id.swVersionLabel);
        this.snLabel = (TextView) findViewById(R.id.snLabel);
        this._4GLabel = (ImageView) findViewById(R.id._4GLabel);
        this.vperfLabel = (ImageView) findViewById(R.id.vperfLabel);
        this.vTestLabel = (ImageView) findViewById(R.id.vTestLabel);
        this._2G5Label = (ImageView) findViewById(R.id._2G5Label);
        this.loopbackLabeel = (ImageView) findViewById(R.id.loopbackLabeel);
        this.vPerfServerLabel = (ImageView) findViewById(R.id.vPerfServerLabel);
    }

    public void initDatas() {
        super.initDatas();
        this.batterTitle.setText(R.string.about);
        // Fills the labels right after initViews has bound them. Calling it earlier would hit null
        // fields.
        updateDatas();
    }

    /**
     * Formats the app version from the package info, for example versionName "2.1" with
     * versionCode 34 gives "2.1 Build 34". It then copies the software version, serial number and
     * six feature flags from oemInfo.
     */
    private void updateDatas() {
        try {
            this.appVersionLabel.setText(String.format("%s Build %d",  getPackageManager().getPackageInfo(getPackageName(), 0).versionName, Integer.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps its previous text and the rest
            // of the screen still updates.
            e.printStackTrace();
        }
        this.swVersionLabel.setText(UserSettings.getInstance().oemInfo.getSoftwareVersion());
        this.snLabel.setText(UserSettings.getInstance().oemInfo.getSerialNumber());
        // With no option data, the six feature icons are left as they are rather than forced to
        // disabled.
        if (UserSettings.getInstance().oemInfo.getProtoNetboxOption() != null) {
            // Only a flag equal to 1 shows the enable icon; any other value shows the disable
            // icon.
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 1) {
                this._4GLabel.setImageResource(R.mipmap.enable);
            } else {
                this._4GLabel.setImageResource(R.mipmap.disable);
            }
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfTcpThroughput() == 1) {
                this.vperfLabel.setImageResource(R.mipmap.enable);
            } else {
                this.vperfLabel.setImageResource(R.mipmap.disable);
            }
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVtestHttpThroughput() == 1) {
                this.vTestLabel.setImageResource(R.mipmap.enable);
            } else {
                this.vTestLabel.setImageResource(R.mipmap.disable);
            }
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption25GBaseTTesting() == 1) {
                this._2G5Label.setImageResource(R.mipmap.enable);
            } else {
                this._2G5Label.setImageResource(R.mipmap.disable);
            }
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 1) {
                this.loopbackLabeel.setImageResource(R.mipmap.enable);
            } else {
                this.loopbackLabeel.setImageResource(R.mipmap.disable);
            }
            if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfServerApp() == 1) {
                this.vPerfServerLabel.setImageResource(R.mipmap.enable);
            } else {
                this.vPerfServerLabel.setImageResource(R.mipmap.disable);
            }
        }
    }

    /**
     * Each feature icon reacts only when its flag is 0, so enabled features can't be activated
     * again. Each one passes its own fixed offset to activeOption: 4-port 4, vperf 6, vtest 7,
     * 2.5G 2, loopback 8, vperf server 5.
     */
    public void initListeners() {
        super.initListeners();
        this._4GLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption4Ports1GeTesting() == 0) {
                    AboutActivity.this.activeOption(4);
                }
            }
        });
        this.vperfLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfTcpThroughput() == 0) {
                    AboutActivity.this.activeOption(6);
                }
            }
        });
        this.vTestLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVtestHttpThroughput() == 0) {
                    AboutActivity.this.activeOption(7);
                }
            }
        });
        this._2G5Label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption25GBaseTTesting() == 0) {
                    AboutActivity.this.activeOption(2);
                }
            }
        });
        this.loopbackLabeel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeLoopback() == 0) {
                    AboutActivity.this.activeOption(8);
                }
            }
        });
        this.vPerfServerLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (UserSettings.getInstance().oemInfo.getProtoNetboxOption().getProtoNetboxOption1GeVperfServerApp() == 0) {
                    AboutActivity.this.activeOption(5);
                }
            }
        });
    }

    /**
     * Builds the code dialog with a null positive listener and then replaces that button's click
     * handler, so pressing OK runs the activation instead of the default dismiss.
     */
    private void activeOption(final int optionOffset) {
        View codeView = getLayoutInflater().inflate(R.layout.activation_code_input_views, null, false);
        final EditText codeEditText = (EditText) codeView.findViewById(R.id.activation_code_EditText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BDAlertDialog);
        builder.setTitle( R.string.activation_code);
        builder.setView(codeView);
        builder.setNegativeButton( R.string.cancel, null);
        builder.setPositiveButton( R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // The positive button is fetched only after the dialog is shown, because an AlertDialog
        // creates its buttons then.
        FixedAlertDialog.showDialog(dialog, this);
        // -1 is the dialog's positive button
        dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutActivity.this.loadingShow();
                // The text is read on the UI thread before the worker starts and before the dialog
                // is cancelled.
                final String code = codeEditText.getEditableText().toString();
                // The activation call to the box at CommunicationManager's ip runs on its own
                // thread to keep it off the main thread. Its result arrives later through the
                // broadcasts handled by dataReceiver.
                new Thread(new Runnable() {
                    public void run() {
                        OptionManager.activeOption(CommunicationManager.getInstance().ip, optionOffset, code);
                    }
                }).start();
                // Cancelling is explicit because the replaced button handler no longer closes the
                // dialog by itself.
                dialog.cancel();
            }
        });
    }

    /**
     * Refreshes the labels each time the screen returns, so flags changed after reconnecting are
     * shown.
     */
    protected void onResume() {
        super.onResume();
        updateDatas();
    }
}
