/*
 * Hosts a chart page in a WebView and drives it from Java by building JavaScript call strings and
 * running them with evaluateJavascript. Text arguments go through toJsString so they arrive as
 * quoted string literals. Number lists go through JSONArray, and category arguments are spliced in
 * exactly as given. Page start and finish events go to a single registered listener. The
 * WebViewClient calls that listener without checking it, so it must be set before any page loads.
 */
package com.rennebex.netbox.vperf.result.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Lists;
import com.rennebex.netbox.vperf.result.model.GraphData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartWebView extends WebView {


    /**
     * Both callbacks come from the WebViewClient in init and fire on every page load, not only the
     * first.
     */
    public interface OnPageFinishdListener {
        void onPageFinished();
        void onPageStarted();
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    private OnPageFinishdListener onPageFinishdListener;

    @SuppressLint("SetJavaScriptEnabled")
    public ChartWebView(Context context) {
        super(context);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public ChartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Returning true from shouldOverrideUrlLoading keeps the view on its current page, so any
        // navigation the page asks for is not loaded.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageFinishdListener.onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageFinishdListener.onPageStarted();
            }
        });
        WebSettings settings = getSettings();
        // JavaScript must be on, or the page functions named in the evaluateJavascript calls below
        // could not run.
        settings.setJavaScriptEnabled(true);
        // On touch the WebView asks its parents, such as a scrolling container, not to intercept
        // the gesture, so drags reach the chart. Returning false still lets the WebView handle the
        // event itself.
        setOnTouchListener((v, event) -> {
            WebView webView = (WebView) v;
            webView.requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    public void setOnPageFinishdListener(OnPageFinishdListener onPageFinishdListener) {
        this.onPageFinishdListener = onPageFinishdListener;
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the call
    private static String toJsString(String value) {
        // String.valueOf turns a null argument into the text null before quoting. A name such as
        // a"b becomes "a\"b", so quotes cannot end the literal early.
        return JSONObject.quote(String.valueOf(value));
    }

    public void clear() {
        // A null callback means any value the page returns is discarded.
        evaluateJavascript("javascript:clear()", null);

    }

    public void addSeries(String title) {
        String jsCall = "javascript:addSeries(" + toJsString(title) + ")";
        evaluateJavascript(jsCall, null);
    }

    /**
     * Builds parallel y and x lists of equal length, where index i in each comes from the same
     * GraphData item, then sends both in one setData call. An empty list sends two empty arrays.
     */
    public void addValues(List<GraphData> graphData, int seriesIndex) {
        List<Double> yValue = Lists.newArrayListWithCapacity(graphData.size());
        for (GraphData graphItem : graphData) {
            yValue.add(graphItem.getY());
        }
        List<Double> xValue = Lists.newArrayListWithCapacity(graphData.size());
        for (GraphData graphItem : graphData) {
            xValue.add(graphItem.getX());
        }
        // y is passed first to match the parameter order of addDoubleValues.
        addDoubleValues(yValue, xValue, seriesIndex);
    }


    public void addDoubleValues(List<Double> values, int seriesIndex) {
        // A JSONArray of Doubles serialises to a JavaScript array literal such as [1.5,2.0]. The
        // series index is appended as a bare integer.
        JSONArray jsonArray = new JSONArray(values);
        String jsCall = "javascript:setVTestData(" + jsonArray.toString() + "," + seriesIndex + ")";
        evaluateJavascript(jsCall, null);
    }

    public void addDoubleValues(List<Double> yValues, List<Double> xValues, int seriesIndex) {
        JSONArray jsonYArray = new JSONArray(yValues);
        JSONArray jsonXArray = new JSONArray(xValues);
        // Example: y [3.0,4.0], x [1.0,2.0] and index 0 give setData([3.0,4.0],[1.0,2.0],0).
        String jsCall = "javascript:setData(" + jsonYArray.toString() + "," + jsonXArray.toString() + "," + seriesIndex + ")";
        evaluateJavascript(jsCall, null);
    }


    /**
     * categories is inserted unquoted, so it must already be valid JavaScript, such as a JSON
     * array string; only name goes through toJsString.
     */
    public void setFrameTypeData(String categories, int seriesIndex, String name) {
        String jsCall = "javascript:setFrameTypeData(" + categories + "," + seriesIndex + "," + toJsString(name) + ")";
        // The callback body is empty, so the result is dropped just as with the null callbacks
        // elsewhere.
        evaluateJavascript(jsCall, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    /**
     * Same call shape as setFrameTypeData: raw categories, integer index, quoted name.
     */
    public void setFrameSizeData(String categories, int seriesIndex, String name) {
        String jsCall = "javascript:setFrameSizeData(" + categories + "," + seriesIndex + "," + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    public void setTrafficL2TypeData(String categories, int seriesIndex, String name) {
        String jsCall = "javascript:setTrafficL2TypeData(" + categories + "," + seriesIndex + "," + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    public void setTrafficL3TypeData(String categories, int seriesIndex, String name) {
        String jsCall = "javascript:setTrafficL3TypeData(" + categories + "," + seriesIndex + "," + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    /**
     * Each add method sends one quoted name to the page function of the same name.
     */
    public void addFrameType(String name) {
        String jsCall = "javascript:addFrameType(" + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    public void addFrameSize(String name) {
        String jsCall = "javascript:addFrameSize(" + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    public void addTrafficL2Type(String name) {
        String jsCall = "javascript:addTrafficL2Type(" + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

    public void addTrafficL3Type(String name) {
        String jsCall = "javascript:addTrafficL3Type(" + toJsString(name) + ")";
        evaluateJavascript(jsCall, null);
    }

}
