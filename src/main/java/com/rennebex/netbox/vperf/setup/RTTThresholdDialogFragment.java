/*
 * Dialog that edits the rttThreshold of a test setting passed in through newInstance: a max value,
 * red and green limits, and an availability value. onCreateView binds the fields, fills zero
 * threshold values with defaults, shows them, and attaches the handlers. Each editor action keeps
 * its own field within bounds, and the red and green bounds are read from each other's field.
 * Saving bounds all four fields, writes them into the same threshold object, broadcasts it locally
 * and dismisses.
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
import com.rennebex.netbox.utils.NumberUtil;

public class RTTThresholdDialogFragment extends DialogFragment {
    public static final String TAG = "RTT";
    /**
     * Bounds for the max field used by maxRateDone; an empty max field also becomes 0.001.
     */
    double rttRateMin = 0.001;
    double rttRateMax = 1000;
    /**
     * maxRed is red's upper bound and the value used for an empty red field when green's ceiling
     * is worked out.
     */
    int maxRed = 100;
    /**
     * minGreen is green's lower bound and the value used for an empty green field, both in
     * greenDone and when red's floor is worked out.
     */
    int minGreen = 40;
    private static final String ARG_VPERF_SETTING_PARAM = "VPERF_SETTING_PARAM";
    private EditText maxET;
    private EditText greenET;
    private EditText redET;
    private EditText availabilityET;
    private Button settingsSubmit;

    @Override
    public void onStart() {
        super.onStart();

        // Centres the dialog and sizes it to 90% of the display width with wrapped height. A 1080
        // px wide display gives 972 px. This is done in onStart because the dialog window exists
        // by then.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        getDialog().getWindow().setLayout((int) (outMetrics.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static RTTThresholdDialogFragment newInstance(VperfTestSetting currentSetting){
        RTTThresholdDialogFragment dialogFragment = new RTTThresholdDialogFragment();
        Bundle bundle = new Bundle();
        // Passing the setting as a fragment argument lets it be restored if the fragment is
        // recreated.
        bundle.putSerializable(ARG_VPERF_SETTING_PARAM, currentSetting);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initData must run before initUI, which shows the defaults initData writes; the views
        // must be bound before either.
        View view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view);
        initData();
        initUI();
        initListener();
        return view;
    }

    VperfTestSetting currentSetting;
    private void initData() {
        currentSetting = (VperfTestSetting) getArguments().getSerializable(ARG_VPERF_SETTING_PARAM);
        // Without a setting, no defaults are applied.
        if(currentSetting == null){
            return;
        }
        EthVPerfThreshold threshold = currentSetting.rttThreshold;

        // A zero field counts as unset and gets a default written into the setting's own
        // threshold: max 10, red 90, green 40, availability 90.
        if(threshold.thMax == 0){
            threshold.thMax = 10;
        }

        if(threshold.thRed == 0){
            threshold.thRed = 90;
        }

        if(threshold.thGreen == 0){
            threshold.thGreen = 40;
        }

        if(threshold.availability == 0){
            threshold.availability = 90;
        }
    }

    private void initUI() {

        EthVPerfThreshold threshold = currentSetting.rttThreshold;

        maxET.setText(String.valueOf(threshold.thMax));
        redET.setText(String.valueOf(threshold.thRed));
        greenET.setText(String.valueOf(threshold.thGreen));
        availabilityET.setText(String.valueOf(threshold.availability));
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
        // Length filters cap typing at 4 characters for max and 3 for the others, so 1000 and 100
        // are the largest whole values that fit.
        maxET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        greenET.setOnEditorActionListener(this::greenDone);
        greenET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        redET.setOnEditorActionListener(this::redDone);
        redET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        availabilityET.setOnEditorActionListener(this::availabilityDone);
        availabilityET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        settingsSubmit.setOnClickListener(this::onSave);
    }

    private boolean redDone(TextView view, int actionId, KeyEvent keyEvent) {
        CharSequence redInput = view.getText();
        CharSequence greenCurrent = greenET.getText();
        if(TextUtils.isEmpty(greenCurrent)){
            greenCurrent = String.valueOf(minGreen);
        }
        int greenInput = Integer.parseInt(greenCurrent.toString());
        // Red must lie above green. Its floor is green+1 when green exceeds 50, else 50. For
        // example, green 70 gives a floor of 71, while green 40 or an empty green (40) gives 50.
        // The floor and maxRed are the bounds passed to limitValue.
        int redMin = greenInput > 50 ? greenInput + 1 : 50;
        if(TextUtils.isEmpty(redInput)){
            redInput = String.valueOf(redMin);
        }
        int newValue = Integer.parseInt(redInput.toString());
        int newRed = NumberUtil.limitValue(newValue,redMin,maxRed);
        view.setText(String.valueOf(newRed));
        // Returning false leaves the editor action unconsumed, so the default handling for that
        // action still runs.
        return false;
    }

    private boolean greenDone(TextView view, int actionId, KeyEvent keyEvent) {
        CharSequence redCurrent = redET.getText();
        if(TextUtils.isEmpty(redCurrent)){
            redCurrent = String.valueOf(maxRed);
        }
        int redInput = Integer.parseInt(redCurrent.toString());
        // Green's ceiling follows red: red-1 when red is below 90, else 90. For example, red 80
        // gives 79, while red 95 or an empty red (100) gives 90.
        int greenMax = redInput < 90 ? redInput - 1 : 90;
        CharSequence greenInput = view.getText();
        if(TextUtils.isEmpty(greenInput)){
            greenInput = String.valueOf(minGreen);
        }
        int newValue = Integer.parseInt(greenInput.toString());
        int newGreenThreshold = NumberUtil.limitValue(newValue,minGreen,greenMax);
        view.setText(String.valueOf(newGreenThreshold));
        return false;
    }

    private int availabilityMin = 1;
    private int availabilityMax = 100;
    private boolean availabilityDone(TextView view, int actionId, KeyEvent keyEvent) {
        CharSequence availabilityInput = view.getText();
        // An empty availability field becomes 1, its lower bound.
        if(TextUtils.isEmpty(availabilityInput)){
            availabilityInput = String.valueOf(availabilityMin);
        }
        int newValue = Integer.parseInt(availabilityInput.toString());
        int newAvailabilityThreshold = NumberUtil.limitValue(newValue,availabilityMin,availabilityMax);
        view.setText(String.valueOf(newAvailabilityThreshold));
        return false;
    }

    private boolean maxRateDone(TextView view, int actionId, KeyEvent event) {
        CharSequence maxRateInput = view.getText();
        if(TextUtils.isEmpty(maxRateInput)){
            // An empty max field becomes 0.001, its lower bound.
            maxRateInput = String.valueOf(rttRateMin);
        }
        double newValue = Double.parseDouble(maxRateInput.toString());
        double newMaxRate = NumberUtil.limitValue(newValue,rttRateMin,rttRateMax);
        // The length filter is lifted while writing back because String.valueOf of a double can be
        // longer than 4 characters, as with 0.001 or 1000.0, and the filter would cut it. The
        // saved filters are restored right after.
        InputFilter[] filters = view.getFilters();
        view.setFilters(new InputFilter[0]);
        view.setText(String.valueOf(newMaxRate));
        view.setFilters(filters);
        return false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        setStatusBarTransparent();
    }

    private void setStatusBarTransparent() {

    }

    private int getLayoutResId() {
        return R.layout.dialog_fragment_rtt_threshold;
    }

    private void onSave(View view) {
        // Each field first goes through its editor-action handler, so empty fields take their
        // defaults and every value is bounded before it is read.
        maxRateDone(maxET, 0, null);
        // Green is bounded before red, so red's floor is computed from the already bounded green
        // value.
        greenDone(greenET, 0, null);
        redDone(redET, 0, null);
        availabilityDone(availabilityET, 0, null);
        // These parses depend on the handlers above having left a number in every field.
        double newMaxRateThreshold = Double.parseDouble(maxET.getText().toString());
        int newGreenThreshold = Integer.parseInt(greenET.getText().toString());
        int newRedThreshold = Integer.parseInt(redET.getText().toString());
        int newAvailabilityThreshold = Integer.parseInt(availabilityET.getText().toString());
        // This is the setting's own rttThreshold object, so the new values land in the setting as
        // well as in the broadcast.
        EthVPerfThreshold ethThrptThreshold = currentSetting.rttThreshold;
        // thMax is a float, so the double is narrowed here.
        ethThrptThreshold.thMax = (float) newMaxRateThreshold;
        ethThrptThreshold.thGreen = newGreenThreshold;
        ethThrptThreshold.thRed = newRedThreshold;
        ethThrptThreshold.availability = newAvailabilityThreshold;
        // Receivers registered with the local broadcast manager for this action read the threshold
        // from the vperf_rtt_threshold extra.
        Intent intent = new Intent("VperfRTTThreshold");
        intent.putExtra("vperf_rtt_threshold",ethThrptThreshold);
        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(App.getSharedInstance());
        lbc.sendBroadcast(intent);

        dismiss();
    }
}
