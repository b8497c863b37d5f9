package com.rennebex.netbox.VTest;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.rennebex.netbox.R;

/**
 * Full-screen page that shows a saved HTML report, whose path comes in the "web_url" extra.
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
        webView.loadUrl("file://" + getIntent().getStringExtra("web_url"));
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }
}
