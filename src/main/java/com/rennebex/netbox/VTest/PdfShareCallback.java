/*
 * Receives the result of the background PDF conversion started by SaveFileActivity and shares the
 * produced files. On success it turns each path into a FileProvider content URI, grants read
 * access, and opens a chooser with one share intent of type application/pdf. On failure it logs
 * the error and shows a toast. Each of the three callbacks hides the activity's loading indicator.
 */
package com.rennebex.netbox.VTest;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.ycbjie.ycthreadpoollib.callback.AsyncCallback;

import com.rennebex.netbox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PdfShareCallback implements AsyncCallback<List<String>> {
    final SaveFileActivity activity;

    PdfShareCallback(SaveFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<String> result) {
        activity.loadinghide();
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (String filePath : result) {
            File file = new File(filePath);
            // The authority is the package name plus ".fileprovider", so a package p gives
            // "p.fileprovider".
            Uri fileUri = FileProvider.getUriForFile(activity,activity.getPackageName() + ".fileprovider", file);
            activity.grantUriPermission(activity.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUris.add(fileUri);
        }
        Intent shareIntent = new Intent();
        // Exactly one path goes as a single stream; any other count, including zero, goes as a
        // list with ACTION_SEND_MULTIPLE.
        if (fileUris.size() == 1) {
            // share one file
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        } else {
            // share multi files
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        }
        shareIntent.setType("application/pdf");
        // These flags pass URI access to the app the user picks in the chooser.
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent,activity.getString(R.string.share_to));
        activity.startActivity(chooser);
    }

    @Override
    public void onFailed(Throwable e) {
        e.printStackTrace();
        activity.loadinghide();
        Toast.makeText(activity,R.string.pdf_converting_failed,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStart(String name) {
        // Hides the indicator that the forward tab showed, as soon as the task reports its start.
        activity.loadinghide();
    }
}
