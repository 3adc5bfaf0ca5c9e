/*
 * Part of the plain stand-in for the automation server (see AutomationServer): its websocket port.
 * A small RFC 6455 server: the HTTP upgrade handshake (with the stand-in's Basic credentials
 * check), unmasked binary frames to the clients, masked frames from them. A binary frame from a
 * client is a msgpack array [requestId, "<Domain>/<Address>/<Command>"]; the command runs as over
 * HTTP and the reply comes back as an event of Domain "#". Every parameter change is sent to all
 * clients as a msgpack event frame.
 */
package standin.server;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class WebSocketEndpoint {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_CONTINUATION = 0, OP_TEXT = 1, OP_BINARY = 2, OP_CLOSE = 8, OP_PING = 9;

    private final ServerSocket serverSocket;
    private final AutomationServer server;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    WebSocketEndpoint(InetAddress address, int port, AutomationServer server) throws IOException {
        this.server = server;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(address, port));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void start() {
        Thread acceptThread = new Thread(() -> {
            while (!stopped) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread connectionThread = new Thread(() -> serve(socket), "StandInWebSocket");
                    connectionThread.setDaemon(true);
                    connectionThread.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "StandInWebSocketAccept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections) {
            connection.close();
        }
        connections.clear();
    }

    void sendToAll(byte[] message) {
        for (Connection connection : connections) {
            if (!connection.send(OP_BINARY, message)) {
                connections.remove(connection);
                connection.close();
            }
        }
    }

    private void serve(Socket socket) {
        Connection connection = new Connection(socket);
        try {
            InputStream in = socket.getInputStream();
            Map<String, String> headers = new HashMap<>();
            String requestLine = readLine(in);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            String key = headers.get("sec-websocket-key");
            if (requestLine == null || !requestLine.startsWith("GET ") || key == null
                    || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                connection.writeRaw("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                connection.close();
                return;
            }
            if (!server.isAuthorized(headers.get("authorization"))) {
                connection.writeRaw("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"automation server\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                connection.close();
                return;
            }
            connection.writeRaw("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + acceptKey(key) + "\r\n\r\n");
            connections.add(connection);
            readFrames(new DataInputStream(in), connection);
        } catch (IOException e) {
            // connection ended
        } finally {
            connections.remove(connection);
            connection.close();
        }
    }

    private void readFrames(DataInputStream in, Connection connection) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == OP_CLOSE) {
                connection.send(OP_CLOSE, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                return;
            } else if (opcode == OP_PING) {
                connection.send(0xA, payload);
            } else if (opcode == OP_TEXT || opcode == OP_BINARY || opcode == OP_CONTINUATION) {
                if (opcode != OP_CONTINUATION) {
                    messageOpcode = opcode;
                    message.reset();
                }
                message.write(payload);
                if (fin && messageOpcode == OP_BINARY) {
                    onRequest(message.toByteArray(), connection);
                }
            }
        }
    }

    /**
     * Runs a msgpack request [requestId, apiPath] and sends the reply event to the sender.
     */
    private void onRequest(byte[] message, Connection connection) {
        String requestId;
        String apiPath;
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(message)) {
            if (unpacker.unpackArrayHeader() < 2) {
                return;
            }
            requestId = unpacker.unpackString();
            apiPath = unpacker.unpackString();
        } catch (IOException | RuntimeException e) {
            return;
        }
        AutomationServer.Reply reply = server.execute(apiPath, "");
        connection.send(OP_BINARY, server.packReply(requestId, reply));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
            }
            line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static String acceptKey(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Connection {
        private final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void writeRaw(String text) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        /**
         * Sends one unmasked final frame. Returns false when the connection is gone.
         */
        synchronized boolean send(int opcode, byte[] payload) {
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x80 | opcode);
                if (payload.length < 126) {
                    frame.write(payload.length);
                } else if (payload.length <= 0xFFFF) {
                    frame.write(126);
                    frame.write(payload.length >>> 8);
                    frame.write(payload.length & 0xFF);
                } else {
                    frame.write(127);
                    for (int shift = 56; shift >= 0; shift -= 8) {
                        frame.write((int) (((long) payload.length >>> shift) & 0xFF));
                    }
                }
                frame.write(payload);
                OutputStream out = socket.getOutputStream();
                out.write(frame.toByteArray());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
