/*
 * Four outcomes of a software-info check, named for upgrade allowed, version not found, already
 * newest and too many connections.
 */
package com.rennebex.netbox.Model;

public enum TestsetSwinfoStatus {
    FineToUpgrade,
    VersionCantFind,
    VersionIsNewest,
    TooMuchConnection
}
