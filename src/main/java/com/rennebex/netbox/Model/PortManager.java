/*
 * Keeps the latest Ethernet port status, IPv4, IPv6 and PPPoE results for six ports, plus a laser
 * flag, in one shared instance. A local broadcast receiver is registered when the instance is
 * built. It stores each incoming message under its port number and re-announces it as
 * PortStatusChanged or PortIPStatusChanged, so screens can refresh from these arrays. resetPortIPs
 * fills every slot with a default result before any message arrives. getPortIPStatus uses the
 * port's IP mode in UserSettings to choose which result array to read.
 */
package com.rennebex.netbox.Model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.App;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;

public class PortManager {


    /**
     * Created eagerly when the class is first used. Its constructor registers the receiver through
     * App.getSharedInstance(), so the app object must be usable by then.
     */
    private static final PortManager ourInstance = new PortManager();
    /**
     * Indexed by the message's port number. All four arrays have six slots, so a message whose
     * port number is 6 or more throws ArrayIndexOutOfBoundsException inside the receiver.
     */
    public NetboxMsgIP.proto_stIPC_IPV4_result[] portIPV4IPs = new NetboxMsgIP.proto_stIPC_IPV4_result[6];
    public NetboxMsgIP.proto_stIPC_IPV6_result[] portIPV6IPs = new NetboxMsgIP.proto_stIPC_IPV6_result[6];
    public NetboxMsgIP.proto_stIPC_PPPoE_result[] portPPPoEs = new NetboxMsgIP.proto_stIPC_PPPoE_result[6];
    public NetboxMsgPort.proto_stEthPortStatus[] portStatus = new NetboxMsgPort.proto_stEthPortStatus[6];
    /**
     * Written only by the LaserStateChanged broadcast. It stays false until that broadcast
     * arrives, and it falls back to false when the extra is absent.
     */
    public boolean laserON = false;
    protected IntentFilter itFilter = new IntentFilter();


