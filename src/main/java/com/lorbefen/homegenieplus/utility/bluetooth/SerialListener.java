/*
 * Callbacks a SerialSocket makes on its own thread; SerialService, itself a SerialListener, relays
 * them to the attached listener on the main thread.
 */
package com.lorbefen.homegenieplus.utility.bluetooth;

import java.util.ArrayDeque;

/**
 * Events of a serial link. onSerialRead(ArrayDeque) hands over several reads at once, as when the
 * reads were queued while no listener was attached.
 */
public interface SerialListener
{
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialRead(ArrayDeque<byte[]> datas);
    void onSerialIoError(Exception e);
}
