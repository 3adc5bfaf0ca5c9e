/*
 * Receives MessagePack-encoded binary frames over an OkHttp WebSocket, decodes each into an Event
 * and passes it, along with connect, disconnect and error notices, to a single WebSocketListener.
 * onOpen stores the socket, and both sendMessage overloads drop their input until that has
 * happened. onMessage runs readRecursively, which reports every leaf value to a
 * PayloadDecoderListener in stream order. The anonymous listener counts those leaves itself and
 * fills Event fields by that count. Extension values are read as timestamps through
 * unpackTimestamp.
 */
package com.lorbefen.homegenie.core.connectors.homegenie;

import com.lorbefen.homegenie.client.data.Event;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ValueType;

public class WebSocketClient extends okhttp3.WebSocketListener
{
    /**
     * 1000 is the WebSocket close code for a normal closure.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    /**
     * Set once in the constructor and receives every callback; the code never checks it for null.
     */
    WebSocketListener _listener;
    /**
     * Stays null until onOpen runs and is never cleared afterwards, not even by onClosing or
     * onFailure.
     */
    private WebSocket _webSocket;

    public WebSocketClient(WebSocketListener listener)
    {
        this._listener = listener;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response)
    {
        // The socket is stored before the listener is told, so onWsConnect can already call
        // sendMessage.
        _webSocket = webSocket;

        _listener.onWsConnect();
    }

    /**
     * Text frames are ignored; only binary frames produce events.
     */
    @Override
    public void onMessage(WebSocket webSocket, String message)
    {
    }

