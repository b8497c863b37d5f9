/*
 * Gathers the action strings used to name intents, so senders and receivers refer to one shared
 * constant instead of repeating text. Matching happens on the string value, so a receiver only
 * hears an action whose exact text was added to its filter, as RServerUploadFragment does with
 * UploadResults. Renaming a constant touches only Java references, while changing a value cuts off
 * any code that still sends or listens for the old text.
 */
package com.rennebex.netbox;

/**
 * Values need to stay distinct, since a filter that accepts one action would also accept any other
 * constant sharing the same text.
 */
public class UINotifications {
    /**
     * Name and value differ here: the action sent is "UpdateVTestMenuState", so a text search for
     * the constant's name won't find places that use the raw string.
     */
    public static final String UpdateMenuState = "UpdateVTestMenuState";
    public static final String StartTesting = "StartTesting";
    public static final String GoingTestDetail = "GoingTestDetail";
    public static final String ClosingVTestDetail = "ClosingVTestDetail";
    public static final String VTestBackToMainScreen = "VTestBackToMainScreen";
    public static final String VTestStreamIndexChanged = "VTestStreamIndexChanged";
    public static final String EthernetDeviceScanFinished = "EthernetDeviceScanFinished";
    public static final String WiFiDeviceScanFinished = "WiFiDeviceScanFinished";
    public static final String ShowFastOoklaPingValue = "ShowFastOoklaPingValue";
    public static final String OoklaPingServerChanged = "OoklaPingServerChanged";
    /**
     * Like UpdateMenuState, the name and value differ: intents carry "PortSingleDualTypeChanged"
     * without the Eth prefix.
     */
    public static final String EthPortSingleDualTypeChanged = "PortSingleDualTypeChanged";

    public static final String ShowPortIPView = "ShowPortIPView";
    public static final String QRCodeScanFinished = "QRCodeScanFinished";
    public static final String PortTypeSelectionChanged = "PortTypeSelectionChanged";
    public static final String PortSetupParamsIndexChanged = "PortSetupParamsIndexChanged";
    public static final String PortSetupParamsValueChanged = "PortSetupParamsValueChanged";
    public static final String BluetoothDeviceDiscoveredNotification = "BluetoothDeviceDiscoveredNotification";
    public static final String BluetoothDeviceConnectSuccessNotification = "BluetoothDeviceConnectSuccessNotification";
    public static final String WiFiDeviceConnectSuccessNotification = "WiFiDeviceConnectSuccessNotification";
    public static final String BluetoothPairingPINRequestNotification = "BluetoothPairingPINRequestNotification";
    public static final String BluetoothPairingPINResultSuccessNotification = "BluetoothPairingPINResultSuccessNotification";
    /**
     * For the k-prefixed entries the value is the constant's name itself, the convention every
     * entry here follows apart from UpdateMenuState and EthPortSingleDualTypeChanged.
     */
    public static final String kBLEScanningDevice = "kBLEScanningDevice";
    public static final String kBLEConnectingDevice = "kBLEConnectingDevice";
    public static final String kBLEWritingCharacteristic = "kBLEWritingCharacteristic";
    public static final String kBLEDidWritingCharacteristic = "kBLEDidWritingCharacteristic";
    public static final String kBLEScanningCharacteristic = "kBLEScanningCharacteristic";
    public static final String kBLEScanningService = "kBLEScanningService";
    public static final String PortConnectBtnClicked = "PortConnectBtnClicked";
    public static final String PortReadyStatusChanged = "PortReadyStatusChanged";
    public static final String PortIPStatusChanged = "PortIPStatusChanged";

    public static final String VperfTestStarted = "VperfTestStarted";
    public static final String VperfTestPageIndexChanged = "VperfTestPageIndexChanged";
    public static final String VperfPerSessionIndexChanged = "VperfPerSessionIndexChanged";
    public static final String VperfPerStreamIndexChanged = "VperfPerStreamIndexChanged";
    public static final String VperfPerStreamResultChanged = "VperfPerStreamResultChanged";
    public static final String ShowPerStreamPage = "ShowPerStreamPage";
    public static final String VperfResultWinsizeStateChanged = "VperfResultWinsizeStateChanged";
    public static final String VperfRTTThreshold = "VperfRTTThreshold";
    public static final String VperfThrptThreshold = "VperfThrptThreshold";

    /**
     * RServerUploadFragment starts its batch upload on this action, and only when at least one row
     * is checked.
     */
    public static final String UploadResults = "UploadResults";
    public static final String DownloadSW = "DownloadSW";
    public static final String DownloadRServerProfile = "DownloadRServerProfile";
    public static final String CheckRServerProfile = "CheckRServerProfile";
    public static final String SaveResult = "SaveResult";
    public static final String RegisterRServer = "RegisterRServer";
    public static final String UnregisterRServer = "UnregisterRServer";


    public static final String CheckRServer = "CheckRServer";
    public static final String ClosingPortSettings = "ClosingPortSettings";
    public static final String TestParametersChanged = "TestParametersChanged";
    public static final String PortSettingsIndexChanged = "PortSettingsIndexChanged";
    public static final String SameForAllPortsStateChanged = "SameForAllPortsStateChanged";
    public static final String PortStatusChanged = "PortStatusChanged";

    public static final String LaserStateChanged = "LaserStateChanged";
    public static final String LoopbackTestStarted = "LoopbackTestStarted";
    public static final String LoopbackSaveResult = "LoopbackSaveResult";
    public static final String RefreshRemoteLoopBackStart = "RefreshRemoteLoopBackStart";

}
