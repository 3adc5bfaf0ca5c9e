package com.lorbefen.homegenieplus.utility.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps a classic Bluetooth serial link open while activities come and go. Socket events are
 * passed on the main thread to the attached listener; while none is attached they are queued and
 * handed over on attach, consecutive reads as one onSerialRead(ArrayDeque).
 */
public class SerialService extends Service implements SerialListener
{
    public class SerialBinder extends Binder
    {
        public SerialService getService()
        {
            return SerialService.this;
        }
    }

    private enum EventType { Connect, ConnectError, Read, IoError }

    private static class QueuedEvent
    {
        final EventType type;
        final byte[] data;
        final Exception error;

        QueuedEvent(EventType type, byte[] data, Exception error)
        {
            this.type = type;
            this.data = data;
            this.error = error;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new SerialBinder();
    private final ArrayDeque<QueuedEvent> queue = new ArrayDeque<>();
    private SerialListener listener;
    private SerialSocket socket;
    private boolean connected = false;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        disconnect();
        super.onDestroy();
    }

    public void attach(SerialListener listener)
    {
        this.listener = listener;
        // Delivering may disconnect, which clears the queue, so the pending events are taken first.
        ArrayDeque<QueuedEvent> pending = new ArrayDeque<>(queue);
        queue.clear();
        ArrayDeque<byte[]> reads = new ArrayDeque<>();
        for (QueuedEvent event : pending) {
            if (event.type == EventType.Read) {
                reads.add(event.data);
                continue;
            }
            if (!reads.isEmpty()) {
                listener.onSerialRead(reads);
                reads = new ArrayDeque<>();
            }
            deliver(event);
        }
        if (!reads.isEmpty())
            listener.onSerialRead(reads);
    }

    public void detach()
    {
        listener = null;
    }

    public void connect(SerialSocket socket)
    {
        this.socket = socket;
        socket.connect(this);
    }

    public void disconnect()
    {
        connected = false;
        queue.clear();
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException
    {
        if (!connected)
            throw new IOException("not connected");
        socket.write(data);
    }

    // Socket events, called on the socket's thread

    @Override
    public void onSerialConnect()
    {
        post(new QueuedEvent(EventType.Connect, null, null));
    }

    @Override
    public void onSerialConnectError(Exception e)
    {
        post(new QueuedEvent(EventType.ConnectError, null, e));
    }

    @Override
    public void onSerialRead(byte[] data)
    {
        post(new QueuedEvent(EventType.Read, data, null));
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas)
    {
        for (byte[] data : datas)
            onSerialRead(data);
    }

    @Override
    public void onSerialIoError(Exception e)
    {
        post(new QueuedEvent(EventType.IoError, null, e));
    }

    private void post(QueuedEvent event)
    {
        mainHandler.post(() -> {
            connected = (event.type == EventType.Connect || event.type == EventType.Read) && socket != null;
            if (listener != null)
                deliver(event);
            else
                queue.add(event);
        });
    }

    private void deliver(QueuedEvent event)
    {
        switch (event.type) {
            case Connect:
                listener.onSerialConnect();
                break;
            case ConnectError:
                listener.onSerialConnectError(event.error);
                break;
            case Read:
                listener.onSerialRead(event.data);
                break;
            case IoError:
                listener.onSerialIoError(event.error);
                break;
        }
    }
}
