/*
 * Full-screen help page that loads a bundled quick-guide HTML file, chosen by the device language,
 * into a WebView. Tapping the close button finishes the activity. onCreate removes the title bar,
 * inflates the layout, then finds views, wires the button and loads the page, in that order. Each
 * time the window gains focus, the status and navigation bars are hidden again, using
 * WindowInsetsController on Android 11 and later and legacy flags on older versions.
 */
package com.rennebex.netbox;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {
    WebView webView;
    ImageButton close_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        initViews();
        initListeners();
        initDatas();
    }

    public void initViews() {
        webView = findViewById(R.id.webView);
        close_btn = findViewById(R.id.close_btn);
    }

    public void initDatas(){
        // Only "zh" picks the Chinese guide; "en" and every other language, such as "fr", load the
        // English QuickGuide.html.
        if (Locale.getDefault().getLanguage().equals("en")){
            webView.loadUrl("file:///android_asset/QuickGuide.html");
        }else if (Locale.getDefault().getLanguage().equals("zh")){
            webView.loadUrl("file:///android_asset/QuickGuide_chs.html");
        }else {
            webView.loadUrl("file:///android_asset/QuickGuide.html");
        }
    }

    public void initListeners(){
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setStatusBarTransparent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A swipe shows the bars only for a moment, and hiding is reapplied each time focus
        // returns, so the page goes back to full screen.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    public void setStatusBarTransparent(){
    }
}
