package com.rennebex.netbox.VTest;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;

import java.io.File;

/**
 * Full-screen page that shows a saved HTML report, whose path in the results folder comes in the
 * "web_url" extra.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView webView;
    ImageButton close_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        webView = findViewById(R.id.webView);
        close_btn = findViewById(R.id.close_btn);
        // The report and its pictures are files of the app, outside the assets.
        webView.getSettings().setAllowFileAccess(true);
        // The extra is the report's path inside the results folder, as ResultFileInfo keeps it.
        webView.loadUrl(Uri.fromFile(new File(ResultFileInfoManager.saveFilePath + getIntent().getStringExtra("web_url"))).toString());
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }
}
