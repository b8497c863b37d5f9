package com.rennebex.netbox.widget;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rennebex.netbox.Model.AllVeTestSettings;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;
import com.rennebex.netbox.VTest.TestParametersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VperfSettingLayoutTest {

    /** V-PERF entries are held to their limits (empty fields take the default) before Apply stores them. */
    @Test
    public void vperfEntriesAreClampedToTheirLimits() {
        AllVeTestSettings settings = UserSettings.getInstance().allVeTestSettings;
        settings.currentPortType = TestPortId.eRJ45_1;
        settings.currentSetting.serverSelectionMode = 2;
        settings.currentSetting.vperfSetting.bandwidthUnit = 0;
        TestParametersActivity activity = Robolectric.buildActivity(TestParametersActivity.class).setup().get();

        assertEquals("64", submit(activity, R.id.et_parallel_streams_model, "100"));
        assertEquals("1", submit(activity, R.id.et_duration_model, ""));
        assertEquals("64", submit(activity, R.id.et_mtu_size_model, "10"));
        assertEquals("65507", submit(activity, R.id.et_buffer_length_model, "70000"));
        assertEquals("100.0", submit(activity, R.id.et_bottleneck_bandwidth_cir_model, "250"));
        activity.findViewById(R.id.test_setting_apply).performClick();

        VperfTestSetting stored = settings.currentSetting.vperfSetting;
        assertEquals(64, stored.streamNum);
        assertEquals(1, stored.thrptDuration);
        assertEquals(64, stored.mtuSize);
        assertEquals(65507, stored.bufferLen);
        assertEquals(100.0, stored.bandwidthValue, 0);
    }

    private static String submit(TestParametersActivity activity, int id, String typed) {
        EditText field = activity.findViewById(id);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return field.getText().toString();
    }
}
