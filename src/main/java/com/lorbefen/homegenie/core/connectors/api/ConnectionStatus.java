/*
 * Integer codes for a connector's connection state, zero meaning offline; they are plain ints, so
 * any value type-checks.
 */
package com.lorbefen.homegenie.core.connectors.api;

public class ConnectionStatus
{
    public static final int Offline             = 0;
    public static final int Connected           = 1;
    public static final int ConnectionError     = 2;
    public static final int AuthorizationError  = 3;
    public static final int WaitingAck          = 4;
    public static final int Activity            = 5;
    public static final int DataError           = 6;
}
