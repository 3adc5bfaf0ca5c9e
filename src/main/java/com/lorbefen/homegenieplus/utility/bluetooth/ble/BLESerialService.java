/*
 * Connects a BLESerialSocket to the queued listener handling of QueuedSerialService. The socket
 * reports GATT events to this service as its listener. Each handler turns its event into a post()
 * with an EventType, and deliver() later maps it back onto the same callback of the listener the
 * base class holds. Activities reach the service through SerialBinder, call connect() with a
 * socket and then write(). hasSocket() and closeSocket() let the base class check and release the
 * socket.
 */
package com.lorbefen.homegenieplus.utility.bluetooth.ble;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorbefen.homegenieplus.utility.bluetooth.QueuedSerialService;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps a Bluetooth LE serial link open while activities come and go (see
 * QueuedSerialService); reads queued while detached arrive as one onBLESerialRead(ArrayDeque).
 */
public class BLESerialService extends QueuedSerialService<BLESerialListener> implements BLESerialListener
{
    public class SerialBinder extends Binder
    {
        public BLESerialService getService()
        {
            return BLESerialService.this;
        }
    }

    /**
     * One binder serves the whole life of the service; every onBind() hands out this same binder,
     * and its getService() returns this instance.
     */
    private final IBinder binder = new SerialBinder();
    private BLESerialSocket socket;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public void connect(BLESerialSocket socket) throws IOException
    {
        // The socket is stored first so that closeSocket() can release it once connecting has
        // begun; the socket then reports to this service, not to any activity.
        this.socket = socket;
        socket.connect(this);
    }

    public void write(byte[] data) throws IOException
    {
        checkConnected();
        socket.write(data);
    }

    @Override
    protected boolean hasSocket()
    {
        return socket != null;
    }

    @Override
    protected void closeSocket()
    {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    // Socket events, called on the GATT callback thread

    @Override
    public void onBLESerialConnect()
    {
        post(EventType.Connect, null, null);
    }

    @Override
    public void onBLESerialConnectError(Exception e)
    {
        post(EventType.ConnectError, null, e);
    }

    @Override
    public void onBLESerialRead(byte[] data)
    {
        post(EventType.Read, data, null);
    }

    @Override
    public void onBLESerialRead(ArrayDeque<byte[]> datas)
    {
        // A batch from the socket is split into one post per chunk, so Read events reach deliver()
        // one array at a time.
        for (byte[] data : datas)
            onBLESerialRead(data);
    }

    @Override
    public void onBLESerialIoError(Exception e)
    {
        post(EventType.IoError, null, e);
    }

    @Override
    protected void deliver(BLESerialListener listener, EventType type, byte[] data, Exception error)
    {
        switch (type) {
            case Connect:
                listener.onBLESerialConnect();
                break;
            case ConnectError:
                listener.onBLESerialConnectError(error);
                break;
            case Read:
                listener.onBLESerialRead(data);
                break;
            case IoError:
                listener.onBLESerialIoError(error);
                break;
        }
    }

    @Override
    protected void deliverReads(BLESerialListener listener, ArrayDeque<byte[]> reads)
    {
        listener.onBLESerialRead(reads);
    }
}
