/*
 * The listener, the queue and the connected flag are updated inside tasks posted to the main
 * looper, so socket-thread events reach them in posting order. Each event is wrapped once on the
 * socket thread. When its task runs, the event is delivered directly if a listener is attached, or
 * queued if not. Subclasses supply the socket handling and translate the generic EventType calls
 * into their own listener interface.
 */
package com.lorbefen.homegenieplus.utility.bluetooth;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps a Bluetooth serial link open while activities come and go; SerialService (classic) and
 * BLESerialService (LE) differ only in their socket and listener types. Socket events are passed
 * on the main thread to the attached listener; while none is attached they are queued and handed
 * over on attach, consecutive reads as one batch.
 */
public abstract class QueuedSerialService<L> extends Service
{
    /**
     * Read carries data and the two error types carry an exception; the unused field of each event
     * is null.
     */
    protected enum EventType { Connect, ConnectError, Read, IoError }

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
    /**
     * Events that arrived while no listener was attached, in arrival order; emptied by attach and
     * by disconnect.
     */
    private final ArrayDeque<QueuedEvent> queue = new ArrayDeque<>();
    private L listener;
    /**
     * True only after the last processed event was Connect or Read while a socket was set; error
     * events and disconnect clear it.
     */
    private boolean connected = false;

    /** Hands one event to the listener. */
    protected abstract void deliver(L listener, EventType type, byte[] data, Exception error);

    /** Hands several reads to the listener at once. */
    protected abstract void deliverReads(L listener, ArrayDeque<byte[]> reads);

    /** Whether a socket is set, i.e. connect was called and disconnect was not. */
    protected abstract boolean hasSocket();

    /** Closes and drops the socket. */
    protected abstract void closeSocket();

    @Override
    public void onDestroy()
    {
        // Releases the link through disconnect before the service itself is torn down.
        disconnect();
        super.onDestroy();
    }

    public void attach(L listener)
    {
        this.listener = listener;
        // Delivering may disconnect, which clears the queue, so the pending events are taken first.
        ArrayDeque<QueuedEvent> pending = new ArrayDeque<>(queue);
        queue.clear();
        ArrayDeque<byte[]> reads = new ArrayDeque<>();
        // For a queue of Connect, Read a, Read b, IoError, Read c, this delivers Connect, then a
        // and b as one batch, then IoError, then c as its own batch, keeping the original order.
        for (QueuedEvent event : pending) {
            if (event.type == EventType.Read) {
                reads.add(event.data);
                continue;
            }
            if (!reads.isEmpty()) {
                deliverReads(listener, reads);
                reads = new ArrayDeque<>();
            }
            deliver(listener, event.type, event.data, event.error);
        }
        if (!reads.isEmpty())
            deliverReads(listener, reads);
    }

    public void detach()
    {
        // Events are queued again from here until the next attach.
        listener = null;
    }

    public void disconnect()
    {
        connected = false;
        // Queued events belong to the closed link and are dropped; tasks already posted still run
        // afterwards, but hasSocket then reports false in the shown subclass, so they leave
        // connected false.
        queue.clear();
        closeSocket();
    }

    protected void checkConnected() throws IOException
    {
        if (!connected)
            throw new IOException("not connected");
    }

    /** Called on the socket's thread; the event reaches the listener on the main thread. */
    protected void post(EventType type, byte[] data, Exception error)
    {
        QueuedEvent event = new QueuedEvent(type, data, error);
        mainHandler.post(() -> {
            // Computed when the task runs, not when it was posted, so an event handled after
            // disconnect cannot mark the link connected again.
            connected = (type == EventType.Connect || type == EventType.Read) && hasSocket();
            if (listener != null)
                deliver(listener, type, data, error);
            else
                queue.add(event);
        });
    }
}