    /**
     * Runs once for each action added in initNotifications. Every branch except the laser one
     * reads a NetBoxMsgBuf from the "msg" extra and stores it by its port id.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("ethRetPortStatus")) {

                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                // Stores and re-broadcasts only when duplex, frame, LOS, partner or speed differs
                // from the stored status. Identical repeated reports therefore wake no listeners,
                // and a change only in other fields is neither stored nor announced.
                if(portStatus[msg.getPortId().getNumber()].getDuplex() != msg.getPortStatus().getDuplex() ||
                        portStatus[msg.getPortId().getNumber()].getFrame() != msg.getPortStatus().getFrame() ||
                        portStatus[msg.getPortId().getNumber()].getLOS() != msg.getPortStatus().getLOS() ||
                        portStatus[msg.getPortId().getNumber()].getPartner() != msg.getPortStatus().getPartner() ||
                        portStatus[msg.getPortId().getNumber()].getSpeed() != msg.getPortStatus().getSpeed())
                {
                    // The new status is stored before the broadcast is sent, so a listener that
                    // reads portStatus sees it.
                    portStatus[msg.getPortId().getNumber()] = msg.getPortStatus();

                    Intent portStatusChangedIntent = new Intent("PortStatusChanged");
                    portStatusChangedIntent.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(portStatusChangedIntent);
                }


            }
            else if(intent.getAction().equals("eRetCommonIpv4SetupProto")) {
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                // IP results are stored and announced on every message, with no change check,
                // unlike port status.
                portIPV4IPs[msg.getPortId().getNumber()] = msg.getIpv4Result();
                Intent portStatusChangedIntent;
                // IPv4, IPv6 and PPPoE results all share the PortIPStatusChanged action. Listeners
                // can tell them apart only through the attached msg.
                portStatusChangedIntent = new Intent("PortIPStatusChanged");
                portStatusChangedIntent.putExtra("msg", msg);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(portStatusChangedIntent);
            }
            else if(intent.getAction().equals("eRetCommonIpv6SetupProto")) {
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                portIPV6IPs[msg.getPortId().getNumber()] = msg.getIpv6Result();
                Intent portStatusChangedIntent;
                portStatusChangedIntent = new Intent("PortIPStatusChanged");
                portStatusChangedIntent.putExtra("msg", msg);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(portStatusChangedIntent);
            }
            else if(intent.getAction().equals("eRetCommonPppoesetupProto"))
            {
                NetboxMsgFormat.NetBoxMsgBuf msg = (NetboxMsgFormat.NetBoxMsgBuf) intent.getSerializableExtra("msg");
                portPPPoEs[msg.getPortId().getNumber()] = msg.getPppoeResult();
                Intent portStatusChangedIntent;
                portStatusChangedIntent = new Intent("PortIPStatusChanged");
                portStatusChangedIntent.putExtra("msg", msg);
                LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(portStatusChangedIntent);            }
            else if(intent.getAction().equals("LaserStateChanged"))
            {
                laserON = intent.getBooleanExtra("laserON",false);
            }

        }

    };

    private void initNotifications(){
        itFilter.addAction("eRetCommonIpv4SetupProto");
        itFilter.addAction("ethRetPortStatus");
        itFilter.addAction("LaserStateChanged");
        itFilter.addAction("eRetCommonPppoesetupProto");
        itFilter.addAction("eRetCommonIpv6SetupProto");



        // Uses the app-wide LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this process reach the receiver.
        LocalBroadcastManager.getInstance(App.getSharedInstance()).registerReceiver(dataReceiver,itFilter);
    }

    public static PortManager getInstance() {
        return ourInstance;
    }

    private PortManager() {
        // Slots are filled before the receiver is registered, so the receiver's comparison against
        // portStatus never calls a getter on a null entry.
        resetPortIPs();
        initNotifications();
    }

    /**
     * Replaces every slot with a new default object and sends no broadcast. Listeners learn of the
     * reset only by reading the arrays again.
     */
    public void resetPortIPs() {
        for(int i = 0; i < portIPV4IPs.length; i++) {
            portIPV4IPs[i] = NetboxMsgIP.proto_stIPC_IPV4_result.newBuilder().setFlagRunning(0).setSwitchOn(0).build();
        }
        for(int i = 0; i < portIPV4IPs.length; i++) {
            portIPV6IPs[i] =  NetboxMsgIP.proto_stIPC_IPV6_result.newBuilder().setFlagRunning(0).setSwitchOn(0).setWithVlanTags(0).build();
        }

        for(int i = 0; i < portPPPoEs.length; i++) {
            portPPPoEs[i] = NetboxMsgIP.proto_stIPC_PPPoE_result.newBuilder().setFlagRunning(0).setSwitchOn(0).setWithVlanTags(0).build();
        }


        for(int i = 0; i < portStatus.length; i++) {
            // Only LOS and frame are set, and the other compared fields keep protobuf defaults.
            // The first real status that differs in any compared field is therefore stored and
            // announced.
            portStatus[i] = NetboxMsgPort.proto_stEthPortStatus.newBuilder().setLOS(false).setFrame(false).build();
        }
    }

    /**
     * Mode 0 reads IPv4, mode 1 reads IPv6 and mode 2 reads PPPoE; any other mode returns
     * proto_em_step_unknown. For example, mode 1 on port 2 returns
     * portIPV6IPs[2].getOverallStep().
     */
    public NetboxMsgIP.proto_meas_step_type getPortIPStatus(NetboxMsgFormat.TestPortId portId){

        NetboxMsgIP.proto_meas_step_type step = NetboxMsgIP.proto_meas_step_type.proto_em_step_unknown;
        if(UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portId).currentSetting.mode == 0) {

            // getInstance returns this same singleton, so this reads the instance's own arrays.
            step = PortManager.getInstance().portIPV4IPs[portId.getNumber()].getOverallStep();
        }
        else if(UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portId).currentSetting.mode == 1) {

            step = PortManager.getInstance().portIPV6IPs[portId.getNumber()].getOverallStep();
        }
        else if(UserSettings.getInstance().allPortIPSettings.getPortIPSettings(portId).currentSetting.mode == 2) {

            step = PortManager.getInstance().portPPPoEs[portId.getNumber()].getOverallStep();
        }

        return step;
    }


}
