/*
 * Sends commands to a remote peer over a Client socket and turns the peer's replies into
 * broadcasts inside the app. Each outgoing command is assembled by a private build method as a
 * NetBoxMsgBuf protobuf and stamped with a uuid from getUUID. It is then serialized and handed to
 * the shared Client with data type 10086, either on the calling thread or on a 20-thread pool.
 * Incoming packages of type 10087 arrive through onReceive, which drops repeats, checks the
 * sequence number the peer put in the uuid, and rebroadcasts the parsed message through
 * LocalBroadcastManager. The uuid ties both directions together: it carries this side's send
 * counter plus the last counter received.
 */
package com.rennebex.netbox;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.rennebex.netbox.Model.LoopbackSettings;
import com.rennebex.netbox.Model.PPPoeAuthorizationEnum;
import com.rennebex.netbox.Model.PortIPSetting;
import com.rennebex.netbox.Model.PortManager;
import com.rennebex.netbox.Model.PortSetupSetting;
import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VLANType;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.Model.VperfTestSetting;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgIP;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgLoopBack;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgPort;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVPerf;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgVTest;
import com.rennebex.netbox.utils.PortKit;
import com.rennebex.netbox.utils.ThreadUtil;
import com.selnovio.network.Client;
import com.selnovio.network.ClientEventListener;
import com.selnovio.network.DataConst;
import com.selnovio.network.DataPackage;

import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single eagerly created instance holds the connection, the reply window and both sequence
 * counters, so every caller reaches the same peer through getInstance. onReceive writes
 * lastMsgUUID and receivedCntStr; getUUID reads receivedCntStr and bumps sentCnt. Of these methods
 * only getUUID is synchronized.
 */
public class CommunicationManager implements ClientEventListener {

    /**
     * Port handed to Client.connect on each attempt in connect(String). It is static and not
     * final, so a change made before a connect applies to the singleton's next attempt.
     */
    static int port = 6202;
    /**
     * Set by connect(String) before any attempt, so after a failed connect it still holds the last
     * requested address.
     */
    public String ip;
    /**
     * Built during field initialization with this object as its listener, so the Client's replies
     * and close events come back to onReceive and onServerClosed on the singleton.
     */
    private Client myClient = new Client(this);
    /**
     * Written into the strCaption field of each outgoing message by the build methods.
     */
    private String strCaption = "netbox";
    /**
     * Created when the class loads; the private constructor means this is the only instance.
     */
    private static final CommunicationManager ourInstance = new CommunicationManager();
    /**
     * Sliding window of the most recent reply uuids, oldest first. onReceive checks it to drop a
     * reply it has already handled and trims it to 10 entries.
     */
    private ArrayList<String> lastMsgUUID = new ArrayList<>();
    /**
     * Sixteen-digit counter copied from the last reply's uuid prefix. getUUID appends it to every
     * outgoing uuid, and onReceive parses it to work out which reply number comes next. It parses
     * as 0 at start, so a first reply numbered 1 logs no gap.
     */
    private String receivedCntStr = "0000000000000000";
    /**
     * Number of uuids handed out so far. getUUID pre-increments it, so the first message built
     * carries 1.
     */
    private int sentCnt = 0;
    /**
     * Package type for everything sent; replies are accepted only with type 10087 in onReceive.
     */
    private static final int DATA_TYPE = 10086;
    /**
     * Shared pool used by the asynchronous senders. With 20 threads, tasks queued one after
     * another can run at the same time, so neither their send order nor the order of their uuids
     * is fixed by the order of the calls.
     */
    private  ExecutorService executorService = Executors.newFixedThreadPool(20);

    /**
     * Returns the instance built at class load, with no lazy creation and no locking.
     */
    public static CommunicationManager getInstance() {
        return ourInstance;
    }

    /**
     * Private, so getInstance is the only way in. The field initializers have already created the
     * Client and the thread pool by the time this empty body runs.
     */
    private CommunicationManager() {

    }

