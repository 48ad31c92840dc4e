/*
 * Checks that the WebSocket adapter from the Weex SDK manager's factory can connect, exchange text
 * and close, against a small server run on a background thread inside the test. The server thread
 * and the adapter's listener both add strings to one blocking queue, and the test reads them in
 * order through next(), which gives null after five seconds with no event. A latch holds back the
 * server's handshake reply until the test has tried to send too early, so that failure is seen
 * before the open event.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertEquals;

import com.quatanor.yyf.AppTestBase;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebSocketTest extends AppTestBase {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final CountDownLatch handshake = new CountDownLatch(1);

    /** Answers one client on 127.0.0.1: echoes text frames and a close, which it records. */
    private int startEchoServer() throws Exception {
        // Port 0 picks a free port and backlog 1 allows one waiting client; the socket is bound
        // here, so the returned port accepts connections before the thread reaches accept.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (ServerSocket ss = server; Socket socket = ss.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                String key = null;
                // Reads request header lines up to the blank line that ends the HTTP upgrade
                // request.
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    // 18 is the length of the "sec-websocket-key:" prefix, and the prefix is
                    // matched in lower case.
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                }
                // Waits up to five seconds for the test to release the reply, then answers either
                // way.
                handshake.await(5, TimeUnit.SECONDS);
                // The accept value is base64 of SHA-1 over the client's key plus the fixed GUID
                // the WebSocket handshake defines, and the client checks it before it opens.
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("ISO-8859-1")));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("ISO-8859-1"));
                while (true) {
                    // The low four bits of the first byte are the opcode, 1 for text and 8 for
                    // close.
                    int opcode = in.readUnsignedByte() & 0x0f;
                    // Only the 7-bit length is read, so frames must be under 126 bytes; "你好 weex"
                    // is 6 + 5 = 11 bytes of UTF-8, and client frames always carry the 4-byte mask
                    // that follows.
                    int len = in.readUnsignedByte() & 0x7f;
                    byte[] mask = new byte[4];
                    in.readFully(mask);
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    for (int i = 0; i < len; i++) payload[i] ^= mask[i % 4];
                    // Sets the final-fragment bit, and the length goes out without the mask bit
                    // because server frames are sent unmasked.
                    out.write(0x80 | opcode);
                    out.write(len);
                    out.write(payload);
                    out.flush();
                    if (opcode == 8) {
                        // A close payload starts with a big-endian status code, so 1000 arrives as
                        // 0x03, 0xE8 and gives 3 × 256 + 232 = 1000, followed by the UTF-8 reason.
                        events.add("server got close " + (((payload[0] & 0xff) << 8) | (payload[1] & 0xff)) + " "
                                + new String(payload, 2, len - 2, "UTF-8"));
                        // the client closes the connection after it has the answer
                        socket.setSoTimeout(3000);
                        while (in.read() != -1) ;
                        // Returns once the client closes the stream; if three seconds pass first,
                        // the timeout exception lands in the catch below.
                        return;
                    }
                }
            } catch (Exception e) {
                events.add("server: " + e);
            }
        });
        // A daemon thread does not keep the JVM alive if the test ends while it still waits on the
        // socket.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static String readLine(DataInputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads bytes up to '\n' and drops '\r', so header lines come back without CRLF.
        for (int c; (c = in.read()) != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void adapterFromTheFactoryConnectsSendsReceivesAndCloses() throws Exception {
        int port = startEchoServer();
        IWebSocketAdapter ws = WXSDKManager.getInstance().getWebSocketAdapterFactory().createWebSocketAdapter();
        ws.connect("ws://127.0.0.1:" + port + "/chat", null, new IWebSocketAdapter.EventListener() {
            public void onOpen() {
                events.add("open");
            }

            public void onMessage(String data) {
                events.add("message " + data);
            }

            public void onClose(int code, String reason, boolean wasClean) {
                events.add("close " + code + " " + reason);
            }

            public void onError(String msg) {
                events.add("error " + msg);
            }
        });
        // The server has not yet sent 101, so the adapter reports the send through onError rather
        // than sending.
        ws.send("too early");
        assertEquals("error WebSocket is not ready", next());

        // Lets the server finish the handshake, which leads to onOpen.
        handshake.countDown();
        assertEquals("open", next());
        ws.send("你好 weex");
        assertEquals("message 你好 weex", next());
        // what the client reports after its own close depends on the OkHttp reader's timing
        ws.close(1000, "bye");
        String event;
        while ((event = next()) != null && !event.startsWith("server")) ;
        assertEquals("server got close 1000 bye", event);
    }
}
