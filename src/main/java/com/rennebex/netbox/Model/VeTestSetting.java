/*
 * Holds one test profile. It covers the server selection mode, a user-defined server (ip, path,
 * filename, tcpport), indexes into provider, server and netgauge lists, a ping flag, and nested
 * vperf and loopback settings. copy duplicates every field and the nested settings, keeping the
 * profile ID only on request. The JSON constructor fills fields from an object and turns provider,
 * server and server-ID values into list indexes by searching the groups held in UserSettings.
 * Those groups must already be loaded for a match to be found.
 */
package com.rennebex.netbox.Model;

import com.rennebex.netbox.App;
import com.rennebex.netbox.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VeTestSetting implements Serializable {
    public UUID profileID = UUID.randomUUID();
    public String profileName = App.getLocalizedString(R.string._default);
    public int serverSelectionMode = 1;

    /**
     * Defaults describe a user-defined server with an empty ip, path "speedtest", a fixed file
     * name and TCP port 80.
     */
    public String name = "User Defined";
    public String ip = "";
    public String path = "speedtest";
    public String filename = "random4000x4000.jpg";
    public int tcpport = 80;

    /**
     * Positions in veEXManagedSettingGroups and in the chosen group's savedVeTestSettings. Both
     * stay 0 when the JSON constructor finds no match.
     */
    public int veexManagedProviderIndex = 0;
    public int veexManagedVeTestServerIndex = 0;

    public String isp = "";
    public String host = "";
    public String country = "";
    public String sponsor = "";
    public String netguageTestServerID = "";
    public int netguageTestServerIDIndex = 0;

    public int veexManagedTestModeIndex = 0;
    public int netguageTestModeIndex = 0;
    public int netguageAutoFailedIndex = 0;

    public boolean ping = true;

    public VperfTestSetting vperfSetting = new VperfTestSetting();
    public LoopbackSettings loopBackSetting = new LoopbackSettings();

    public VeTestSetting copy(boolean withProfileID) {
        VeTestSetting copy = new VeTestSetting();
        if(withProfileID)
            copy.profileID = this.profileID;
        copy.profileName  = this.profileName;
        copy.serverSelectionMode = this.serverSelectionMode;
        copy.name = this.name;
        copy.ip = this.ip;
        copy.path = this.path;

        copy.filename = this.filename;
        copy.tcpport = this.tcpport;

        copy.veexManagedProviderIndex = this.veexManagedProviderIndex;
        copy.veexManagedVeTestServerIndex = this.veexManagedVeTestServerIndex;

        copy.isp = this.isp;
        copy.host = this.host;
        copy.country = this.country;
        copy.sponsor = this.sponsor;
        copy.netguageTestServerID = this.netguageTestServerID;
        copy.netguageTestServerIDIndex = this.netguageTestServerIDIndex;

        copy.veexManagedTestModeIndex = this.veexManagedTestModeIndex;
        copy.netguageTestModeIndex = this.netguageTestModeIndex;
        copy.netguageAutoFailedIndex = this.netguageAutoFailedIndex;

        copy.ping = this.ping;

        // Nested settings go through their own copy with the same flag, so the copy does not share
        // those references with the original.
        copy.vperfSetting = this.vperfSetting.copy(withProfileID);
        copy.loopBackSetting = this.loopBackSetting.copy(withProfileID);

        return copy;
    }

    public VeTestSetting() {

    }

    /**
     * serverSelectionMode, name, ip, path, filename, tcpport, veexManagedTestModeIndex,
     * veexManagedProvider, netguageTestModeIndex and netguageTestServerID must be present, or
     * JSONException is thrown. Fields assigned before the failure keep their new values, and the
     * rest keep their defaults.
     */
    public VeTestSetting(JSONObject jobj) {
        try {
            this.serverSelectionMode  = jobj.getInt("serverSelectionMode");
            this.name  = jobj.getString("name");
            this.ip  = jobj.getString("ip");
            this.path  = jobj.getString("path");
            this.filename  = jobj.getString("filename");
            this.tcpport  = jobj.getInt("tcpport");
            // isp, host, country and sponsor are optional, and each keeps its empty default when
            // missing.
            if(jobj.has("isp"))
                this.isp  = jobj.getString("isp");
            if(jobj.has("host"))
                this.host  = jobj.getString("host");
            if(jobj.has("country"))
                this.country  = jobj.getString("country");
            if(jobj.has("sponsor"))
                this.sponsor  = jobj.getString("sponsor");

            this.veexManagedTestModeIndex  = jobj.getInt("veexManagedTestModeIndex");
            String providerName = jobj.getString("veexManagedProvider");
            ArrayList<VeTestSettingGroup> veexManagedTestGroups =  UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups;
            // For example, with groups named "A" and "B" and a provider of "B",
            // veexManagedProviderIndex becomes 1. The server name is then searched only inside
            // group B's saved settings.
            if(veexManagedTestGroups.size() > 0) {
                for (int i = 0; i < veexManagedTestGroups.size(); i++) {
                    VeTestSettingGroup testGroup = UserSettings.getInstance().allVeTestSettings.veEXManagedSettingGroups.get(i);
                    if (testGroup.name.equals(providerName)) {
                        this.veexManagedProviderIndex = i;

                        // Read only after a provider matches, so a missing veexManagedVeTestServer
                        // key fails parsing only in that case.
                        String serverName = jobj.getString("veexManagedVeTestServer");
                        // This inner loop reuses i, but the outer loop exits right after it
                        // through break. The provider index was already saved, so the provider
                        // search is not disturbed.
                        for (i = 0; i < testGroup.savedVeTestSettings.size(); i++) {
                            if (testGroup.savedVeTestSettings.get(i).name.equals(serverName)) {
                                this.veexManagedVeTestServerIndex = i;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            this.netguageTestModeIndex  = jobj.getInt("netguageTestModeIndex");
            // optInt gives 0 when the key is absent or not a number, unlike the getInt calls
            // above, which throw.
            this.netguageAutoFailedIndex  = jobj.optInt("netguageAutoFailedIndex",0);

            String testServerID = jobj.getString("netguageTestServerID");
            ArrayList<VeTestSetting> VeTestSettings =  UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups;
            if(VeTestSettings.size() > 0) {
                for (int i = 0; i < VeTestSettings.size(); i++) {
                    VeTestSetting testSetting = UserSettings.getInstance().allVeTestSettings.netgaugeSettingGroups.get(i);
                    // For example, if the second netgauge entry's server ID equals the JSON value,
                    // the index becomes 1. With no match, it stays 0.
                    if (testSetting.netguageTestServerID.equals(testServerID)) {
                        this.netguageTestServerIDIndex = i;
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            // Clearing profileName is the only trace of the failure left on the object, since the
            // exception is only logged.
            this.profileName = "";
            e.printStackTrace();
        }
    }
}
