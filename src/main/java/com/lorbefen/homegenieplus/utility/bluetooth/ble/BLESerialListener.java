/*
 * The LE counterpart of SerialListener, with the same five events under BLE names: connect,
 * connect error, a single read, a batch of reads, and an I/O error.
 */
package com.lorbefen.homegenieplus.utility.bluetooth.ble;

import java.util.ArrayDeque;

/**
 * Events of a Bluetooth LE serial link. onBLESerialRead(ArrayDeque) hands over several reads at
 * once, as when the reads were queued while no listener was attached.
 */
public interface BLESerialListener
{
    void onBLESerialConnect();
    void onBLESerialConnectError(Exception e);
    void onBLESerialRead(byte[] data);
    void onBLESerialRead(ArrayDeque<byte[]> datas);
    void onBLESerialIoError(Exception e);
}
