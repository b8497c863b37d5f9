/*
 * Lists the rows a settings screen can report through OnRowSelectListener. Each layout's click
 * handlers pass one of these values so the listener knows which choice the user tapped.
 */
package com.rennebex.netbox.widget;

public enum SelectionType {
    None,

    selectProfile,

    serverSelectionMode,

    veEXManagedTestMode,
    veEXManagedProvider,
    veEXManagedVeTestServer,

    netgaugeTestMode,
    netgaugeTestAutoModeIfServerFails,
    netgaugeServerID,

    SelectMode,
    SelectCompatibility,
    SelectTransferDirection,
    SelectProtocol,
    SelectBottleneckBandwidthUnit,
    SelectTCPWindowSize,
    SelectWindowSize,
    SelectThroughputTestMode,
    ParallelStreamMode,
    FileSizeUnit,
    RoundTripTimeUnit,
    SelectLayer,
    SelectPrecedence,
    SelectTOS
}
