/*
 * Wraps the enum of optional connector features; the outer class itself holds no state or
 * behavior.
 */
package com.lorbefen.homegenie.core.connectors.api;

/**
 * Optional features a connector may offer, queried with ServiceConnector.hasCapability.
 */
public class ConnectorCapability
{
    public enum Capability
    {
        STATISTICS,
        EVENT_STREAM
    }
}