    /**
     * Handles one package from the Client in a fixed order: filter by type, parse the protobuf,
     * drop repeats by uuid, check and store the sequence prefix, then dispatch on the message
     * type. Unknown types are logged, and a parse failure is printed and the package dropped.
     */
    @Override
    public void onReceive(Client myClient, DataPackage data) {
        // Packages of any other type return before parsing, including packages of the outgoing
        // type 10086.
        if(data.type != 10087)
            return;
        try {
            // parseFrom throws InvalidProtocolBufferException on malformed bytes. That exception
            // is caught at the end of the method, so nothing below runs for such a package.
            NetboxMsgFormat.NetBoxMsgBuf msg = NetboxMsgFormat.NetBoxMsgBuf.parseFrom(data.data);
            boolean isOld = false;
            // Linear scan of at most ten uuids. A match means this reply was already dispatched,
            // so it is dropped before it can move the counter or be broadcast a second time.
            for(String seenMsgUUID:lastMsgUUID){
               if(msg.getUuid().equals(seenMsgUUID)) {
                   isOld = true;
                   break;
               }
            }
            if (isOld)
                return;

            // The uuid is recorded before the sequence check, so a reply that arrives out of order
            // is still remembered as seen. For example, after replies 1 to 11 have been added, the
            // trim leaves 2 to 11 in the list.
            lastMsgUUID.add(msg.getUuid());
            if (lastMsgUUID.size() == 11)
                lastMsgUUID.remove(0); // only keep last 10 uuid in memory
            // The first 16 characters are the peer's counter. A uuid shorter than 16 characters
            // makes substring throw StringIndexOutOfBoundsException. A prefix with non-digits or
            // above Integer.MAX_VALUE makes parseInt throw NumberFormatException. Neither
            // exception is caught in this method.
            String newReceived = msg.getUuid().substring(0,16);
            int newReceivedCnt = Integer.parseInt(newReceived);
            int lastReceivedCnt = Integer.parseInt(receivedCntStr);
            // Expects each reply to be exactly one past the last. For example, a stored
            // 0000000000000004 followed by a new 0000000000000006 logs a gap. The gap is only
            // logged; the reply is still dispatched below.
            if (lastReceivedCnt + 1 != newReceivedCnt) {
                // should not happen
                Log.e("ERROR", "sn=" + msg.getUuid());
                Log.e("ERROR", "package lost" );
                Log.e("ERROR", receivedCntStr);
            }
            // Stored as the raw 16-character string rather than the parsed int, so getUUID can
            // append it unchanged. It moves to the new value even after a gap or a backwards jump,
            // so the next check compares against this reply.
            receivedCntStr = newReceived;

            // Maps each reply type to one action. Most cases attach the whole parsed message under
            // the extra "msg" with an action string that receivers must match exactly. The oem
            // info reply is stored instead of broadcast.
            switch (msg.getType()) {
                // Kept on the UserSettings singleton with no broadcast, so code that needs the oem
                // info reads this field rather than listening for an action.
                case eCmdCommon_oeminfo_proto: {
                    UserSettings.getInstance().oemInfo = msg.getOemInfo();
                    break;
                }
                // Action strings differ from the enum names in case and spelling; for example,
                // ethRetVPerfStart_proto is sent as ethRetVperfStartProto. Renaming either side
                // stops delivery to the receiver without any error. LocalBroadcastManager delivers
                // only inside this app's process.
                case ethRetVPerfStart_proto: {
                    Intent intent = new Intent("ethRetVperfStartProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfStop_proto: {
                    Intent intent = new Intent("ethRetVperfStopProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfStart_Client_proto: {
                    Intent intent = new Intent("ethRetVperfStartClientProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfStop_Client_proto: {
                    Intent intent = new Intent("ethRetVperfStopClientProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfClientStop_proto: {
                    Intent intent = new Intent("ethRetVperfClientStopProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                // TCP is lower-cased in this action and the next ones, so the receivers register
                // ethRetVperfTcpstartProto and ethRetVperfTcpstopProto.
                case ethRetVPerfTCPStart_proto: {
                    Intent intent = new Intent("ethRetVperfTcpstartProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfTCPStop_proto: {
                    Intent intent = new Intent("ethRetVperfTcpstopProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfTCPSingleStart_proto: {
                    Intent intent = new Intent("ethRetVperfTcpsingleStartProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfTCPSingleStop_proto: {
                    Intent intent = new Intent("ethRetVperfTcpsingleStopProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfResult_proto: {
                    Intent intent = new Intent("ethRetVperfResultProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfResult_Server_proto: {
                    Intent intent = new Intent("ethRetVperfResultServerProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetVPerfResultMTU_proto: {
                    Intent intent = new Intent("ethRetVperfResultMtuProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetLBResult_proto: {
                    Intent intent = new Intent("ethRetLbresultProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case eRetCommon_ipv4setup_proto: {
                    Intent intent = new Intent("eRetCommonIpv4SetupProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case eRetCommon_ipv6setup_proto: {
                    Intent intent = new Intent("eRetCommonIpv6SetupProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case eRetCommon_batteryInfo_proto: {
                    Intent intent = new Intent("eRetCommonBatteryInfoProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case eRetCommon_pppoesetup_proto: {
                    Intent intent = new Intent("eRetCommonPppoesetupProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case eRetCommon_ipping_proto: {
                    Intent intent = new Intent("eRetCommonIppingProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetFpgaPing_proto: {
                    Intent intent = new Intent("ethRetFpgaPingProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                // Http becomes upper-case HTTP in these action strings, so receivers must use
                // ethRetHTTPChangeFpgaProto and its siblings.
                case ethRetHttpChangeFpga_proto: {
                    Intent intent = new Intent("ethRetHTTPChangeFpgaProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetHttpDownloadStatus_proto: {
                    Intent intent = new Intent("ethRetHTTPDownloadStatusProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetHttpUploadStatus_proto: {
                    Intent intent = new Intent("ethRetHTTPUploadStatusProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetNetgaugeAutoTestStatus_proto: {
                    Intent intent = new Intent("ethRetNetgaugeAutoTestStatusProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetHttpUpdateNetgauge_proto: {
                    Intent intent = new Intent("ethRetHTTPUpdateNetgaugeProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetHttpUpdateList_proto: {
                    Intent intent = new Intent("ethRetHTTPUpdateListProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                // The asym loop replies are broadcast under the remote loopback start and stop
                // action names, not names built from their enum constants.
                case ethRetAsymLoopUp_proto: {
                    Intent intent = new Intent("ethRetRemoteLoopBackStartProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetAsymLoopDown_proto: {
                    Intent intent = new Intent("ethRetRemoteLoopBackStopProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetJDSULoopUp_proto: {
                    Intent intent = new Intent("ethRetJdsuloopUpProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                case ethRetJDSULoopDown_proto: {
                    Intent intent = new Intent("ethRetJdsuloopDownProto");
                    intent.putExtra("msg",msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                // This action has no Proto suffix, unlike the others in this switch.
                case ethRetPortStatus_proto: {
                    Intent intent = new Intent("ethRetPortStatus");
                    intent.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
                    break;
                }
                // Any type without a case, including command types echoed back, is logged with its
                // full text and otherwise ignored.
                default: {
                    Log.w("Unknown MSG", msg.toString());
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A malformed package is printed and dropped. No broadcast goes out, and lastMsgUUID
            // and receivedCntStr stay unchanged, because parsing happens before they are touched.
            e.printStackTrace();
        }
    }

    /**
     * Tells the app the connection is gone with the SocketDisconnected action. Nothing here
     * reconnects or resets the sequence counters, so a later connect continues from the current
     * sentCnt and receivedCntStr.
     */
    @Override
    public void onServerClosed(Client myClient) {
        Intent myIntent = new Intent("SocketDisconnected");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(myIntent);
    }

    /**
     * Hands a ready socket to the Client, then runs the same disconnect-and-retry steps as
     * connect(String). The socket is set before that method's own isConnected check and retry loop
     * run.
     */
    public void connect(String ip,Socket socket)
    {
        myClient.setSocket(socket);
        connect(ip);
    }

    /**
     * Blocks the calling thread for up to five attempts, each preceded by a one-second sleep. Even
     * a first-try success therefore takes about a second, and a full failure takes at least five.
     * The method returns nothing; the result is reported only through the SocketConnected or
     * SocketConnectFailed broadcast.
     */
    public void connect(String ip) {
        this.ip = ip;
        // An open connection is closed first, so the new attempts start from a disconnected
        // Client.
        if (myClient.isConnected()) {
            myClient.disconnect();
        }

        boolean isConnected = false;
        int connectTry = 0;
        // Stops on the first true from Client.connect or after the fifth try. For example, fail,
        // fail, succeed ends after three tries and about three seconds of sleeping.
        while (!isConnected && connectTry < 5) {
            try {
                // An interrupt during the sleep is printed and the loop goes on. Thread.sleep
                // clears the interrupted flag when it throws, so the interrupt is not kept for the
                // caller.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isConnected = myClient.connect(ip, port);
            connectTry += 1;
        }

        // Listeners learn the outcome only from these two actions, which are sent on the thread
        // that called connect.
        if(isConnected){
            Intent intent = new Intent("SocketConnected");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
        else{
            Intent intent = new Intent("SocketConnectFailed");
            LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Closes the Client's connection directly; no broadcast is sent from this method.
     */
    public void disconnect()
    {
        myClient.disconnect();
    }

    /**
     * Builds a disconnect command for one port. It carries only the common header fields: type,
     * caption, port and uuid.
     */
    private byte[] buildeCmdCommon_netdisconnect_proto_Msg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.eCmdCommon_netdisconnect_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Sends on the calling thread with the short timeout and drops the Client's boolean result.
     */
    public void send_eCmdCommon_netdisconnect_proto(NetboxMsgFormat.TestPortId portId) {
        byte[] array = buildeCmdCommon_netdisconnect_proto_Msg(portId);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Battery query with the port field fixed to eRJ45_1, whatever port is in use.
     */
    private byte[] buildeCmdCommon_batteryInfo_proto_Msg() {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.eCmdCommon_batteryInfo_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        msgBuilder.setUuid(getUUID());
        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Synchronous, like the disconnect sender; the send result is not returned.
     */
    public void send_eCmdCommon_batteryInfo_proto() {
        byte[] array = buildeCmdCommon_batteryInfo_proto_Msg();
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Builds the FPGA switch command and, as a side effect, records the chosen hexParamter in
     * UserSettings.FPGAType and resets the port IPs in PortManager. These local changes happen
     * when the bytes are built, so they take effect whether or not the send succeeds.
     */
    private byte[] build_ethHttpChangeFPGA_protoMsg(NetboxMsgFormat.TestPortId portId,boolean l2) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpChangeFPGA_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        // hexParamter by port: any RJ45 port gives 1 when l2 is true and 0 otherwise, eSFP_1G
        // gives 2, and eSFP_25 gives 3. Any other port leaves it unset, so the field's default is
        // both sent and stored in FPGAType.
        if(portId == NetboxMsgFormat.TestPortId.eRJ45_1
        || portId == NetboxMsgFormat.TestPortId.eRJ45_2
        || portId == NetboxMsgFormat.TestPortId.eRJ45_3
        || portId == NetboxMsgFormat.TestPortId.eRJ45_4) {
            if(l2) {
                msgBuilder.setHexParamter(1);
            }
            else {
                msgBuilder.setHexParamter(0);
            }
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_1G) {
            msgBuilder.setHexParamter(2);
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_25) {
            msgBuilder.setHexParamter(3);
        }
        UserSettings.getInstance().FPGAType = msgBuilder.getHexParamter();
        PortManager.getInstance().resetPortIPs();
        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Sends a disconnect for port numbers 0 through 5 on the calling thread with 100 ms after
     * each, so the call blocks for at least 600 ms plus send time. Only then is the switch built
     * and sent, and its send result is returned.
     */
    public boolean send_ethHttpChangeFPGA_proto(NetboxMsgFormat.TestPortId portId,boolean l2) {
        // Do all disconnection and wait
        for(int i = 0; i<= 5; i ++){
            // Goes through getInstance rather than this; both refer to the same object, since the
            // constructor is private.
            CommunicationManager.getInstance().send_ethPortIPDisconnect(NetboxMsgFormat.TestPortId.forNumber(i));
            ThreadUtil.sleep(100);
        }
        // Built after the disconnect loop, so the FPGAType update and the port IP reset inside the
        // builder come last.
        byte[] array = build_ethHttpChangeFPGA_protoMsg(portId,l2);
        return myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Same message type and fields as buildeCmdCommon_netdisconnect_proto_Msg. The FPGA switch
     * senders use this one through send_ethPortIPDisconnect.
     */
    private byte[] buildPortIPDisconnectMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.eCmdCommon_netdisconnect_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Synchronous, so in the FPGA switch loops each disconnect finishes its own send before the
     * 100 ms sleep starts.
     */
    public void send_ethPortIPDisconnect(NetboxMsgFormat.TestPortId portId) {
        byte[] array = buildPortIPDisconnectMsg(portId);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Laser on uses the same port-to-hexParamter table as the FPGA switch with l2 false: RJ45
     * ports give 0, eSFP_1G gives 2, eSFP_25 gives 3, and other ports leave it unset. Unlike that
     * builder, it changes no local settings.
     */
    private byte[] build_ethPortLaserOnProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethPortLaserOn_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        if(portId == NetboxMsgFormat.TestPortId.eRJ45_1
                || portId == NetboxMsgFormat.TestPortId.eRJ45_2
                || portId == NetboxMsgFormat.TestPortId.eRJ45_3
                || portId == NetboxMsgFormat.TestPortId.eRJ45_4) {
            msgBuilder.setHexParamter(0);
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_1G) {
            msgBuilder.setHexParamter(2);
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_25) {
            msgBuilder.setHexParamter(3);
        }

        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Queued on the pool, so the call returns at once. The uuid is drawn when the task runs, not
     * when this method is called, and the send result is discarded.
     */
    public void send_ethPortLaserOnProto(NetboxMsgFormat.TestPortId portId) {

        executorService.execute(() -> {
            byte[] array = build_ethPortLaserOnProtoMsg(portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Same fields and port table as the laser-on builder; only the message type differs.
     */
    private byte[] build_ethPortLaserOffProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethPortLaserOff_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        if(portId == NetboxMsgFormat.TestPortId.eRJ45_1
                || portId == NetboxMsgFormat.TestPortId.eRJ45_2
                || portId == NetboxMsgFormat.TestPortId.eRJ45_3
                || portId == NetboxMsgFormat.TestPortId.eRJ45_4) {
            msgBuilder.setHexParamter(0);
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_1G) {
            msgBuilder.setHexParamter(2);
        }
        else  if(portId == NetboxMsgFormat.TestPortId.eSFP_25) {
            msgBuilder.setHexParamter(3);
        }

        NetboxMsgFormat.NetBoxMsgBuf msg = msgBuilder.build();
        byte[] msgArray = msg.toByteArray();
        return msgArray;
    }

    /**
     * Asynchronous like laser on. A quick on-then-off pair can reach the Client in either order,
     * because two pool threads may run them at the same time.
     */
    public void send_ethPortLaserOffProto(NetboxMsgFormat.TestPortId portId) {
        executorService.execute(() -> {
            byte[] array = build_ethPortLaserOffProtoMsg(portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Queues the HTTP download init, a header-only message with no setup payload.
     */
    public void send_ethHTTPDownloadInitProto() {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPDownloadInitProtoMsg();
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * The port is fixed to eRJ45_4, whatever port the test uses.
     */
    private byte[] build_ethHTTPDownloadInitProtoMsg() {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethHttpDownloadInit_proto);
        builder.setStrCaption(strCaption);
        builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_4);
        builder.setUuid(getUUID());

        return builder.build().toByteArray();
    }

    /**
     * The lambda captures the veTestSetting reference and isV6. Their fields are read only when
     * the task runs, so changes made to veTestSetting before then are sent. A null isV6 throws
     * when the builder unboxes it on the pool thread.
     */
    public void  send_ethHTTPDownloadStartProto(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPDownloadStartProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Builds an HTTP download start with switchOn 0 and a URL made from ip, path and filename. The
     * setup goes in the httpDownSetup field, which the upload and FPGA ping builders fill as well.
     */
    private byte[] build_ethHTTPDownloadStartProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder downloadBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        downloadBuilder.setSwitchOn(0);
        downloadBuilder.setUseInet6(isV6?1:0);
        String urlPath = "http://"+veTestSetting.ip;
        downloadBuilder.setUrlPath(urlPath);
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpDownloadStart_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        // path and filename must not be null, since length() is called on them. Each part is added
        // only when it is non-empty, and the builder's current URL is read back between the steps.
        if(veTestSetting.path.length() > 0) {
            urlPath = downloadBuilder.getUrlPath() + "/" + veTestSetting.path;
            downloadBuilder.setUrlPath(urlPath);
        }
        if(veTestSetting.filename.length() >0) {
            urlPath = downloadBuilder.getUrlPath()+ "/" + veTestSetting.filename;
            downloadBuilder.setUrlPath(urlPath);
        }
        downloadBuilder.setTcpport(veTestSetting.tcpport);
        // The stream number follows the port: RJ45 ports 1 to 4 give 0 to 3, both SFP ports give
        // 0, and any other port leaves it unset. The netgauge download and both upload builders
        // repeat this table.
        switch (portId) {
            case eRJ45_1: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            case eRJ45_2: {
                downloadBuilder.setStreamNumber(1);
                break;
            }
            case eRJ45_3: {
                downloadBuilder.setStreamNumber(2);
                break;
            }
            case eRJ45_4: {
                downloadBuilder.setStreamNumber(3);
                break;
            }
            case eSFP_1G: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            case eSFP_25: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            default: {
                break;
            }
        }
        // Type is 0 in each HTTP setup built in this class.
        downloadBuilder.setType(0);
        msgBuilder.setHttpDownSetup(downloadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues the netgauge download init for the given port on the pool.
     */
    public void send_ethHTTPDownloadInitNetgaugeProto(NetboxMsgFormat.TestPortId portId) {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPDownloadInitNetgaugeProtoMsg(portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * RJ45 ports 2 to 4 are sent as eRJ45_1, while eRJ45_1 and every other port are sent as given.
     * The upload counterpart has the same effect for the six listed ports but leaves the port
     * unset for any other.
     */
    private byte[] build_ethHTTPDownloadInitNetgaugeProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethHttpDownloadInitNetgauge_proto);
        builder.setStrCaption(strCaption);
        builder.setUuid(getUUID());
        if(portId == NetboxMsgFormat.TestPortId.eRJ45_2
        || portId == NetboxMsgFormat.TestPortId.eRJ45_3
        || portId == NetboxMsgFormat.TestPortId.eRJ45_4)
            builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        else
            builder.setPortId(portId);
        return builder.build().toByteArray();
    }

    /**
     * Asynchronous; the setting and flag are read when the pool runs the task.
     */
    public void  send_ethNetgaugeDownloadStartProto(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        executorService.execute(() -> {
            byte[] array = build_ethNetgaugeDownloadStartProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Differs from the plain download start in several ways: switchOn is 1, the line-rate,
     * flttcp113 and receive-size fields are set to 1, 0 and 0, and the URL is the ip plus a fixed
     * path. path and filename are ignored. It uses the same message type,
     * ethHttpDownloadStart_proto.
     */
    private byte[] build_ethNetgaugeDownloadStartProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpDownloadStart_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder downloadBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        downloadBuilder.setSwitchOn(1);
        downloadBuilder.setUseInet6(isV6?1:0);
        downloadBuilder.setFlagLinerate(1);
        downloadBuilder.setFlagFlttcp113(0);
        downloadBuilder.setDataRecvsize(0);
        String path = "http://"+veTestSetting.ip+"/speedtest";
        downloadBuilder.setUrlPath(path);
        downloadBuilder.setTcpport(veTestSetting.tcpport);

        // Same port-to-stream table as the plain download start.
        switch (portId) {
            case eRJ45_1: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            case eRJ45_2: {
                downloadBuilder.setStreamNumber(1);
                break;
            }
            case eRJ45_3: {
                downloadBuilder.setStreamNumber(2);
                break;
            }
            case eRJ45_4: {
                downloadBuilder.setStreamNumber(3);
                break;
            }
            case eSFP_1G: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            case eSFP_25: {
                downloadBuilder.setStreamNumber(0);
                break;
            }
            default: {
                break;
            }
        }
        downloadBuilder.setType(0);
        msgBuilder.setHttpDownSetup(downloadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues the header-only HTTP upload init.
     */
    public void send_ethHTTPUploadInitProto()
    {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPUploadInitProtoMsg();
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * The port is fixed to eRJ45_4, as in the download init.
     */
    private byte[] build_ethHTTPUploadInitProtoMsg() {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUploadInit_proto);
        builder.setStrCaption(strCaption);
        builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_4);
        builder.setUuid(getUUID());

        return builder.build().toByteArray();
    }

    /**
     * Asynchronous upload start; the send result is discarded.
     */
    public void send_ethHTTPUploadStartProto(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6)
    {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPUploadStartProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Builds an upload start in the same httpDownSetup field as the downloads, with switchOn 0 and
     * the shared port-to-stream table.
     */
    private byte[] build_ethHTTPUploadStartProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUploadStart_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder uploadBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        uploadBuilder.setSwitchOn(0);
        uploadBuilder.setUseInet6(isV6?1:0);

        // The url field here holds the host, a space, then a path ending in /upload.php, not an
        // http URL. For example, ip h and path p give h /p/upload.php. An empty path gives h
        // //upload.php, because nothing checks for it.
        uploadBuilder.setUrlPath(veTestSetting.ip+" "+"/" + veTestSetting.path+"/upload.php");
        uploadBuilder.setTcpport(veTestSetting.tcpport);

        switch (portId) {
            case eRJ45_1: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            case eRJ45_2: {
                uploadBuilder.setStreamNumber(1);
                break;
            }
            case eRJ45_3: {
                uploadBuilder.setStreamNumber(2);
                break;
            }
            case eRJ45_4: {
                uploadBuilder.setStreamNumber(3);
                break;
            }
            case eSFP_1G: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            case eSFP_25: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            default: {
                break;
            }
        }
        uploadBuilder.setType(0);

        msgBuilder.setHttpDownSetup(uploadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues the netgauge upload init on the pool.
     */
    public void send_ethHTTPUploadInitNetgaugeProto(NetboxMsgFormat.TestPortId portId)
    {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPUploadInitNetgaugeProtoMsg(portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Header-only, with the port narrowed as in the download init: eRJ45_2 to eRJ45_4 become
     * eRJ45_1.
     */
    private byte[] build_ethHTTPUploadInitNetgaugeProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUploadInitNetgauge_proto);
        builder.setStrCaption(strCaption);
        builder.setUuid(getUUID());
        switch (portId){
            case eRJ45_1:
            case eSFP_1G:
            case eSFP_25: {
                builder.setPortId(portId);
                break;
            }
            case eRJ45_2:
            case eRJ45_3:
            case eRJ45_4: {
                builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
                break;
            }
            // A port outside the six listed leaves portId unset, so the message carries the
            // field's default port.
            default: {
                break;
            }
        }
        return builder.build().toByteArray();
    }

    /**
     * Asynchronous; the setting is read when the task runs.
     */
    public void send_ethNetgaugeUploadStartProto(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6)
    {
        executorService.execute(() -> {
            byte[] array = build_ethNetgaugeUploadStartProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });

    }

    /**
     * Like the plain upload start, but with switchOn 1 and the same line-rate, flttcp113 and
     * receive-size values as the netgauge download.
     */
    private byte[] build_ethNetgaugeUploadStartProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUploadStart_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder uploadBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        uploadBuilder.setSwitchOn(1);
        uploadBuilder.setUseInet6(isV6?1:0);
        uploadBuilder.setFlagLinerate(1);
        uploadBuilder.setFlagFlttcp113(0);
        uploadBuilder.setDataRecvsize(0);
        // No slash is inserted before the path here. For example, ip h and path p give h
        // p/upload.php, while the plain upload start gives h /p/upload.php.
        uploadBuilder.setUrlPath(veTestSetting.ip +" "+ veTestSetting.path+"/upload.php");
        uploadBuilder.setTcpport(veTestSetting.tcpport);

        switch (portId) {
            case eRJ45_1: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            case eRJ45_2: {
                uploadBuilder.setStreamNumber(1);
                break;
            }
            case eRJ45_3: {
                uploadBuilder.setStreamNumber(2);
                break;
            }
            case eRJ45_4: {
                uploadBuilder.setStreamNumber(3);
                break;
            }
            case eSFP_1G: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            case eSFP_25: {
                uploadBuilder.setStreamNumber(0);
                break;
            }
            default: {
                break;
            }
        }

        uploadBuilder.setType(0);
        msgBuilder.setHttpDownSetup(uploadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues a ping start; veTestSetting.ip is read when the task runs.
     */
    public void send_eCmdCommonIppingProto(VeTestSetting veTestSetting,NetboxMsgFormat.TestPortId portId,Boolean isV6)
    {
        executorService.execute(() -> {
            byte[] array = build_eCmdCommonIppingProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Builds a ping start in the ipPingSetup field with switchOn 1. Only the target host and the
     * IP version come from the caller.
     */
    private byte[] build_eCmdCommonIppingProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.eCmdCommon_ipping_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        // Fixed ping values: not continuous, 10 pings, speed 1, length 64, timeout 1000 and fixed
        // length 46. The stop message repeats most of them but uses length 46.
        NetboxMsgIP.proto_stIPC_PING_setup.Builder uploadBuilder = NetboxMsgIP.proto_stIPC_PING_setup.newBuilder();
        uploadBuilder.setSwitchOn(1);
        uploadBuilder.setUseInet6(isV6?1:0);
        uploadBuilder.setPktFixlen(46);
        uploadBuilder.setDstHost(veTestSetting.ip);
        uploadBuilder.setPingContinuous(0);
        uploadBuilder.setPingNumber(10);
        uploadBuilder.setPingSpeed(1);
        uploadBuilder.setPingLength(64);
        uploadBuilder.setPingTimeout(1000);

        msgBuilder.setIpPingSetup(uploadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues an auto-test command. stopImmediately is passed through unchanged and decides the
     * nextServer value in the builder.
     */
    public void send_ethNetgaugeAutoTestProto(NetboxMsgFormat.TestPortId portId,boolean stopImmediately) {
        executorService.execute(() -> {
            byte[] array = build_ethNetgaugeAutoTestProto(portId,stopImmediately);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    private byte[] build_ethNetgaugeAutoTestProto(NetboxMsgFormat.TestPortId portId, boolean stopImmediately) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethNetgaugeAutoTest_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

         NetboxMsgVTest.proto_stNetgauge_AutoTest_Setup.Builder AutoTestBuilder = NetboxMsgVTest.proto_stNetgauge_AutoTest_Setup.newBuilder();
        // SFP ports use stream 0, and any other port sends its own enum number as the stream
        // number, rather than the table used by the HTTP builders.
        if (( portId == NetboxMsgFormat.TestPortId.eSFP_1G) || (portId == NetboxMsgFormat.TestPortId.eSFP_25)) {
            AutoTestBuilder.setStreamNumber(0);
        } else {
            AutoTestBuilder.setStreamNumber(portId.getNumber());
        }
        // nextServer is 0 when stopImmediately is true and 1 otherwise.
        if (stopImmediately) {
            AutoTestBuilder.setNextServer(0);
        }
        else {
            AutoTestBuilder.setNextServer(1);
        }
        msgBuilder.setNetgaugeAutoTestSetup(AutoTestBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Builds a 32-character uuid: this side's send counter padded to 16 digits, followed by the
     * last received counter. synchronized makes the pre-increment and the read of receivedCntStr
     * one step, so two pool threads never take the same counter value.
     */
    private synchronized String getUUID() {
        // Example: the third message built after a reply with prefix 0000000000000007 gets
        // 0000000000000003 followed by 0000000000000007.
        return String.format("%016d%s", ++ sentCnt,receivedCntStr);
    }

    /**
     * Queues an FPGA ping start on the pool.
     */
    public void send_ethFpgaPingNetgaugeProto(VeTestSetting veTestSetting,NetboxMsgFormat.TestPortId portId,Boolean isV6)
    {
        executorService.execute(() -> {
            byte[] array = build_ethFpgaPingNetgaugeProtoMsg(veTestSetting,portId,isV6);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * FPGA ping start in the httpDownSetup field: switchOn 1, stream 0 for any port, and the
     * caller's tcpport.
     */
    private byte[] build_ethFpgaPingNetgaugeProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, Boolean isV6) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethFpgaPing_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder httpSetupBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        httpSetupBuilder.setSwitchOn(1);
        httpSetupBuilder.setUseInet6(isV6?1:0);
        // The bare ip goes in urlPath, with no scheme or path, unlike the HTTP download builders.
        httpSetupBuilder.setUrlPath(veTestSetting.ip);
        httpSetupBuilder.setTcpport(veTestSetting.tcpport);
        httpSetupBuilder.setStreamNumber(0);
        httpSetupBuilder.setType(0);
        msgBuilder.setHttpDownSetup(httpSetupBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues a ping stop; it needs the same veTestSetting because the stop message carries the
     * target host too.
     */
    public void send_eCmdCommonStopIppingProto(VeTestSetting veTestSetting,NetboxMsgFormat.TestPortId portId)
    {
        executorService.execute(() -> {
            byte[] array = build_eCmdCommonStopIppingProtoMsg(veTestSetting,portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Stop reuses the ping message type, with switchOn 0 here and 1 in the start. IPv6 is fixed to
     * 0 and ping length to 46, whatever the start sent.
     */
    private byte[] build_eCmdCommonStopIppingProtoMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.eCmdCommon_ipping_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());

        NetboxMsgIP.proto_stIPC_PING_setup.Builder uploadBuilder = NetboxMsgIP.proto_stIPC_PING_setup.newBuilder();
        uploadBuilder.setSwitchOn(0);
        uploadBuilder.setUseInet6(0);
        uploadBuilder.setPktFixlen(46);
        uploadBuilder.setDstHost(veTestSetting.ip);
        uploadBuilder.setPingContinuous(0);
        uploadBuilder.setPingNumber(10);
        uploadBuilder.setPingSpeed(1);
        uploadBuilder.setPingLength(46);
        uploadBuilder.setPingTimeout(1000);

        msgBuilder.setIpPingSetup(uploadBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues the header-only HTTP stop on the pool.
     */
    public void send_ethHTTPStopProto()
    {
        executorService.execute(() -> {
            byte[] array = build_ethHTTPStopProtoMsg();
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * The port is fixed to eRJ45_4, the same as the HTTP init messages.
     */
    private byte[] build_ethHTTPStopProtoMsg() {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethHttpStop_proto);
        builder.setStrCaption(strCaption);
        builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_4);
        builder.setUuid(getUUID());

        return builder.build().toByteArray();
    }

    /**
     * Queues the FPGA ping stop; the setting's ip and tcpport are still read.
     */
    public void send_ethFpgaPingNetgaugeStoppingProto(VeTestSetting veTestSetting,NetboxMsgFormat.TestPortId portId)
    {
        executorService.execute(() -> {
            byte[] array = build_ethFpgaPingNetgaugeProtoStoppingMsg(veTestSetting,portId);
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Mirror of the FPGA ping start with switchOn 0 and IPv6 fixed to 0. The ip, tcpport and
     * stream 0 are still sent.
     */
    private byte[] build_ethFpgaPingNetgaugeProtoStoppingMsg(VeTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethFpgaPing_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        NetboxMsgVTest.proto_stIPC_HTTPDN_setup.Builder httpSetupBuilder = NetboxMsgVTest.proto_stIPC_HTTPDN_setup.newBuilder();
        httpSetupBuilder.setSwitchOn(0);
        httpSetupBuilder.setUseInet6(0);
        httpSetupBuilder.setUrlPath(veTestSetting.ip);
        httpSetupBuilder.setTcpport(veTestSetting.tcpport);
        httpSetupBuilder.setStreamNumber(0);
        httpSetupBuilder.setType(0);
        msgBuilder.setHttpDownSetup(httpSetupBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Queues the auto-test stop on the pool.
     */
    public void send_ethNetgaugeAutoTestStopProto()
    {
        executorService.execute(() -> {
            byte[] array = build_ethNetgaugeAutoTestStopProto();
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });
    }

    /**
     * Header-only, with the port fixed to eRJ45_1.
     */
    private byte[] build_ethNetgaugeAutoTestStopProto() {
        NetboxMsgFormat.NetBoxMsgBuf.Builder builder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        builder.setType(NetboxMsgFormat.MsgKeyId.ethNetgaugeAutoTestStop_proto);
        builder.setStrCaption(strCaption);
        builder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        builder.setUuid(getUUID());
        return builder.build().toByteArray();
    }

    /**
     * Nothing from the caller goes into this message. It carries a fixed configuration address in
     * strParameter on port eRJ45_1.
     */
    private byte[] build_ethHTTPUpdateNetgaugeProto()
    {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUpdateNetgauge_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        msgBuilder.setUuid(getUUID());

        String strParamter = "http://www.speedtest.net/api/embed/veex/config";
        msgBuilder.setStrParameter(strParamter);
        return msgBuilder.build().toByteArray();

    }

    /**
     * Asynchronous; the send result is discarded.
     */
    public void send_ethHTTPUpdateNetgaugeProto(){
        executorService.execute(() -> {
            byte[] array = build_ethHTTPUpdateNetgaugeProto();
            myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
        });


    }

    /**
     * Header-only request with the port fixed to eRJ45_1.
     */
    private byte[] build_ethHTTPUpdateListProto()
    {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpUpdateList_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        msgBuilder.setUuid(getUUID());
        return msgBuilder.build().toByteArray();

    }

    /**
     * Unlike the other HTTP senders, this one builds and sends on the calling thread.
     */
    public void send_ethHTTPUpdateListProto(){
        byte[] array = build_ethHTTPUpdateListProto();
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }


    /**
     * Builds a port setup from the given port's current PortSetupSetting in UserSettings. RJ45
     * ports send mode BT with every field taken from the setting. Any other port sends mode FX,
     * where only auto-negotiation, the eSFP_1G speed and flow control come from the setting. An
     * out-of-range index throws IllegalStateException.
     */
    private byte[] buildPortSetupMsgData(NetboxMsgFormat.TestPortId testPortId) {
        // currentSetting is read at build time, so the message reflects the setting as it stands
        // when send_ethPortSetup is called.
        PortSetupSetting portCurrentSetting = UserSettings.getInstance().allPortSetupSettings.getPortSetupSettings(testPortId).currentSetting;
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethPortSetup_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(testPortId);
        msgBuilder.setUuid(getUUID());
        // Any port that is not one of the four RJ45 ports takes the else branch below.
        if (testPortId == NetboxMsgFormat.TestPortId.eRJ45_1
        || testPortId == NetboxMsgFormat.TestPortId.eRJ45_2
        || testPortId == NetboxMsgFormat.TestPortId.eRJ45_3
        || testPortId == NetboxMsgFormat.TestPortId.eRJ45_4) {
            NetboxMsgPort.proto_eth1GePortConfig.Builder eth1GePortConfigBuilder = NetboxMsgPort.proto_eth1GePortConfig.newBuilder();
            eth1GePortConfigBuilder.setMode(NetboxMsgPort.proto_eEth1GEPortMode.proto_eEth_PORTMODE_BT);
            if (portCurrentSetting.autoNegotiation) {
                eth1GePortConfigBuilder.setAutoNego(NetboxMsgPort.proto_AutoNego.proto_eEthAN_ENABLE);
            }
            else {
                eth1GePortConfigBuilder.setAutoNego(NetboxMsgPort.proto_AutoNego.proto_eEthAN_DISABLE);
            }

            NetboxMsgPort.proto_stEthSpeedAdver.Builder ethSpeedAdverBuilder = NetboxMsgPort.proto_stEthSpeedAdver.newBuilder();
            ethSpeedAdverBuilder.setAdverH10M(portCurrentSetting._10m_half).setAdverF10M(portCurrentSetting._10m_full).setAdverH100M(portCurrentSetting._100m_half).setAdverF100M(portCurrentSetting._100m_full).setAdverH1000M(portCurrentSetting._1000m_full).setAdverF1000M(portCurrentSetting._1000m_full);
            NetboxMsgPort.proto_stEthSpeedAdver ethSpeedAdver = ethSpeedAdverBuilder.build();
            eth1GePortConfigBuilder.setSpeedAdv(ethSpeedAdver);

            // flowControl index 0 to 3 maps to Tx, Rx, both and none.
            switch (portCurrentSetting.flowControl) {
                case 0: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthTx_FlowCtrl);
                    break;
                }
                case 1: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthRx_FlowCtrl);
                    break;
                }
                case 2: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthBoth_FlowCtrl);
                    break;
                }
                case 3: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthNone_FlowCtrl);
                    break;
                } default: {
                    // The exception leaves through send_ethPortSetup on the caller's thread, so
                    // nothing is sent for a bad index.
                    throw new IllegalStateException("Unexpected value: " + portCurrentSetting.flowControl);
                }
            }

            // mdix 0 is manual MDIX, 1 is manual MDI and 2 is auto MDIX; any other value throws.
            switch (portCurrentSetting.mdix) {
                case 0: {
                    eth1GePortConfigBuilder.setMDI(NetboxMsgPort.proto_eEthMDIMode.proto_eEth_MANUAL_MDIX);
                    break;
                }
                case 1: {
                    eth1GePortConfigBuilder.setMDI(NetboxMsgPort.proto_eEthMDIMode.proto_eEth_MANUAL_MDI);
                    break;
                }
                case 2: {
                    eth1GePortConfigBuilder.setMDI(NetboxMsgPort.proto_eEthMDIMode.proto_eEth_AUTO_MDIX);
                    break;
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + portCurrentSetting.mdix);
                }
            }

            // Here speed 0, 1 and 2 mean 10, 100 and 1000 Mbps. The eSFP_1G branch below uses a
            // different table, where 0 means 1000.
            switch (portCurrentSetting.speed) {
                case 0: {
                    eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_10M);
                    break;
                }
                case 1: {
                    eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_100M);
                    break;
                }
                case 2: {
                    eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_1000M);
                    break;
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + portCurrentSetting.speed);
                }
            }

            // duplex 0 is half and 1 is full; any other value throws.
            switch (portCurrentSetting.duplex) {
                case 0: {
                    eth1GePortConfigBuilder.setDuplex(NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Half);
                    break;
                }
                case 1: {
                    eth1GePortConfigBuilder.setDuplex(NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Full);
                    break;
                }
                default: {
                    throw new IllegalStateException("Unexpected value: " + portCurrentSetting.duplex);
                }
            }
            // Attached after every field is set, because protobuf copies the builder's current
            // contents when it is passed to a setter.
            msgBuilder.setPort1GEConfig(eth1GePortConfigBuilder);
        }

        else {
            // Mode FX, auto MDIX and full duplex are fixed here, so the setting's mdix and duplex
            // are ignored for these ports.
            NetboxMsgPort.proto_eth1GePortConfig.Builder eth1GePortConfigBuilder = NetboxMsgPort.proto_eth1GePortConfig.newBuilder();
            eth1GePortConfigBuilder.setMode(NetboxMsgPort.proto_eEth1GEPortMode.proto_peEth_PORTMODE_FX);
            if (portCurrentSetting.autoNegotiation) {
                eth1GePortConfigBuilder.setAutoNego(NetboxMsgPort.proto_AutoNego.proto_eEthAN_ENABLE);
            }
            else {
                eth1GePortConfigBuilder.setAutoNego(NetboxMsgPort.proto_AutoNego.proto_eEthAN_DISABLE);
            }

            eth1GePortConfigBuilder.setMDI(NetboxMsgPort.proto_eEthMDIMode.proto_eEth_AUTO_MDIX);

            // eSFP_1G speed: 0 or any unknown value gives 1000M, and 1 gives 100M. Unlike the RJ45
            // branch, this table never throws.
            if (testPortId == NetboxMsgFormat.TestPortId.eSFP_1G) {
                switch (portCurrentSetting.speed) {
                    case 0: {
                        eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_1000M);
                        break;
                    }
                    case 1: {
                        eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_100M);
                        break;
                    }
                    default: {
                        eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_1000M);
                        break;
                    }
                }
            }

            else if (testPortId == NetboxMsgFormat.TestPortId.eSFP_25) {
                // eSFP_25 always gets 2500M. A port that is neither RJ45 nor one of the two SFP
                // ports leaves speed unset.
                eth1GePortConfigBuilder.setSpeed(NetboxMsgPort.proto_eEthLineRate.proto_eETH_LINERATE_2500M);
            }

            eth1GePortConfigBuilder.setDuplex(NetboxMsgPort.proto_eEthDuplexMode.proto_eEth_DUPMODE_Full);

            // Same flow-control table and exception as the RJ45 branch.
            switch (portCurrentSetting.flowControl) {
                case 0: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthTx_FlowCtrl);
                    break;
                }
                case 1: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthRx_FlowCtrl);
                    break;
                }
                case 2: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthBoth_FlowCtrl);
                    break;
                }
                case 3: {
                    eth1GePortConfigBuilder.setFlowCtr(NetboxMsgPort.proto_Flow1GECtrl.proto_eEthNone_FlowCtrl);
                    break;
                } default: {
                    throw new IllegalStateException("Unexpected value: " + portCurrentSetting.flowControl);
                }
            }
            msgBuilder.setPort1GEConfig(eth1GePortConfigBuilder);
        }
        byte[] array = msgBuilder.build().toByteArray();
        return array;
    }

    /**
     * Uses the two-argument Client.send without a timeout value, unlike the other senders. It runs
     * on the calling thread and discards the result.
     */
    public void send_ethPortSetup(NetboxMsgFormat.TestPortId portId) {
        byte[] array = buildPortSetupMsgData(portId);
        myClient.send(DATA_TYPE, array);
    }

    /**
     * Synchronous; returns the Client's send result so the caller can react to a failed send.
     */
    public boolean send_ethPortIPSetup(NetboxMsgFormat.TestPortId portId) {
        byte[] array = buildPortIPSetupMsg(portId);
        return myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Picks one of three setups from the port's current PortIPSetting: mode 0 is IPv4, 1 is IPv6
     * and 2 is PPPoE. The matching sub-message is filled and attached, and the other two are left
     * empty.
     */
    private byte[] buildPortIPSetupMsg(NetboxMsgFormat.TestPortId testPortId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        PortIPSetting ipCurrentSetting = UserSettings.getInstance().allPortIPSettings.getPortIPSettings(testPortId).currentSetting;
        // IPv4 is the starting value, so a mode outside 0 to 2 is sent as an IPv4 setup.
        NetboxMsgFormat.MsgKeyId msgType = NetboxMsgFormat.MsgKeyId.eCmdCommon_ipv4setup_proto;
        if (ipCurrentSetting.mode == 0) {
            msgType = NetboxMsgFormat.MsgKeyId.eCmdCommon_ipv4setup_proto;
        }
        else if (ipCurrentSetting.mode == 1) {
            msgType = NetboxMsgFormat.MsgKeyId.eCmdCommon_ipv6setup_proto;
        }
        else if (ipCurrentSetting.mode == 2) {
            msgType = NetboxMsgFormat.MsgKeyId.eCmdCommon_pppoesetup_proto;
        }

        msgBuilder.setType(msgType);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(testPortId);
        msgBuilder.setUuid(getUUID());
        // Branches on the type just set rather than on mode, so the fallback for an unknown mode
        // also lands in this branch.
        if (msgBuilder.getType() == NetboxMsgFormat.MsgKeyId.eCmdCommon_ipv4setup_proto) {
            NetboxMsgIP.proto_stIPC_IPV4_setup.Builder ipSetupBuilder = NetboxMsgIP.proto_stIPC_IPV4_setup.newBuilder();
            // ipAddress 0 is DHCP with fixed flags: two DNS, a gateway, probes of IP, gateway and
            // DNS, and no VLAN tags. Only DHCP renewal and the gateway-and-DNS flag come from the
            // setting. An ipAddress other than 0 or 1 attaches an empty IPv4 setup.
            if (ipCurrentSetting.ipAddress == 0) {
                ipSetupBuilder.setIpsetupType(NetboxMsgIP.proto_eipv4_setup_type.proto_eIPV4_type_dhcp);
                ipSetupBuilder.setWithDns(2);
                ipSetupBuilder.setWithVlanTags(0);
                ipSetupBuilder.setIpFixType(0);
                ipSetupBuilder.setWithGw(1);
                ipSetupBuilder.setProbeIp(1);
                ipSetupBuilder.setProbeGw(1);
                ipSetupBuilder.setProbeDns(1);
                ipSetupBuilder.setWithDhcpUnicast(0);
                ipSetupBuilder.setWithDhcpRenew(ipCurrentSetting.dhcpRenewal?1:0);
                ipSetupBuilder.setWithGwDns(ipCurrentSetting.gatewayAndDNS?1:0);
            }
            else if (ipCurrentSetting.ipAddress == 1) {
                // Static IPv4 takes the address, mask, gateway and both DNS addresses from the
                // setting. The addresses are sent even when their on flags are false.
                ipSetupBuilder.setIpsetupType(NetboxMsgIP.proto_eipv4_setup_type.proto_eIPV4_type_static);
                ipSetupBuilder.setWithVlanTags(0);
                ipSetupBuilder.setWithDhcpUnicast(0);
                ipSetupBuilder.setIpAddr(ipCurrentSetting.localIP);
                ipSetupBuilder.setIpMask(ipCurrentSetting.subnet);
                ipSetupBuilder.setGwAddr(ipCurrentSetting.gateway);
                ipSetupBuilder.setWithGw(ipCurrentSetting.gatewayOn?1:0);
                ipSetupBuilder.setDns1Addr(ipCurrentSetting.dnsPrimary);
                ipSetupBuilder.setDns2Addr(ipCurrentSetting.dnsSecondary);
                // withDns counts the enabled DNS servers: 2 for both, 0 for neither, 1 when
                // exactly one is on. For example, primary on and secondary off gives 1.
                if (ipCurrentSetting.dnsPrimaryOn && ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(2);
                }
                else if (!ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(0);
                }
                else {
                    ipSetupBuilder.setWithDns(1);
                }
                // withGwDns is 0 only when the gateway and both DNS servers are all off; any one
                // of them being on gives 1.
                ipSetupBuilder.setWithGwDns((!ipCurrentSetting.gatewayOn && !ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn)?0:1);
            }
            msgBuilder.setIpV4Setup(ipSetupBuilder);
        }
        else if (msgBuilder.getType() == NetboxMsgFormat.MsgKeyId.eCmdCommon_ipv6setup_proto) {
            // IPv6 auto (ipAddress 0) and static (1) share the DNS and VLAN logic; static adds the
            // address, prefix length and gateway. Any other ipAddress attaches an empty IPv6
            // setup.
            NetboxMsgIP.proto_stIPC_IPV6_setup.Builder ipSetupBuilder = NetboxMsgIP.proto_stIPC_IPV6_setup.newBuilder();
            if (ipCurrentSetting.ipAddress == 0) {
                ipSetupBuilder.setIpsetupType(NetboxMsgIP.proto_eipv6_setup_type.proto_eIPV6_type_auto);
                ipSetupBuilder.setDns1Addr(ipCurrentSetting.dnsPrimary);
                ipSetupBuilder.setDns2Addr(ipCurrentSetting.dnsSecondary);
                if (ipCurrentSetting.dnsPrimaryOn && ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(2);
                }
                else if (!ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(0);
                }
                else {
                    ipSetupBuilder.setWithDns(1);
                }
                ipSetupBuilder.setWithGwDns((!ipCurrentSetting.gatewayOn && !ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn)?0:1);
                // vlan1 wins over vlan2. When both are set, only tag 1 is sent, with withVlanTags
                // 1. vlan2 alone sends tag 2 with withVlanTags 2.
                if (ipCurrentSetting.vlan1) {
                    ipSetupBuilder.setWithVlanTags(1);
                    NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                    // Tag protocol 0x8100 for the _8100 type and 0x88A8 for any other VLANType.
                    if (ipCurrentSetting.vlan1Type == VLANType._8100) {
                        st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                    } else {
                        st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                    }
                    // If either number fails to parse, both the VLAN ID and the priority become 0,
                    // even when the ID parsed. For example, ceVlanID 100 with priority x sends ID
                    // 0. Catching Exception also covers a null string.
                    try {
                        st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.ceVlanID));
                        st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan1Priority));
                    }
                    catch (Exception e) {
                        st8021Q_vlanInfoBuilder.setVlanId(0);
                        st8021Q_vlanInfoBuilder.setPriority(0);
                    }
                    ipSetupBuilder.setVlanTag1(st8021Q_vlanInfoBuilder.build());
                }
                else if (ipCurrentSetting.vlan2) {
                    ipSetupBuilder.setWithVlanTags(2);
                    NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                    if (ipCurrentSetting.vlan2Type == VLANType._8100) {
                        st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                    } else {
                        st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                    }
                    try {
                        st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.seVlanID));
                        st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan2Priority));
                    }
                    catch (Exception e) {
                        st8021Q_vlanInfoBuilder.setVlanId(0);
                        st8021Q_vlanInfoBuilder.setPriority(0);
                    }
                    ipSetupBuilder.setVlanTag2(st8021Q_vlanInfoBuilder.build());
                }
                else {
                    ipSetupBuilder.setWithVlanTags(0);
                }
            }
            else if (ipCurrentSetting.ipAddress == 1) {
                // Static IPv6 sends the address, prefix length and gateway, plus the same DNS
                // counting as the other setups.
                ipSetupBuilder.setIpsetupType(NetboxMsgIP.proto_eipv6_setup_type.proto_eIPV6_type_static);
                ipSetupBuilder.setIpAddr(ipCurrentSetting.localIP);
                ipSetupBuilder.setIpPreflen(ipCurrentSetting.prefixLength);
                ipSetupBuilder.setGwAddr(ipCurrentSetting.gateway);
                ipSetupBuilder.setWithGw(ipCurrentSetting.gatewayOn?1:0);
                ipSetupBuilder.setDns1Addr(ipCurrentSetting.dnsPrimary);
                ipSetupBuilder.setDns2Addr(ipCurrentSetting.dnsSecondary);
                if (ipCurrentSetting.dnsPrimaryOn && ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(2);
                }
                else if (!ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn) {
                    ipSetupBuilder.setWithDns(0);
                }
                else {
                    ipSetupBuilder.setWithDns(1);
                }
                ipSetupBuilder.setWithGwDns((!ipCurrentSetting.gatewayOn && !ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn)?0:1);
                // Same VLAN choice, protocol and parse fallback as the auto branch above.
                if (ipCurrentSetting.vlan1) {
                    ipSetupBuilder.setWithVlanTags(1);
                    NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                    if (ipCurrentSetting.vlan1Type == VLANType._8100) {
                        st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                    }
                    else {
                        st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                    }
                    try {
                        st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.ceVlanID));
                        st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan1Priority));
                    }
                    catch (Exception e) {
                        st8021Q_vlanInfoBuilder.setVlanId(0);
                        st8021Q_vlanInfoBuilder.setPriority(0);
                    }
                    ipSetupBuilder.setVlanTag1(st8021Q_vlanInfoBuilder.build());
                }
                else if (ipCurrentSetting.vlan2) {
                    ipSetupBuilder.setWithVlanTags(2);
                    NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                    if (ipCurrentSetting.vlan2Type == VLANType._8100) {
                        st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                    }
                    else {
                        st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                    }
                    try {
                        st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.seVlanID));
                        st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan2Priority));
                    }
                    catch (Exception e) {
                        st8021Q_vlanInfoBuilder.setVlanId(0);
                        st8021Q_vlanInfoBuilder.setPriority(0);
                    }
                    ipSetupBuilder.setVlanTag2(st8021Q_vlanInfoBuilder.build());
                }
                else {
                    ipSetupBuilder.setWithVlanTags(0);
                }
            }
            msgBuilder.setIpV6Setup(ipSetupBuilder);
        }
        else if (msgBuilder.getType() == NetboxMsgFormat.MsgKeyId.eCmdCommon_pppoesetup_proto) {
            // PPPoE setup with fixed flags: not encrypted, no manual MTU, discover try max 0, LCP
            // echo time 0 and LCP MTU 1492. User, password, auth type, DNS and VLAN come from the
            // setting.
            NetboxMsgIP.proto_stIPC_PPPoE_setup.Builder pppoeSetupBuilder = NetboxMsgIP.proto_stIPC_PPPoE_setup.newBuilder();
            pppoeSetupBuilder.setFlagEncrypted(0);
            pppoeSetupBuilder.setFlagManualMtu(0);
            // Manual DNS is on when either DNS server is on.
            pppoeSetupBuilder.setFlagManualDns((!ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn)?0:1);
            // Same VLAN choice and parse fallback as the IPv4 and IPv6 setups; tag 1 takes
            // precedence.
            if (ipCurrentSetting.vlan1) {
                pppoeSetupBuilder.setWithVlanTags(1);
                NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                if (ipCurrentSetting.vlan1Type == VLANType._8100) {
                    st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                } else {
                    st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                }
                try {
                    st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.ceVlanID));
                    st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan1Priority));
                }
                catch (Exception e) {
                    st8021Q_vlanInfoBuilder.setVlanId(0);
                    st8021Q_vlanInfoBuilder.setPriority(0);
                }
                pppoeSetupBuilder.setVlanTag1(st8021Q_vlanInfoBuilder.build());
            }
            else if (ipCurrentSetting.vlan2) {
                pppoeSetupBuilder.setWithVlanTags(2);
                NetboxMsgIP.proto_st8021Q_VlanInfo.Builder st8021Q_vlanInfoBuilder = NetboxMsgIP.proto_st8021Q_VlanInfo.newBuilder();
                if (ipCurrentSetting.vlan2Type == VLANType._8100) {
                    st8021Q_vlanInfoBuilder.setProtocol(0x8100);
                }
                else {
                    st8021Q_vlanInfoBuilder.setProtocol(0x88A8);
                }
                try {
                    st8021Q_vlanInfoBuilder.setVlanId(Integer.parseInt(ipCurrentSetting.seVlanID));
                    st8021Q_vlanInfoBuilder.setPriority(Integer.parseInt(ipCurrentSetting.vlan2Priority));
                }
                catch (Exception e) {
                    st8021Q_vlanInfoBuilder.setVlanId(0);
                    st8021Q_vlanInfoBuilder.setPriority(0);
                }
                pppoeSetupBuilder.setVlanTag2(st8021Q_vlanInfoBuilder.build());
            }
            else {
                pppoeSetupBuilder.setWithVlanTags(0);
            }
            pppoeSetupBuilder.setDiscoverTrymax(0);

            // An authorization value other than PAP, CHAP or PAP_CHAP leaves the auth type unset.
            if (ipCurrentSetting.authorization == PPPoeAuthorizationEnum.PAP) {
                pppoeSetupBuilder.setPppAuthType(NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_pap);
            }
            else if (ipCurrentSetting.authorization == PPPoeAuthorizationEnum.CHAP) {
                pppoeSetupBuilder.setPppAuthType(NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_chap);
            }
            else if (ipCurrentSetting.authorization == PPPoeAuthorizationEnum.PAP_CHAP) {
                pppoeSetupBuilder.setPppAuthType(NetboxMsgIP.proto_ePPPoE_pppauth_type.proto_ePPPoE_pppauth_chap_and_pap);
            }
            pppoeSetupBuilder.setPppAuthUser(ipCurrentSetting.userID);
            pppoeSetupBuilder.setPppAuthPass(ipCurrentSetting.password);
            pppoeSetupBuilder.setLcpEchoreqTime(0);
            pppoeSetupBuilder.setLcpMtu(1492);
            if (ipCurrentSetting.dnsPrimaryOn && ipCurrentSetting.dnsSecondaryOn) {
                pppoeSetupBuilder.setWithDns(2);
            }
            else if (!ipCurrentSetting.dnsPrimaryOn && !ipCurrentSetting.dnsSecondaryOn) {
                pppoeSetupBuilder.setWithDns(0);
            }
            else {
                pppoeSetupBuilder.setWithDns(1);
            }
            // Both DNS addresses are sent even when withDns is 0.
            pppoeSetupBuilder.setDns1Addr(ipCurrentSetting.dnsPrimary);
            pppoeSetupBuilder.setDns2Addr(ipCurrentSetting.dnsSecondary);
            msgBuilder.setPppoeSetup(pppoeSetupBuilder);
        }
        byte[] array = msgBuilder.build().toByteArray();
        return array;
    }

    /**
     * Builds and sends on the calling thread; the send result is dropped.
     */
    public void send_ethVperfTestStartProto(VperfTestSetting veTestSetting, NetboxMsgFormat.TestPortId portId, boolean isSerialDirection)
    {
        byte[] array = build_ethVperfTestStartProtoMsg(veTestSetting,portId,isSerialDirection);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Builds the vperf start from the caller's VperfTestSetting plus fixed values: mode 1, no
     * single TCP, an RTT duration of 10 with unit 0, and ten zero link stream numbers. The port
     * speed comes from PortKit.getPortSpeed, not from portId.
     */
    private byte[] build_ethVperfTestStartProtoMsg(VperfTestSetting vperfTestSetting, NetboxMsgFormat.TestPortId portId, boolean isSerialDirection) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethVPerfStart_proto);
        msgBuilder.setPortId(portId);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setUuid(getUUID());
        NetboxMsgVPerf.proto_stEthVPerfConfig.Builder vPerfSetupBuilder = NetboxMsgVPerf.proto_stEthVPerfConfig.newBuilder();
        vPerfSetupBuilder.setMode(1);
        vPerfSetupBuilder.setCompatibility(vperfTestSetting.compatibility);
        vPerfSetupBuilder.setModeBidi(vperfTestSetting.modeBidi);
        vPerfSetupBuilder.setSpeed(PortKit.getPortSpeed());
        vPerfSetupBuilder.setTcpSingle(0);
        vPerfSetupBuilder.setProtocol(vperfTestSetting.protocol);
        vPerfSetupBuilder.setRvsMode(vperfTestSetting.rsvMode);
        // The caller's isSerialDirection flag ends up in clientSerialTransmode as 1 or 0.
        vPerfSetupBuilder.setClientSerialTransmode(isSerialDirection?1:0);
        vPerfSetupBuilder.setRttDurationUnit(0);
        vPerfSetupBuilder.setRttDuration(10);
        vPerfSetupBuilder.setStreamNumSel(vperfTestSetting.streamNumSel);
        vPerfSetupBuilder.setStreamNum(vperfTestSetting.streamNum);
        vPerfSetupBuilder.addAllLinkStreamNum(Lists.newArrayList(0,0,0,0,0,0,0,0,0,0));
        vPerfSetupBuilder.setServerIp(vperfTestSetting.serverIP);
        // serverPort fills both serverPort and tcpPort.
        vPerfSetupBuilder.setServerPort(vperfTestSetting.serverPort);
        vPerfSetupBuilder.setTcpPort(vperfTestSetting.serverPort);
        vPerfSetupBuilder.setMtuMaxvalue(vperfTestSetting.mtuMaxValue);
        vPerfSetupBuilder.setMtuEnable(vperfTestSetting.mtuEnable?1:0);
        vPerfSetupBuilder.setMtuSize(vperfTestSetting.mtuSize);
        vPerfSetupBuilder.setRttEnable(vperfTestSetting.rttEnable?1:0);
        vPerfSetupBuilder.setRttValue(vperfTestSetting.rttValue);
        vPerfSetupBuilder.setRttValueUnit(vperfTestSetting.rttValueUnit);
        vPerfSetupBuilder.setThMonEnable(vperfTestSetting.thresholdMonitoring?1:0);
        vPerfSetupBuilder.setThrptThEnable(vperfTestSetting.thrptThEnable);
        NetboxMsgVPerf.proto_stEthVPerfThreshold.Builder thrptThresholdBuilder = NetboxMsgVPerf.proto_stEthVPerfThreshold.newBuilder();
        thrptThresholdBuilder.setAvailability(vperfTestSetting.thrptThreshold.availability).setThMax(vperfTestSetting.thrptThreshold.thMax).setThGreen(vperfTestSetting.thrptThreshold.thGreen).setThRed(vperfTestSetting.thrptThreshold.thRed);
        vPerfSetupBuilder.setThrptThreshold(thrptThresholdBuilder);
        NetboxMsgVPerf.proto_stEthVPerfThreshold.Builder rttThresholdBuilder = NetboxMsgVPerf.proto_stEthVPerfThreshold.newBuilder();
        vPerfSetupBuilder.setRttThEnable(vperfTestSetting.rttThEnable);
        rttThresholdBuilder.setAvailability(vperfTestSetting.rttThreshold.availability).setThMax(vperfTestSetting.rttThreshold.thMax).setThGreen(vperfTestSetting.rttThreshold.thGreen).setThRed(vperfTestSetting.rttThreshold.thRed);
        vPerfSetupBuilder.setRttThreshold(rttThresholdBuilder);
        vPerfSetupBuilder.setBiThEnable(vperfTestSetting.biThEnable);
        NetboxMsgVPerf.proto_stEthVPerfThreshold.Builder biThrptThresholdBuilder = NetboxMsgVPerf.proto_stEthVPerfThreshold.newBuilder();
        biThrptThresholdBuilder.setAvailability(vperfTestSetting.biThrptThreshold.availability).setThMax(vperfTestSetting.biThrptThreshold.thMax).setThGreen(vperfTestSetting.biThrptThreshold.thGreen).setThRed(vperfTestSetting.biThrptThreshold.thRed);
        vPerfSetupBuilder.setBiThrptThreshold(biThrptThresholdBuilder);
        vPerfSetupBuilder.setBiSeparated(vperfTestSetting.biSeparated);
        vPerfSetupBuilder.setBiBandwidthValue(vperfTestSetting.biBandwidthValue);
        vPerfSetupBuilder.setBiBandwidthValueUnit(vperfTestSetting.biBandwidthValueUnit);
        vPerfSetupBuilder.setBandwidthValueUnit(vperfTestSetting.bandwidthUnit);
        // In Mbps mode, the bandwidth is sent as its share of the port speed times 100000,
        // truncated; for example, 500 at speed 1000 gives 0.5 times 100000, which is 50000.
        // Otherwise the value is multiplied by 1000, so 12 gives 12000. A port speed of 0 makes
        // the double division infinite, and the int cast turns that into Integer.MAX_VALUE.
        if(vperfTestSetting.bandwidthIsMbps())
            vPerfSetupBuilder.setBandwidthValue((int)((vperfTestSetting.bandwidthValue*1.0 /PortKit.getPortSpeed())*100000.0));
        else
            vPerfSetupBuilder.setBandwidthValue((int)(vperfTestSetting.bandwidthValue*1000.0));
        // UDP tests send windowSizeSel 0 whatever the setting holds; the window frame below is
        // still sent.
        if (vperfTestSetting.isUDP()) {
            vPerfSetupBuilder.setWindowSizeSel(0);
        }
        else {
            vPerfSetupBuilder.setWindowSizeSel(vperfTestSetting.windowSizeSel);
        }
        NetboxMsgVPerf.proto_stEthVPerfWinFrame.Builder winFrameBuilder = NetboxMsgVPerf.proto_stEthVPerfWinFrame.newBuilder();
        // The windowFrame values are copied into repeated fields in their stored order, after
        // winNum.
        winFrameBuilder.setWinNum(vperfTestSetting.windowFrame.winNum).addAllIsValid(Lists.newArrayList(vperfTestSetting.windowFrame.isValid)).addAllWinsize(Lists.newArrayList(vperfTestSetting.windowFrame.winsize));
        vPerfSetupBuilder.setWinFrame(winFrameBuilder);
        vPerfSetupBuilder.setBufferLen(vperfTestSetting.bufferLen);
        vPerfSetupBuilder.setThrptMode(vperfTestSetting.thrptMode);
        vPerfSetupBuilder.setThrptDuration(vperfTestSetting.thrptDuration);
        vPerfSetupBuilder.setThrptFilesizeUnit(vperfTestSetting.thrptFilesizeUnit);
        vPerfSetupBuilder.setThrptFilesize(vperfTestSetting.thrptFilesize);
        vPerfSetupBuilder.setSave2Usb(vperfTestSetting.save2usb);
        vPerfSetupBuilder.setUsbfilename(vperfTestSetting.usbfilename);
        msgBuilder.setVPerfSetup(vPerfSetupBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Synchronous stop; the send result is dropped.
     */
    public void send_ethVperfStopProto(NetboxMsgFormat.TestPortId portId)
    {
        byte[] array = build_ethVperfStopProtoMsg(portId);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Header-only stop for the given port.
     */
    private byte[] build_ethVperfStopProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethVPerfStop_proto);
        msgBuilder.setPortId(portId);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setUuid(getUUID());
        return msgBuilder.build().toByteArray();
    }

    /**
     * Same disconnect-then-switch sequence as send_ethHttpChangeFPGA_proto, but the loop runs up
     * to eSFP_25's number, and the switch sends hexParamter 4 for any port.
     */
    public boolean send_ethHttpChangeFPGAVPerf64_proto(NetboxMsgFormat.TestPortId portId) {
        // Do all disconnection and wait
        for(int i = 0; i<= NetboxMsgFormat.TestPortId.eSFP_25.getNumber(); i ++){
            // Each synchronous disconnect is followed by a 100 ms sleep, so the wait grows with
            // the number of ports walked.
            CommunicationManager.getInstance().send_ethPortIPDisconnect(NetboxMsgFormat.TestPortId.forNumber(i));
            ThreadUtil.sleep(100);
        }
        byte[] array = build_ethHttpChangeFPGAVPerf64_protoMsg(portId);
        return myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Also stores 4 in FPGAType and resets the port IPs while building, before the send.
     */
    private byte[] build_ethHttpChangeFPGAVPerf64_protoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpChangeFPGA_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        msgBuilder.setHexParamter(4);

        UserSettings.getInstance().FPGAType = msgBuilder.getHexParamter();
        PortManager.getInstance().resetPortIPs();
        return msgBuilder.build().toByteArray();
    }

    /**
     * Carries the caller's string in strParameter with the port fixed to eRJ45_1. It sets no
     * FPGAType and resets nothing locally.
     */
    private byte[] build_eCmdCommonSyncTime_protoMsg(String strParameter) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpChangeFPGA_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(NetboxMsgFormat.TestPortId.eRJ45_1);
        msgBuilder.setUuid(getUUID());
        msgBuilder.setStrParameter(strParameter);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Synchronous; the send result is dropped.
     */
    public void send_eCmdCommonSyncTime_proto(String strParameter) {
        byte[] array = build_eCmdCommonSyncTime_protoMsg(strParameter);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Runs on the calling thread. A non-numeric VLAN or UDP port string in the settings throws
     * NumberFormatException from the builder, and then nothing is sent.
     */
    public void send_ethLoopUpProto(LoopbackSettings setting,NetboxMsgFormat.TestPortId portId)
    {
        byte[] array = build_ethLoopUpProtoMsg(setting,portId);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Builds a loop-up command with one stream: a single header carrying the VLAN, MAC, IP and UDP
     * values, plus receive filter flags that switch each match on or off.
     */
    private byte[] build_ethLoopUpProtoMsg(LoopbackSettings loopbackSettings, NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethLoopUp_proto);
        msgBuilder.setPortId(portId);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setUuid(getUUID());

        NetboxMsgLoopBack.proto_stEthLoopBackConfig.Builder loopbackSetupBuilder = NetboxMsgLoopBack.proto_stEthLoopBackConfig.newBuilder();
        loopbackSetupBuilder.setCmd(NetboxMsgLoopBack.proto_eEthLBCmd.proto_eETH_LB_LOOPUP);
        // The loopback config repeats the port as its enum number.
        loopbackSetupBuilder.setPortId(portId.getNumber());
        loopbackSetupBuilder.setStreamNum(1);
        loopbackSetupBuilder.setPayloadMode(NetboxMsgLoopBack.proto_eLoopBackPayLoadMode.proto_ID_MULTILOOPBACK_SINGLE);

        NetboxMsgLoopBack.proto_stEthHeaderArray.Builder headerArrayBuilder = NetboxMsgLoopBack.proto_stEthHeaderArray.newBuilder();
        NetboxMsgLoopBack.proto_stEthHeader.Builder headerBuilder = NetboxMsgLoopBack.proto_stEthHeader.newBuilder();
        headerBuilder.setWEthType(0);
        headerBuilder.setFrmType(NetboxMsgLoopBack.proto_eEthFrameType.proto_eETH_FT_802_3RAW);
        // Layer 0 maps to the layer-1 frame enum. Any other layer n maps to enum number n + 2; for
        // example, layer 1 maps to number 3.
        if (loopbackSettings.layer == 0 ) {
            headerBuilder.setLayer(NetboxMsgLoopBack.proto_eEthTestLayer.proto_eETH_TESTLAYER_1_FRAME);
        } else {
            headerBuilder.setLayer(NetboxMsgLoopBack.proto_eEthTestLayer.forNumber(loopbackSettings.layer + 2)); //MSG and Layer Count mismatches
        }
        //Vlan
        NetboxMsgLoopBack.proto_stEthVlanInfoArray.Builder vlanArrayBuilder = NetboxMsgLoopBack.proto_stEthVlanInfoArray.newBuilder();
        NetboxMsgLoopBack.proto_stEthVlanInfo.Builder vlanInfoBuilder = NetboxMsgLoopBack.proto_stEthVlanInfo.newBuilder();
        // parseInt is called without a catch, so unlike the IP setups an unparsable VLAN ID or
        // priority aborts the build. Both values are sent even when their filters are off.
        vlanInfoBuilder.setVid(Integer.parseInt(loopbackSettings.vlanID));
        vlanInfoBuilder.setPid(Integer.parseInt(loopbackSettings.vlanPriority));
        vlanArrayBuilder.setPerElement(vlanInfoBuilder);
        NetboxMsgLoopBack.proto_stEthVlan.Builder vlanBuilder = NetboxMsgLoopBack.proto_stEthVlan.newBuilder();
        vlanBuilder.addVlanInfos(vlanArrayBuilder);
        headerBuilder.setVlan(vlanBuilder);

        // Control
        NetboxMsgLoopBack.proto_stEthHeaderCtr.Builder ethCtrBuilder = NetboxMsgLoopBack.proto_stEthHeaderCtr.newBuilder();
        NetboxMsgLoopBack.proto_stEthRxFilterCtr.Builder rxFilterBuilder = NetboxMsgLoopBack.proto_stEthRxFilterCtr.newBuilder();
        NetboxMsgLoopBack.proto_stEthRxFilter.Builder ethFilterBuilder = NetboxMsgLoopBack.proto_stEthRxFilter.newBuilder();
        // Each filter flag is 1 when its enabled switch is on. The matched values themselves go in
        // the header either way.
        ethFilterBuilder.setVlanFilter(loopbackSettings.vlanIDEnabled?1:0);
        ethFilterBuilder.setVlanPriFilter(loopbackSettings.vlanPriorityEnabled?1:0);

        // Mac
        NetboxMsgLoopBack.proto_stEthMac.Builder macBuilder = NetboxMsgLoopBack.proto_stEthMac.newBuilder();
        // Source and destination MACs are copied as given, and each has its own filter flag.
        macBuilder.setSrc(loopbackSettings.macSource);
        ethFilterBuilder.setSrcMacFilter(loopbackSettings.macSourceEnabled?1:0);
        macBuilder.setDest(loopbackSettings.macDestination);
        ethFilterBuilder.setDestMacFilter(loopbackSettings.macDestinationEnabled?1:0);
        headerBuilder.setMac(macBuilder);

        // IP
        NetboxMsgLoopBack.proto_stEthIPHeader.Builder ipHeaderBuilder = NetboxMsgLoopBack.proto_stEthIPHeader.newBuilder();
        ipHeaderBuilder.setSrcIp(loopbackSettings.ipSource);
        ethFilterBuilder.setSrcIpFilter(loopbackSettings.ipSourceEnabled?1:0);
        ipHeaderBuilder.setDestIp(loopbackSettings.ipDestination);
        ethFilterBuilder.setDestIpFilter(loopbackSettings.ipDestinationEnabled?1:0);

        //ToS
        ethFilterBuilder.setTosFilter((loopbackSettings.precedenceEnabled && loopbackSettings.tosValuesEnabled)?1:0);
        // The precedence bits go above four ToS bits. The ToS choice n (0..4, the order of
        // LoopbackSettingsLayout.TOSOptions) is the bits 8 >> n: 1000, 0100, 0010, 0001, 0000.
        // Example: precedence 5 ("101") and ToS choice 0 ("1000") give "1011000", which is 88.
        String binaryPrecedence = Integer.toString(loopbackSettings.precedence, 2);
        String binaryTos = Integer.toString(8 >> loopbackSettings.tosValues, 2);
        // pad the ToS bits to 4 digits
        while (binaryTos.length() < 4)
            binaryTos = "0" + binaryTos;
        ipHeaderBuilder.setUcTos(Integer.valueOf(binaryPrecedence + binaryTos, 2));
        headerBuilder.setIp(ipHeaderBuilder);

        //UDP Port
        NetboxMsgLoopBack.proto_stEthL4Header.Builder l4HeaderBuilder = NetboxMsgLoopBack.proto_stEthL4Header.newBuilder();
        // UDP ports are parsed the same unguarded way as the VLAN values.
        l4HeaderBuilder.setSrcPort(Integer.parseInt(loopbackSettings.udpSourcePort));
        ethFilterBuilder.setSrcPortFilter(loopbackSettings.udpSourcePortEnabled?1:0);
        l4HeaderBuilder.setDestPort(Integer.parseInt(loopbackSettings.udpDestinationPort));
        ethFilterBuilder.setDestPortFilter(loopbackSettings.udpDestinationPortEnabled?1:0);
        headerBuilder.setL4(l4HeaderBuilder);
        // Set last: protobuf copies a builder when it is set, so the filter flags must all be in.
        rxFilterBuilder.setRxFilter(ethFilterBuilder);
        ethCtrBuilder.setRxFilterCtr(rxFilterBuilder);
        headerBuilder.setControl(ethCtrBuilder);


        // Exactly one header is wrapped in one array element, matching streamNum 1.
        headerArrayBuilder.setPerElement(headerBuilder);
        loopbackSetupBuilder.addStreams(headerArrayBuilder);
        msgBuilder.setLoopbacksetup(loopbackSetupBuilder);
        return msgBuilder.build().toByteArray();
    }

    /**
     * Synchronous loop down; the send result is dropped.
     */
    public void send_ethLoopDownProto(NetboxMsgFormat.TestPortId portId)
    {
        byte[] array = build_ethLoopDownProtoMsg(portId);
        myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Header-only loop down for the given port.
     */
    private byte[] build_ethLoopDownProtoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethLoopDown_proto);
        msgBuilder.setPortId(portId);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setUuid(getUUID());
        return msgBuilder.build().toByteArray();
    }

    /**
     * Same disconnect-then-switch sequence, sending hexParamter 5.
     */
    public boolean send_ethHttpChangeFPGALoopback_proto(NetboxMsgFormat.TestPortId portId) {
        // Do all disconnection and wait
        for(int i = 0; i<= NetboxMsgFormat.TestPortId.eSFP_25.getNumber(); i ++){
            CommunicationManager.getInstance().send_ethPortIPDisconnect(NetboxMsgFormat.TestPortId.forNumber(i));
            ThreadUtil.sleep(100);
        }
        byte[] array = build_ethHttpChangeFPGALoopback_protoMsg(portId);
        return myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Stores 5 in FPGAType and resets the port IPs while building, before the send.
     */
    private byte[] build_ethHttpChangeFPGALoopback_protoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpChangeFPGA_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        msgBuilder.setHexParamter(5);
        UserSettings.getInstance().FPGAType = msgBuilder.getHexParamter();
        PortManager.getInstance().resetPortIPs();
        return msgBuilder.build().toByteArray();
    }

    /**
     * Same disconnect-then-switch sequence, sending hexParamter 6.
     */
    public boolean send_ethHttpChangeFPGALoopbackSFP1G_proto(NetboxMsgFormat.TestPortId portId) {
        // Do all disconnection and wait
        for(int i = 0; i<= NetboxMsgFormat.TestPortId.eSFP_25.getNumber(); i ++){
            CommunicationManager.getInstance().send_ethPortIPDisconnect(NetboxMsgFormat.TestPortId.forNumber(i));
            ThreadUtil.sleep(100);
        }
        byte[] array = build_ethHttpChangeFPGALoopbackSFP1G_protoMsg(portId);
        return myClient.send(DATA_TYPE, array,DataConst.MINI_TIME_OUT);
    }

    /**
     * Stores 6 in FPGAType and resets the port IPs while building, before the send.
     */
    private byte[] build_ethHttpChangeFPGALoopbackSFP1G_protoMsg(NetboxMsgFormat.TestPortId portId) {
        NetboxMsgFormat.NetBoxMsgBuf.Builder msgBuilder = NetboxMsgFormat.NetBoxMsgBuf.newBuilder();
        msgBuilder.setType(NetboxMsgFormat.MsgKeyId.ethHttpChangeFPGA_proto);
        msgBuilder.setStrCaption(strCaption);
        msgBuilder.setPortId(portId);
        msgBuilder.setUuid(getUUID());
        msgBuilder.setHexParamter(6);
        UserSettings.getInstance().FPGAType = msgBuilder.getHexParamter();
        PortManager.getInstance().resetPortIPs();
        return msgBuilder.build().toByteArray();
    }

}
