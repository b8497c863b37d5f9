/*
 * Holds the string names used as Intent actions for the app's local broadcasts. A receiver matches
 * on the string value, not the field name. The groups cover socket connection state, profile, file
 * and folder transfer, battery, setup and ping replies, and the eth-prefixed replies.
 * BluetoothSetupFragment, for example, registers for SocketConnectFailed and SocketDisconnected
 * and shows a red disconnected status on either.
 */
package com.rennebex.netbox;

public class DataNotifications {

    /**
     * Connected, failed and disconnected are separate actions, and a receiver must add each one it
     * wants to its own filter. Here each value equals its field name, so a literal with the same
     * text in a sender or filter matches the constant.
     */
    public static final String SocketConnected = "SocketConnected";
    public static final String SocketConnectFailed = "SocketConnectFailed";
    public static final String SocketDisconnected = "SocketDisconnected";

    public static final String eProfileInfo = "eProfileInfo";
    public static final String eProfileInfoEnd = "eProfileInfoEnd";
    public static final String eProfileFileBlk = "eProfileFileBlk";
    public static final String eProfileFileEnd = "eProfileFileEnd";

    /**
     * Reply actions; each is an independent string, and nothing about ordering follows from its
     * place in this list.
     */
    public static final String eRetCommonBatteryInfoProto = "eRetCommonBatteryInfoProto";
    public static final String eTestsetSWinfo = "eTestsetSWinfo";
    public static final String eTestsetSWBLK = "eTestsetSWBLK";
    public static final String eTestsetSWEND = "eTestsetSWEND";
    public static final String eRegistResult = "eRegistResult";
    public static final String eUnRegistResult = "eUnRegistResult";
    public static final String eFileBlock = "eFileBlock";
    public static final String eFileFinish = "eFileFinish";
    public static final String eFolderInfo = "eFolderInfo";
    public static final String eRetCommonIpv4SetupProto = "eRetCommonIpv4SetupProto";
    public static final String eRetCommonIppingProto = "eRetCommonIppingProto";
    public static final String ethRetVperfStartProto = "ethRetVperfStartProto";
    public static final String ethRetVperfStopProto = "ethRetVperfStopProto";
    public static final String ethRetVperfResultProto = "ethRetVperfResultProto";
    public static final String eCheckAll = "eCheckAll";

    public static final String eGetProfileInfo = "eGetProfileInfo";
    /**
     * These two fields have values that differ from their names. ethRetAsymLoopUpProto carries
     * "ethRetRemoteLoopBackStartProto" and ethRetAsymLoopDownProto carries
     * "ethRetRemoteLoopBackStopProto". Any sender or filter that uses a literal must use these
     * texts, not the field names.
     */
    public static final String ethRetAsymLoopUpProto = "ethRetRemoteLoopBackStartProto";
    public static final String ethRetAsymLoopDownProto = "ethRetRemoteLoopBackStopProto";
    public static final String ethRetVperfStartClientProto = "ethRetVperfStartClientProto";
    public static final String ethRetVperfStopClientProto = "ethRetVperfStopClientProto";
    public static final String ethRetVperfResultServerProto = "ethRetVperfResultServerProto";
    public static final String ethRetVperfResultMtuProto = "ethRetVperfResultMtuProto";
    public static final String ethRetVperfTcpstartProto = "ethRetVperfTcpstartProto";
    public static final String ethRetVperfTcpstopProto = "ethRetVperfTcpstopProto";
    public static final String ethRetVperfTcpsingleStartProto = "ethRetVperfTcpsingleStartProto";
    public static final String ethRetVperfTcpsingleStopProto = "ethRetVperfTcpsingleStopProto";
    public static final String ethRetLbresultProto = "ethRetLbresultProto";
    public static final String ethRetHTTPChangeFpgaProto = "ethRetHTTPChangeFpgaProto";
    public static final String ethRetHTTPUpdateListProto = "ethRetHTTPUpdateListProto";
    public static final String ethRetHTTPUpdateNetgaugeProto = "ethRetHTTPUpdateNetgaugeProto";
    public static final String ethRetHTTPDownloadStatusProto = "ethRetHTTPDownloadStatusProto";
    public static final String ethRetHTTPUploadStatusProto = "ethRetHTTPUploadStatusProto";
    public static final String ethRetFpgaPingProto = "ethRetFpgaPingProto";
    public static final String ethRetPortStatus = "ethRetPortStatus";
    public static final String ethRetNetgaugeAutoTestStatusProto = "ethRetNetgaugeAutoTestStatusProto";
    public static final String ethRetJdsuloopUpProto = "ethRetJdsuloopUpProto";
    public static final String ethRetJdsuloopDownProto = "ethRetJdsuloopDownProto";
    public static final String eRetCommonIpv6SetupProto = "eRetCommonIpv6SetupProto";
    public static final String eRetCommonPppoesetupProto = "eRetCommonPppoesetupProto";
    /**
     * Valid and invalid are two separate actions, spelled as they stand, so a receiver needs both
     * in its filter to see either outcome.
     */
    public static final String eOptionPsswordValid = "eOptionPsswordValid";
    public static final String eOptionPsswordInvalid = "eOptionPsswordInvalid";
}