    @Override
    public void onMessage(WebSocket webSocket, final ByteString bytes)
    {
        final Event event = new Event();

        try
        {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytes.toByteArray());

            // A one-element array lets the anonymous class change the counter, which numbers
            // leaves across the whole payload and ignores the index argument. Seven leaves map to
            // fields 0 to 6, and any further leaves are counted but not stored. NIL values are
            // consumed without a callback, so they do not advance the counter.
            final int[] idx = {0};
            readRecursively(unpacker, -1, new PayloadDecoderListener()
            {
                @Override
                public void onFieldDecoded(int i, Object value)
                {
                    switch (idx[0])
                    {
                        // Parse data fields
                        case 0:
                            // Each cast fixes the wire type of its slot: slot 0 must come from an
                            // extension (Date), slot 1 from a float (Double), slots 2 to 5 from
                            // strings. Slot 6 takes any type through toString, so a float 0.5
                            // becomes "0.5".
                            event.Timestamp = (Date) value;
                            break;
                        case 1:
                            event.UnixTimestamp = ((Double) value).doubleValue();
                            break;
                        case 2:
                            event.Domain = (String) value;
                            break;
                        case 3:
                            event.Source = (String) value;
                            break;
                        case 4:
                            event.Description = (String) value;
                            break;
                        case 5:
                            event.Property = (String) value;
                            break;
                        case 6:
                            event.Value = value.toString();
                            break;
                    }
                    idx[0]++;
                }
            });

            // Sent even when fewer than seven leaves were decoded; fields that were not reached
            // keep the values a new Event starts with.
            _listener.onWsEvent(event);
        }
        catch (IOException e)
        {
            // If decoding hits an IOException, the stack trace is printed and no event is
            // delivered for that frame.
            e.printStackTrace();
        }

    }

    /**
     * index is the element's position within its enclosing array, or -1 at the top level.
     */
    private void readRecursively(MessageUnpacker unpacker, int index, PayloadDecoderListener decoderListener) throws IOException
    {
        // Every call, nested calls included, keeps reading until the stream is exhausted. The call
        // for an array's first element therefore consumes everything after the header, and later
        // iterations return at once.
        while (unpacker.hasNext())
        {
            MessageFormat format = unpacker.getNextFormat();
            ValueType type = format.getValueType();
            switch (type)
            {
                case NIL:
                    unpacker.unpackNil();
                    break;
                case BOOLEAN:
                    decoderListener.onFieldDecoded(index, unpacker.unpackBoolean());
                    break;
                case INTEGER:
                    // The integer width follows the wire format. UINT64 can exceed a long, so it
                    // becomes a BigInteger. INT64 and UINT32 can exceed an int, so they become a
                    // long. Smaller formats fit an int.
                    switch (format)
                    {
                        case UINT64:
                            decoderListener.onFieldDecoded(index, unpacker.unpackBigInteger());
                            break;
                        case INT64:
                        case UINT32:
                            decoderListener.onFieldDecoded(index, unpacker.unpackLong());
                            break;
                        default:
                            decoderListener.onFieldDecoded(index, unpacker.unpackInt());
                            break;
                    }
                    ;
                    break;
                case FLOAT:
                    decoderListener.onFieldDecoded(index, unpacker.unpackDouble());
                    break;
                case STRING:
                    decoderListener.onFieldDecoded(index, unpacker.unpackString());
                    break;
                case BINARY:
                    // The header gives the byte count, and readPayload then fills exactly that
                    // many bytes.
                    byte[] blob = new byte[unpacker.unpackBinaryHeader()];
                    unpacker.readPayload(blob);
                    decoderListener.onFieldDecoded(index, blob);
                    break;
                case ARRAY:
                    int l = unpacker.unpackArrayHeader();
                    for (int i = 0; i < l; ++i)
                    {
                        readRecursively(unpacker, i, decoderListener);
                    }
                    break;
                case MAP:
                    int ml = unpacker.unpackMapHeader();
                    for (int i = 0; i < ml; i++)
                    {
                    }

                    break;
                case EXTENSION:
                    // Every extension payload is treated as a timestamp, whatever its type code.
                    // The decoded seconds are multiplied by 1000 because Date expects
                    // milliseconds, and the -1 returned for an unknown length becomes one second
                    // before the epoch.
                    byte[] data = new byte[unpacker.unpackExtensionTypeHeader().getLength()];
                    unpacker.readPayload(data);
                    long seconds = unpackTimestamp(data);
                    Date timestamp = new Date(seconds * 1000);
                    decoderListener.onFieldDecoded(index, timestamp);
                    break;
            }
        }
    }

    /**
     * Takes seconds from the MessagePack timestamp formats by payload length (4, 8 or 12 bytes).
     * The 12-byte form yields 0, and any other length yields -1.
     */
    private long unpackTimestamp(byte[] data)
    {
        switch (data.length)
        {
            // getInt is signed, so the mask widens it to an unsigned value: bytes FF FF FF FF give
            // -1, then 4294967295.
            case 4:
                // unsigned 32-bit seconds
                return ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
            case 8:
                // The bytes are copied into a fresh buffer, and flip rewinds it so getLong reads
                // from the start.
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.put(data);
                ((Buffer) buffer).flip();
                // In this 8-byte form the upper 30 bits hold nanoseconds, which the mask below
                // discards.
                long x = buffer.getLong();
                // lower 34 bits hold the seconds
                return x & 17179869183L;
            case 12:
                return 0L;
            default:
                return -1;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason)
    {
        // Answers the peer's close frame with a normal-closure code, then reports the disconnect
        // to the listener.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        _listener.onWsDisconnect();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        // The listener is told first, and the stored socket is not reset.
        _listener.onWsError();
        t.printStackTrace();
    }


    /**
     * Does nothing before onOpen; the result of send is not checked.
     */
    public void sendMessage(String text)
    {
        if (_webSocket != null) {
            _webSocket.send(text);
        }
    }
    public void sendMessage(ByteString bytes)
    {
        if (_webSocket != null) {
            _webSocket.send(bytes);
        }
    }


    public interface WebSocketListener
    {
        void onWsConnect();

        void onWsDisconnect();

        void onWsError();

        void onWsEvent(Event event);
    }

    /**
     * Receives every decoded leaf; nested values arrive flattened, in the order they appear in the
     * stream.
     */
    public interface PayloadDecoderListener
    {
        void onFieldDecoded(int index, Object obj);
    }

}
