/*
 * Shows the installed and the server-offered software versions and downloads a new software image
 * from the remote server in blocks. initDatas shows the version from oemInfo and broadcasts
 * "CheckRServer"; the check uses the saved rserverSettings, not form input, and the eCheckAll
 * reply fills in the new version when the device is registered. "DownloadSW" asks
 * RServerSoftwareManager for the displayed new version. The eTestsetSWinfo reply keeps its size,
 * status and MD5 in testsetSWinfo, eTestsetSWBLK appends blocks into downloadBytes, and
 * eTestsetSWEND appends the last part, checks total length and MD5, then clears the buffer. Every
 * abort in the block handlers, and completion, reset the buffer state so the next download
 * allocates a new buffer at offset zero.
 */
package com.rennebex.netbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.TestsetSwinfoStatus;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.st_ProfileFile;
import com.rennebex.netbox.Model.st_TestsetAllCheckInfo;
import com.rennebex.netbox.Model.st_TestsetSWinfo;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.selnovio.common.DataConverter;

import java.util.Arrays;

public class RServerSoftwareFragment extends BaseFragment {

    private TextView current_version_TextView;
    private TextView new_version_TextView;

    /**
     * Replaced by each eTestsetSWinfo reply and never cleared. The block handlers use its Length
     * to size the buffer and compute progress, and the end handler compares against its MD5.
     */
    private st_TestsetSWinfo testsetSWinfo;
    /**
     * Allocated when the first block arrives; null means no download is in progress.
     */
    private byte[] downloadBytes = null;
    // Number of software bytes received so far into downloadBytes
    private int downloadedLength = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        itFilter.addAction("CheckRServer");
        itFilter.addAction("eCheckAll");
        itFilter.addAction("DownloadSW");

