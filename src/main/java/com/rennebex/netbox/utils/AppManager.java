/*
 * Turns saved HTML result files into PDFs and shares files by email. htmlToPDF builds the input
 * and output paths from ResultFileInfoManager's folders and hands them to ConvertHtmlToPdf.
 * ConvertHtmlToPdf reads the HTML into memory, starts an Html2Pdf conversion and blocks by polling
 * a shared status until a callback sets it. email sets the MIME type with getMimeTypeFromFile,
 * turns each path into a FileProvider URI and picks a mail composer from the brand that
 * getDeviceBrand returns.
 */
package com.rennebex.netbox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.rennebex.netbox.App;
import com.rennebex.netbox.ResultFileInfoManager;

import io.github.lucasfsc.html2pdf.Html2Pdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class AppManager {

    private static final String[] NORMAL_PHONE = {"com.android.email", "com.android.email.activity.MessageCompose"};
    private static final String[] MIUI_PHONE = {"com.android.email", "com.kingsoft.mail.compose.ComposeActivity"};
    private static final String[] SAMSUNG_PHONE = {"com.samsung.android.email.provider", "com.samsung.android.email.composer.activity.MessageCompose"};

    /**
     * With fileName "report" the output is the PDF folder followed by "report.pdf". The path is
     * returned whatever the conversion result, because the Boolean from ConvertHtmlToPdf is
     * ignored here.
     */
    public static String htmlToPDF(String fileName, String htmlFileName){
        String outPath = ResultFileInfoManager.saveFilePdfPath + fileName + ".pdf";
        String htmlPath = ResultFileInfoManager.saveFilePath + htmlFileName;
        ConvertHtmlToPdf(htmlPath, outPath, App.getSharedInstance());
        return outPath;
    }

    public static Boolean ConvertHtmlToPdf(String htmlPath, String pdfPath,Context context){
        // The callbacks may run on another thread; an AtomicInteger makes their status seen
        // here. The values are -1 for pending, 1 for success and 0 for failure.
        final AtomicInteger convertStatus = new AtomicInteger(-1);


        File pdfFile = new File(pdfPath);
        File htmlFile = new File(htmlPath);

        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader br = null;
        String html = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Lines are appended with no separator, so the line breaks from the file do not reach the
        // HTML string.
        do {
            try {
                html = br.readLine();
                if(html == null){
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                html = null;
            }
            stringBuffer.append(html);
        }while (true);
        html = stringBuffer.toString();
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Html2Pdf.Companion.Builder html2Pdf = new Html2Pdf.Companion.Builder();
        html2Pdf.context(context);
        html2Pdf.html(html);
        html2Pdf.file(pdfFile);
        // The HTML's own folder, as a file URI ending in "/", is the base for relative references
        // such as images or stylesheets.
        html2Pdf.baseURL(Uri.fromFile(htmlFile.getParentFile()).toString() + "/");

        html2Pdf.build().convertToPdf(new Html2Pdf.OnCompleteConversion() {
            @Override
            public void onSuccess() {
                convertStatus.set(1);
            }
            @Override
            public void onFailed() {
                convertStatus.set(0);
            }
        });

        // Block until the asynchronous conversion reports a result
        while (convertStatus.get() == -1){
            // The status is polled every 500 ms, and an interrupt is only logged, so the wait goes
            // on until a callback sets the status.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a success callback (status 1) gives true.
        if(convertStatus.get() == 1){
            return true;
        }else {
            return false;
        }
    }

    /**
     * filePaths must hold at least one path, because get(0) is read before the loop. The first
     * file's MIME type is used for the whole intent.
     */
    public static void email(Context context, String recipient, String cc, String subject, String emailText, List<String> filePaths){
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        File firstFile = new File(filePaths.get(0));
        String type = getMimeTypeFromFile(firstFile);
        emailIntent.setType(type);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        ArrayList<Uri> uris = new ArrayList<>();
        for (String filePath : filePaths){
            File file = new File(filePath);
            // The authority is the package name plus ".fileprovider". FileProvider throws for a
            // file outside the paths configured for that authority.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    file);
            uris.add(uri);
        }

        // The brand is upper-cased and matched as a substring, so "honor" or "HUAWEI" selects the
        // stock email composer. A brand matching none of these branches leaves no explicit
        // component, and the chooser then lists every app that handles the intent.
        if(AppManager.getDeviceBrand().toUpperCase().contains("HONOR") ||  AppManager.getDeviceBrand().toUpperCase().contains("HUAWEI")  || AppManager.getDeviceBrand().toUpperCase().contains("NUBIA")){
            emailIntent.setClassName(NORMAL_PHONE[0], NORMAL_PHONE[1]);
        }else if(AppManager.getDeviceBrand().toUpperCase().contains("XIAOMI") || AppManager.getDeviceBrand().toUpperCase().contains("XIAOMI")){
            emailIntent.setClassName(MIUI_PHONE[0], MIUI_PHONE[1]);
        }else if(AppManager.getDeviceBrand().toUpperCase().contains("SAMSUNG")){
            emailIntent.setClassName(SAMSUNG_PHONE[0], SAMSUNG_PHONE[1]);
        }
        // The list of URIs goes in one EXTRA_STREAM, as ACTION_SEND_MULTIPLE expects.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // 分享功能
        context.startActivity(Intent.createChooser(emailIntent, ""));
    }

    public static String getMimeTypeFromFile(File file) {
        String type = "*/*";
        String fName = file.getName();
        // 获取后缀名前的分隔符
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex <= 0) {
            return type;
        }
        // 获取文件的后缀名
        String end = fName
                .substring(dotIndex, fName.length())
                .toLowerCase(Locale.getDefault());
        HashMap<String, String> mimeMap = MimeMapUtils.getMimeMap();
        if (TextUtils.isEmpty(end) || !mimeMap.keySet().contains(end)) {
            return type;
        }
        type = mimeMap.get(end);
        return type;
    }

    /**
     * Returns the raw Build.BRAND, whose case varies between devices.
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
