/*
 * Control calls onSseConnect after a 2xx answer and onSseEvent for each parsed data line. It calls
 * onSseError at most once per stream, and never after pause() cancelled it.
 */
package com.lorbefen.homegenie.client.eventsource;

import com.lorbefen.homegenie.client.data.Event;
import com.lorbefen.homegenie.client.data.Module;

/**
 * Receives the server-sent events stream. All methods are called on the stream's own thread.
 */
public interface EventSourceListener
{
    void onSseConnect();

    /**
     * An HTTP error status is given in the message surrounded by spaces, e.g. "HTTP 401 Unauthorized".
     */
    void onSseError(String errorMessage);

    /**
     * module is the already updated module the event refers to, or null when it is not known.
     */
    void onSseEvent(Module module, Event event);
}
