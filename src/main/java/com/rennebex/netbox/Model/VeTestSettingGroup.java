/*
 * Named list of test profiles. The name defaults to the localized default string, and the list
 * starts empty.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;

public class VeTestSettingGroup implements Serializable {
    public String name = App.getLocalizedString(R.string._default);
    public ArrayList<VeTestSetting> savedVeTestSettings = new ArrayList<>();
}