        itFilter.addAction("eTestsetSWinfo");
        itFilter.addAction("eTestsetSWBLK");
        itFilter.addAction("eTestsetSWEND");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        current_version_TextView = rootView.findViewById(R.id.current_version_TextView);
        new_version_TextView = rootView.findViewById(R.id.new_version_TextView);
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void initDatas() {
        super.initDatas();

        current_version_TextView.setText(UserSettings.getInstance().oemInfo.getSoftwareVersion());

        Intent dataIntent = new Intent("CheckRServer");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(dataIntent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_rserver_software;
    }

    /**
     * Abort path shared by the block handlers. It drops partial data and resets the offset so a
     * later download allocates a fresh buffer, then hides the HUD and shows an error.
     */
    private void failSoftwareDownload() {
        downloadBytes = null;
        downloadedLength = 0;
        loadinghide();
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                .setTitle(R.string.error)
                .setMessage(R.string.downloading_software_failed)
                .setNegativeButton(R.string.ok, null)
                .create();
        FixedAlertDialog.showDialog(alertDialog,getActivity());
    }

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals("CheckRServer")) {

                // The check uses the saved settings and does not assign RServerManager.serverIP,
                // unlike the setup screen.
                final String serverIP = UserSettings.getInstance().rserverSettings.serverAddress;
                final String techID = UserSettings.getInstance().rserverSettings.techID;
                final String techName = UserSettings.getInstance().rserverSettings.techName;
                final String company = UserSettings.getInstance().rserverSettings.company;
                final String superviserID = UserSettings.getInstance().rserverSettings.superviserID;

                // With no saved address the check is skipped silently and the new version text
                // keeps its previous value.
                if (serverIP.length() == 0) {
                    return;
                }

                progressHUD.setLabel(getString(R.string.checking));
                loadingShow();

                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        RServerManager.getInstance().disconnect();

                        boolean isSuccess = RServerManager.getInstance().send_eCheckAll(techID,techName,company,superviserID);
                        final Activity activity = getActivity();
                        if (!isSuccess && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadinghide();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.checking_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create();
                                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                                }
                            });
                        }
                    }
                }).start();
            } else if (intent.getAction().equals("eCheckAll")) {
                byte[] data = intent.getByteArrayExtra("msg");
                st_TestsetAllCheckInfo st_testsetAllCheckInfo = st_TestsetAllCheckInfo.load(data);
                // Only a registered device (status 1) gets the new version text. Otherwise the
                // field keeps its earlier text, which DownloadSW later sends as the version to
                // fetch.
                if (st_testsetAllCheckInfo.RegisterStatus == 1) {
                    new_version_TextView.setText(st_testsetAllCheckInfo.SWVersion.CurrentVersion);
                }
                loadinghide();
            } else if (intent.getAction().equals("DownloadSW")) {
                 String serverIP = UserSettings.getInstance().rserverSettings.serverAddress;

                 if (serverIP.length() == 0) {
                    return;
                }

                progressHUD.setLabel(getString(R.string.downloading_software));
                loadingShow();

                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The requested version is the on-screen text, i.e. whatever eCheckAll
                        // last displayed. On success the HUD stays up for the info and block
                        // replies.
                        boolean isSuccess = RServerSoftwareManager.getInstance().send_eTestsetSWverionInfo(new_version_TextView.getText().toString());
                        final Activity activity = getActivity();
                        if (!isSuccess && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    loadinghide();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.downloading_software_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create();
                                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                                }
                            });
                        }
                    }
                }).start();

            } else if (intent.getAction().equals("eTestsetSWinfo")) {
                byte[] data = intent.getByteArrayExtra("msg");
                // Overwrites any earlier info, so later blocks are sized and verified against the
                // latest reply.
                testsetSWinfo = st_TestsetSWinfo.load(data);

                // Any status other than the FineToUpgrade ordinal is an error, and the raw number
                // goes into the message. In the fine case nothing is shown and the HUD stays up
                // while blocks arrive.
                if (testsetSWinfo.Status != TestsetSwinfoStatus.FineToUpgrade.ordinal()) {
                    loadinghide();
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(String.format(getString(R.string.download_software_failed_with_error), testsetSWinfo.Status))
                            .setNegativeButton("OK", null)
                            .create();
                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                }
            } else if (intent.getAction().equals("eTestsetSWBLK")) {
                byte[] data = intent.getByteArrayExtra("msg");
                // A block without data, or one arriving before any info reply, aborts the
                // download.
                if (data == null || testsetSWinfo == null) {
                    failSoftwareDownload();
                    return;
                }
                // The first block sizes the buffer from the announced Length. With Length 1000 a
                // 1000-byte buffer is made and each block is copied in at downloadedLength.
                if (downloadBytes == null) {
                    if (testsetSWinfo.Length < 0) {
                        failSoftwareDownload();
                        return;
                    }
                    downloadBytes = new byte[testsetSWinfo.Length];
                    downloadedLength = 0;
                }

                // The check uses a subtraction so the sum cannot overflow int. With 1000 bytes
                // allocated and 900 received, a 200-byte block fails because 200 > 100.
                if (data.length > downloadBytes.length - downloadedLength) {
                    failSoftwareDownload();
                    return;
                }

                System.arraycopy(data, 0, downloadBytes, downloadedLength, data.length);
                downloadedLength += data.length;

                // Progress is a percentage of the announced Length; 250 of 1000 bytes shows
                // "25.00%" in the HUD label.
                double progress = (Float.valueOf(downloadedLength) / Float.valueOf(testsetSWinfo.Length)) * 100;
                progressHUD.setLabel(String.format("%.2f%%", progress));
            } else if (intent.getAction().equals("eTestsetSWEND")) {
                byte[] data = intent.getByteArrayExtra("msg");
                if (data == null || testsetSWinfo == null) {
                    failSoftwareDownload();
                    return;
                }
                // The end message is parsed as a profile-file record, and its nLength sizes the
                // buffer only if no block came first. The whole raw message is then appended as
                // the final part.
                st_ProfileFile st_ProfileFile = com.rennebex.netbox.Model.st_ProfileFile.load(data);

                if (downloadBytes == null) {
                    if (st_ProfileFile.nLength < 0) {
                        failSoftwareDownload();
                        return;
                    }
                    downloadBytes = new byte[st_ProfileFile.nLength];
                    downloadedLength = 0;
                }

                if (data.length > downloadBytes.length - downloadedLength) {
                    failSoftwareDownload();
                    return;
                }

                System.arraycopy(data, 0, downloadBytes, downloadedLength, data.length);
                downloadedLength += data.length;

                // Completion needs exactly the announced Length. Any other total shows the error
                // with testsetSWinfo.Status and discards the data.
                if (downloadedLength != testsetSWinfo.Length) {
                    loadinghide();
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(String.format(getString(R.string.download_software_failed_with_error), testsetSWinfo.Status))
                            .setNegativeButton(R.string.ok, null)
                            .create();
                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                    downloadBytes = null;
                    downloadedLength = 0;
                    return;
                }

                // The MD5 of the full buffer is compared byte by byte with the MD5 from the info
                // reply.
                byte[] downloadMD5 = DataConverter.getMD5Hash(downloadBytes, 0, downloadBytes.length);
                boolean isMD5Passed = Arrays.equals(downloadMD5, testsetSWinfo.MD5);

                // The HUD is hidden in both outcomes, and only a mismatch shows an error.
                loadinghide();
                if (!isMD5Passed) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                            .setTitle(R.string.error)
                            .setMessage(R.string.downloading_software_failed)
                            .setNegativeButton(R.string.ok, null)
                            .create();
                    FixedAlertDialog.showDialog(alertDialog,getActivity());
                }

                // Cleared after every finished download, passed or failed, so the next
                // eTestsetSWBLK starts a new buffer.
                downloadBytes = null;
                downloadedLength = 0;
            } else {
                super.onReceive(context, intent);
            }
        }
    };
}
