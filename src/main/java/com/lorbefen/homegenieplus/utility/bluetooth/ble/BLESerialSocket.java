/*
 * Runs an Android GATT client as a byte stream. connect() opens the link, and the callbacks then
 * run service discovery, pick the two characteristics and write the notification descriptor. Only
 * a successful descriptor write sets connected and reports onBLESerialConnect. write() cuts data
 * into packets on writeQueue, and writeNext() keeps at most one GATT write in flight, with
 * onCharacteristicWrite() releasing the next one. The caller's thread and the GATT callback thread
 * share writeQueue and writePending, so both are touched only under the writeQueue lock; listener
 * and connected are volatile for the same reason.
 */
package com.lorbefen.homegenieplus.utility.bluetooth.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link over GATT, UART style: the first service that has both a writable characteristic
 * (data to the device) and a notifying one (data from the device) carries the stream. Writes are
 * cut into packets of at most 20 bytes (the payload of the default ATT MTU) and sent one at a
 * time. Events go to the listener on the GATT callback thread.
 */
@SuppressLint("MissingPermission")
public class BLESerialSocket extends BluetoothGattCallback
{
    private static final int PACKET_SIZE = 20;
    // Client Characteristic Configuration descriptor, which switches notifications on.
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Each use copies this into a local first, because disconnect() may set it to null on another
     * thread between the null check and the call.
     */
    private volatile BLESerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();
    /**
     * True while one packet has been handed to GATT and its onCharacteristicWrite() has not yet
     * arrived.
     */
    private boolean writePending = false;
    private volatile boolean connected = false;

    public BLESerialSocket(Context context, BluetoothDevice device)
    {
        this.context = context;
        this.device = device;
    }

    void connect(BLESerialListener listener) throws IOException
    {
        this.listener = listener;
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null)
            throw new IOException("GATT connection failed");
    }

    /**
     * Closes the link; no further events are reported.
     */
    void disconnect()
    {
        listener = null;
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    void write(byte[] data) throws IOException
    {
        if (!connected)
            throw new IOException("not connected");
        synchronized (writeQueue) {
            // Example: 45 bytes become the ranges [0,20), [20,40) and [40,45), which are packets
            // of 20, 20 and 5 bytes; an empty array adds nothing.
            for (int i = 0; i < data.length; i += PACKET_SIZE)
                writeQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        writeNext();
    }

    private void writeNext()
    {
        byte[] packet;
        synchronized (writeQueue) {
            // Returns while a write is in flight, so packets never overlap;
            // onCharacteristicWrite() calls back here after each completion.
            if (writePending || writeQueue.isEmpty())
                return;
            packet = writeQueue.poll();
            writePending = true;
        }
        writeCharacteristic.setValue(packet);
        // A write the stack refuses is reported as an I/O error, which also empties the queue and
        // clears writePending.
        if (!gatt.writeCharacteristic(writeCharacteristic))
            ioError(new IOException("write failed"));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices())
                connectError(new IOException("service discovery failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // connected is set only after notifications are enabled, so a drop before that counts
            // as a failed connect and a drop after it as a lost link.
            if (connected)
                ioError(new IOException("connection lost"));
            else
                connectError(new IOException("connection failed (status " + status + ")"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic writable = null;
            BluetoothGattCharacteristic notifying = null;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // Within one service, the first characteristic with either write property and the
                // first with notify are kept. A service needs both, so a service with only a
                // notifying characteristic is skipped and the search moves on.
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && writable == null)
                    writable = characteristic;
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && notifying == null)
                    notifying = characteristic;
            }
            if (writable != null && notifying != null) {
                writeCharacteristic = writable;
                readCharacteristic = notifying;
                break;
            }
        }
        if (writeCharacteristic == null) {
            connectError(new IOException("no serial service found"));
            return;
        }
        BluetoothGattDescriptor cccd = readCharacteristic.getDescriptor(CCCD_UUID);
        // Notifications take two steps: enabling them locally here, then writing the descriptor on
        // the device below. The link counts as open only when onDescriptorWrite() reports success.
        if (!gatt.setCharacteristicNotification(readCharacteristic, true) || cccd == null) {
            connectError(new IOException("notifications not available"));
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(cccd))
            connectError(new IOException("enabling notifications failed"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        // This class writes no descriptor other than the one in onServicesDiscovered(), so any
        // completion here belongs to the notification setup.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectError(new IOException("enabling notifications failed (status " + status + ")"));
            return;
        }
        connected = true;
        BLESerialListener l = listener;
        if (l != null) l.onBLESerialConnect();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        BLESerialListener l = listener;
        if (characteristic == readCharacteristic && l != null)
            l.onBLESerialRead(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            ioError(new IOException("write failed (status " + status + ")"));
            return;
        }
        // Clearing the flag before writeNext() lets it send the next queued packet, which keeps
        // the chain going until the queue is empty.
        synchronized (writeQueue) {
            writePending = false;
        }
        writeNext();
    }

    private void connectError(Exception e)
    {
        BLESerialListener l = listener;
        if (l != null) l.onBLESerialConnectError(e);
    }

    private void ioError(Exception e)
    {
        // The link is marked dead first, so write() throws from here on; then any queued packets
        // are dropped.
        connected = false;
        synchronized (writeQueue) {
            writeQueue.clear();
            writePending = false;
        }
        BLESerialListener l = listener;
        if (l != null) l.onBLESerialIoError(e);
    }
}
