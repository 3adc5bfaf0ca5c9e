/*
 * Opens an RFCOMM socket to the given device on its own thread, then stays on that thread in a
 * blocking read loop. Every outcome reaches the listener from that thread: onSerialConnect or
 * onSerialConnectError once, then one onSerialRead per chunk, and finally onSerialIoError when the
 * stream fails or ends. disconnect clears the listener first, so closing the socket on request
 * does not surface as an error.
 */
package com.lorbefen.homegenieplus.utility.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP over RFCOMM) link to a device. connect() opens the socket on its
 * own thread, which then keeps reading; all events go to the listener from that thread.
 */
public class SerialSocket implements Runnable
{
    // Well-known Serial Port Profile service class UUID.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Volatile because disconnect clears it from another thread while the socket thread reads it.
     */
    private volatile SerialListener listener;
    private BluetoothSocket socket;
    /**
     * Set on the socket thread and read by write on the caller's thread, hence volatile; true only
     * from a successful connect until the read loop ends or disconnect is called.
     */
    private volatile boolean connected = false;

    public SerialSocket(Context context, BluetoothDevice device)
    {
        this.context = context;
        this.device = device;
    }

    void connect(SerialListener listener)
    {
        this.listener = listener;
        // Returns at once; the result of the connection arrives through the listener.
        new Thread(this, "Bluetooth Serial Socket").start();
    }

    /**
     * Closes the socket; no further events are reported.
     */
    void disconnect()
    {
        listener = null;
        connected = false;
        close();
    }

    void write(byte[] data) throws IOException
    {
        if (!connected)
            throw new IOException("not connected");
        // Runs on the caller's thread, alongside the read loop on the socket thread.
        socket.getOutputStream().write(data);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run()
    {
        try {
            // A running discovery slows the connection down, so it is stopped first.
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            connected = true;
            // The listener is copied to a local before the null check, so a disconnect between the
            // check and the call cannot cause a NullPointerException.
            SerialListener l = listener;
            if (l != null) l.onSerialConnect();
        } catch (Exception e) {
            SerialListener l = listener;
            if (l != null) l.onSerialConnectError(e);
            close();
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            InputStream in = socket.getInputStream();
            while (true) {
                int len = in.read(buffer);
                // End of stream is turned into an exception, so it reaches the listener through
                // the same onSerialIoError path as a read failure.
                if (len < 0)
                    throw new IOException("connection closed");
                SerialListener l = listener;
                // The buffer is reused, so each read is copied into its own array; without the
                // copy, reads queued in the service would be overwritten.
                if (l != null) l.onSerialRead(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            connected = false;
            SerialListener l = listener;
            if (l != null) l.onSerialIoError(e);
            close();
        }
    }

    private void close()
    {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
