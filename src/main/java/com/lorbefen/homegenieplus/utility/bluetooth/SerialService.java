/*
 * Connects SerialSocket to QueuedSerialService. The service registers itself as the socket's
 * listener, so each socket callback becomes a posted event, and deliver maps those events back
 * onto the attached SerialListener. Clients get the instance through SerialBinder.getService after
 * binding.
 */
package com.lorbefen.homegenieplus.utility.bluetooth;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps a classic Bluetooth serial link open while activities come and go (see
 * QueuedSerialService); reads queued while detached arrive as one onSerialRead(ArrayDeque).
 */
public class SerialService extends QueuedSerialService<SerialListener> implements SerialListener
{
    public class SerialBinder extends Binder
    {
        public SerialService getService()
        {
            return SerialService.this;
        }
    }

    /**
     * One binder for all clients, and each of them reaches the same service instance.
     */
    private final IBinder binder = new SerialBinder();
    private SerialSocket socket;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public void connect(SerialSocket socket)
    {
        // Stored before socket.connect starts the thread, so hasSocket is already true when the
        // Connect event is processed.
        this.socket = socket;
        socket.connect(this);
    }

    public void write(byte[] data) throws IOException
    {
        // Throws before the socket is touched, so after disconnect, with socket null, write fails
        // with an IOException.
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

    // Socket events, called on the socket's thread

    @Override
    public void onSerialConnect()
    {
        post(EventType.Connect, null, null);
    }

    @Override
    public void onSerialConnectError(Exception e)
    {
        post(EventType.ConnectError, null, e);
    }

    @Override
    public void onSerialRead(byte[] data)
    {
        post(EventType.Read, data, null);
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas)
    {
        // Split into single reads so each is posted as its own event; attach may group them into
        // one batch again.
        for (byte[] data : datas)
            onSerialRead(data);
    }

    @Override
    public void onSerialIoError(Exception e)
    {
        post(EventType.IoError, null, e);
    }

    @Override
    protected void deliver(SerialListener listener, EventType type, byte[] data, Exception error)
    {
        // Each EventType maps to exactly one callback, and data or error is passed only where the
        // event carries it.
        switch (type) {
            case Connect:
                listener.onSerialConnect();
                break;
            case ConnectError:
                listener.onSerialConnectError(error);
                break;
            case Read:
                listener.onSerialRead(data);
                break;
            case IoError:
                listener.onSerialIoError(error);
                break;
        }
    }

    @Override
    protected void deliverReads(SerialListener listener, ArrayDeque<byte[]> reads)
    {
        listener.onSerialRead(reads);
    }
}
