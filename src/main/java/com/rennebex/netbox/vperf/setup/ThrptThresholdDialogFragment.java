/*
 * Dialog that edits the thrptThreshold of a test setting: a max rate, red and green limits, and an
 * availability value. Here green lies above red, the reverse of the RTT dialog. initData caps the
 * max rate at the test's bandwidth, turning a percentage bandwidth into an absolute rate from the
 * port speed. onCreateView binds the fields, applies that cap and the defaults, shows the values
 * and attaches the handlers. Saving bounds all four fields, writes them into the setting's
 * thrptThreshold, broadcasts it locally and dismisses.
 */
package com.rennebex.netbox.vperf.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.Model.EthVPerfThreshold;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.R;
import com.rennebex.netbox.utils.FormatUtil;
import com.rennebex.netbox.utils.NumberUtil;
import com.rennebex.netbox.utils.PortKit;

public class ThrptThresholdDialogFragment extends DialogFragment {

    public static final String TAG = "Thrpt";
    private static final String ARG_VPERF_SETTING_PARAM = "VPERF_SETTING_PARAM";
    private EditText maxET;
    private EditText greenET;
    private EditText redET;
    private EditText availabilityET;
    private Button settingsSubmit;

    public static ThrptThresholdDialogFragment newInstance(VperfTestSetting currentSetting) {
        ThrptThresholdDialogFragment dialogFragment = new ThrptThresholdDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_VPERF_SETTING_PARAM, currentSetting);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Centres the dialog and sizes it to 90% of the display width with wrapped height, once
        // the dialog window exists in onStart.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        getDialog().getWindow().setLayout((int) (outMetrics.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    VperfTestSetting currentSetting;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view);
        // initData sets maxRateValue and the defaults, so it must run before initUI shows the
        // values and before any handler reads the bound.
        initData();
        initUI();
        initListener();
        return view;
    }

    private void initUI() {
        EthVPerfThreshold ethThrptThreshold = currentSetting.thrptThreshold;
        maxET.setText(String.valueOf(ethThrptThreshold.thMax));
        redET.setText(String.valueOf(ethThrptThreshold.thRed));
        greenET.setText(String.valueOf(ethThrptThreshold.thGreen));
        availabilityET.setText(String.valueOf(ethThrptThreshold.availability));
    }

    private void initViews(View view) {
        maxET = view.findViewById(R.id.max_value);
        redET = view.findViewById(R.id.red_value);
        greenET = view.findViewById(R.id.green_value);
        availabilityET = view.findViewById(R.id.availability_value);
        settingsSubmit = view.findViewById(R.id.sttings_submit);
    }

    private void initListener() {
        maxET.setOnEditorActionListener(this::maxRateDone);
        // The 4-character cap on max applies to typing only; maxRateDone lifts it while writing
        // its result.
        maxET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        greenET.setOnEditorActionListener(this::greenDone);
        greenET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        redET.setOnEditorActionListener(this::redDone);
        redET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        availabilityET.setOnEditorActionListener(this::availabilityDone);
        availabilityET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        settingsSubmit.setOnClickListener(this::onSave);
    }

    private void onSave(View view) {
        // Fields are first bounded as their editor actions would, then read.
        maxRateDone(maxET, 0, null);
        // Red is bounded before green, so green's floor comes from the already bounded red value.
        redDone(redET, 0, null);
        greenDone(greenET, 0, null);
        availabilityDone(availabilityET, 0, null);
        // These parses depend on the handlers above having left a number in every field.
        double newMaxRateThreshold = Double.parseDouble(maxET.getText().toString());
        int newGreenThreshold = Integer.parseInt(greenET.getText().toString());
        int newRedThreshold = Integer.parseInt(redET.getText().toString());
        int newAvailabilityThreshold = Integer.parseInt(availabilityET.getText().toString());
        // The setting's own threshold object is changed, so the new values stay in the setting as
        // well as being broadcast.
        EthVPerfThreshold ethThrptThreshold = currentSetting.thrptThreshold;
        ethThrptThreshold.thMax = (float) newMaxRateThreshold;
        ethThrptThreshold.thGreen = newGreenThreshold;
        ethThrptThreshold.thRed = newRedThreshold;
        ethThrptThreshold.availability = newAvailabilityThreshold;

        // Receivers registered for this action read the threshold from the vperf_thrpt_threshold
        // extra.
        Intent intent = new Intent("VperfThrptThreshold");
        intent.putExtra("vperf_thrpt_threshold",ethThrptThreshold);
        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(App.getSharedInstance());
        lbc.sendBroadcast(intent);

        dismiss();

    }

    /**
     * maxRateValue starts at 1000, but initData replaces it with the test's bandwidth rate, which
     * becomes the max field's upper bound.
     */
    private double maxRateValue = 1000;
    private double minRateValue = 0.001;
    /**
     * minRed is red's lower bound and the value for an empty red field. minGreen is used for an
     * empty green field when red's ceiling is worked out.
     */
    private int minRed = 10;
    private int minGreen = 40;
    private boolean maxRateDone(TextView textView, int id, KeyEvent keyEvent) {
        CharSequence maxRateInput = textView.getText();
        if(TextUtils.isEmpty(maxRateInput)){
            maxRateInput = String.valueOf(minRateValue);
        }
        double newValue = Double.parseDouble(maxRateInput.toString());
        double newMaxRate = NumberUtil.limitValue(newValue,minRateValue,maxRateValue);
        InputFilter[] filters = textView.getFilters();
        // Filters are lifted while writing back, since a double such as 1000.0 is longer than the
        // 4-character cap and would be cut.
        textView.setFilters(new InputFilter[0]);
        textView.setText(String.valueOf(newMaxRate));
        textView.setFilters(filters);
        return false;
    }

    private boolean greenDone(TextView view, int actionId, KeyEvent keyEvent) {
        CharSequence redInput = redET.getText();
        if(TextUtils.isEmpty(redInput)){
            redInput = String.valueOf(minRed);
        }
        int greenMinValue = Integer.parseInt(redInput.toString());
        // Green's floor is red+1 when red exceeds 40, else 40. For example, red 60 gives 61, while
        // red 30 or an empty red (10) gives 40. The upper bound passed with it is 100.
        greenMinValue = greenMinValue > 40 ? greenMinValue + 1 : 40;
        CharSequence greenInput = view.getText();
        // An empty green field takes its floor, for example 61 when red is 60.
        if(TextUtils.isEmpty(greenInput)){
            greenInput = String.valueOf(greenMinValue);
        }
        int newValue = Integer.parseInt(greenInput.toString());
        int newGreenThreshold = NumberUtil.limitValue(newValue,greenMinValue,100);
        view.setText(String.valueOf(newGreenThreshold));

        return false;
    }

    private int availabilityMin = 1;
    private int availabilityMax = 100;
    private boolean availabilityDone(TextView textView, int id, KeyEvent keyEvent) {
        CharSequence availabilityInput = textView.getText();
        if(TextUtils.isEmpty(availabilityInput)){
            // An empty availability field becomes 1, its lower bound.
            availabilityInput = String.valueOf(availabilityMin);
        }
        int newValue = Integer.parseInt(availabilityInput.toString());
        int newAvailabilityThreshold = NumberUtil.limitValue(newValue,availabilityMin,availabilityMax);
        textView.setText(String.valueOf(newAvailabilityThreshold));
        return false;
    }

    private boolean redDone(TextView view, int actionId, KeyEvent keyEvent) {
        CharSequence greenInput = greenET.getText();
        if(TextUtils.isEmpty(greenInput)){
            greenInput = String.valueOf(minGreen);
        }
        int redMaxValue = Integer.parseInt(greenInput.toString());
        // Red's ceiling is green-1 when green is below 90, else 90. It is then raised to 11 if it
        // would not exceed 10, so it always stays above minRed. For example, green 50 gives 49,
        // green 95 gives 90, and green 5 gives 4, which becomes 11.
        redMaxValue = redMaxValue < 90 ? redMaxValue - 1 : 90;
        redMaxValue = redMaxValue <= 10 ? 11 : redMaxValue;
        CharSequence redInput = view.getText();
        if(TextUtils.isEmpty(redInput)){
            redInput = String.valueOf(minRed);
        }
        int newValue = Integer.parseInt(redInput.toString());
        int newRedThreshold = NumberUtil.limitValue(newValue,minRed,redMaxValue);
        view.setText(String.valueOf(newRedThreshold));
        return false;
    }

    private void initData() {
        currentSetting = (VperfTestSetting) getArguments().getSerializable(ARG_VPERF_SETTING_PARAM);
        if(currentSetting == null){
            return;
        }
        int bandwidthUnit = currentSetting.bandwidthUnit;
        double currentRate = currentSetting.bandwidthValue;
        // A bandwidth unit of 0 means the value is a percentage of the port speed. For example, a
        // speed of 1000 at 50 gives 500. The rate is formatted to two decimals and parsed back.
        if(bandwidthUnit == 0){
            //percent
            double portSpeed = PortKit.getPortSpeed();
            double newRate = portSpeed * currentRate / 100d;
            currentRate = Double.parseDouble(FormatUtil.formatDouble(newRate,2));
        }
        maxRateValue = currentRate;
        EthVPerfThreshold threshold = currentSetting.thrptThreshold;
        // An unset max takes the full rate, and a stored max above the rate is lowered to it. For
        // example, rate 500 with a stored 800 gives 500.
        if(threshold.thMax == 0){
            threshold.thMax = (float) currentRate;
        }else{
            if(threshold.thMax > currentRate){
                threshold.thMax = (float) currentRate;
            }
        }
        // The defaults put green (90) above red (40), the order that greenDone and redDone
        // enforce.
        if(threshold.thRed == 0){
            threshold.thRed = 40;
        }

        if(threshold.thGreen == 0){
            threshold.thGreen = 90;
        }

        // An unset availability defaults to 90.
        if(threshold.availability == 0){
            threshold.availability = 90;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        setStatusBarTransparent();
    }

    /**
     * Both threshold dialogs bind the same view ids, but this one inflates its own layout.
     */
    private int getLayoutResId() {
        return R.layout.dialog_fragment_thrpt_threshold;
    }

    private void setStatusBarTransparent() {

    }

}
