/*
 * Drives the plugin against a real WebSocket server on a loopback port, with Recorder callbacks
 * standing in for the WebView. setUp starts the server and waits for its onStart before
 * initializing the plugin; tearDown queues destroy and stops the server. Events for connection "a"
 * land in _events, while each send or close gets a fresh Recorder whose first result is its
 * answer. The server greets every new connection with "welcome" and queues every text it receives,
 * so the tests can check traffic in both directions.
 */
package com.velnonia.cordova.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSocketTest {

    private final BlockingQueue<String> _received = new LinkedBlockingQueue<>();
    private final CountDownLatch _started = new CountDownLatch(1);
    /**
     * Port 0 lets the system choose a free port, which the tests then read with getPort.
     */
    private final WebSocketServer _server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
            conn.send("welcome");
        }

        @Override
        public void onMessage(org.java_websocket.WebSocket conn, String message) {
            _received.add(message);
        }

        @Override
        public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(org.java_websocket.WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            _started.countDown();
        }
    };
    private final WebSocket _plugin = new WebSocket();
    private final Recorder _events = new Recorder();

    /** Records results as the WebView would get them. */
    private static class Recorder extends CallbackContext {
        /**
         * Results arrive from the plugin's threads, so they wait in this queue until the test
         * polls for them.
         */
        private final BlockingQueue<PluginResult> _results = new LinkedBlockingQueue<>();

        Recorder() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            _results.add(result);
        }

        PluginResult next() throws InterruptedException {
            // A null from poll means nothing came within five seconds, which fails assertNotNull
            // instead of hanging the test.
            PluginResult result = _results.poll(5, TimeUnit.SECONDS);
            assertNotNull(result);
            return result;
        }

        /** Returns the next event, checking its type and that the callback stays open until close. */
        JSONObject event(String type) throws InterruptedException {
            PluginResult result = next();
            JSONObject event = new JSONObject(result.getMessage());
            assertEquals(type, event.getString("type"));
            // Every event except close must keep the callback open, and close must release it.
            assertEquals(!"close".equals(type), result.getKeepCallback());
            return event;
        }
    }

    @Before
    public void setUp() throws Exception {
        _server.start();
        assertTrue(_started.await(5, TimeUnit.SECONDS));
        // privateInitialize runs pluginInitialize, which starts the runner thread; the null host
        // objects are never read by the plugin.
        _plugin.privateInitialize("WebSocket", null, null, null);
    }

    @After
    public void tearDown() throws Exception {
        _plugin.onDestroy();
        _server.stop(1000);
    }

    private void connect(int port) throws Exception {
        assertTrue(_plugin.execute("connect", "[\"a\", \"ws://127.0.0.1:" + port + "\"]", _events));
    }

    private void open() throws Exception {
        connect(_server.getPort());
        _events.event("open");
        // The greeting is the server's onOpen sending "welcome", which arrives as a message event
        // on the connect callback.
        assertEquals("welcome", _events.event("message").getString("data"));
    }

    private int status(String action, String rawArgs) throws Exception {
        Recorder answer = new Recorder();
        assertTrue(_plugin.execute(action, rawArgs, answer));
        // getStatus returns the ordinal of a PluginResult.Status, so callers compare against
        // ordinals.
        return answer.next().getStatus();
    }

    @Test
    public void connectGetsOpenThenTheServersMessage() throws Exception {
        open();
    }

    @Test
    public void sendReachesTheServer() throws Exception {
        open();
        assertEquals(PluginResult.Status.OK.ordinal(), status("send", "[\"a\", \"hello\"]"));
        assertEquals("hello", _received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closeEndsInTheCloseEvent() throws Exception {
        open();
        assertEquals(PluginResult.Status.OK.ordinal(), status("close", "[\"a\"]"));
        // 1000 is the normal-closure code that a close() call with no arguments sends.
        assertEquals(1000, _events.event("close").getInt("code"));
    }

    @Test
    public void onDestroyClosesWhatIsOpen() throws Exception {
        open();
        _plugin.onDestroy();
        // The close event reaches _events even though the page never called close.
        _events.event("close");
    }

    @Test
    public void badCallsAnswerErrors() throws Exception {
        // An unknown action is refused at execute, so nothing is queued and _events gets no
        // result.
        assertFalse(_plugin.execute("ping", "[]", _events));
        int error = PluginResult.Status.ERROR.ordinal();
        assertEquals(error, status("send", "[\"none\", \"hello\"]"));
        assertEquals(error, status("close", "[\"none\"]"));
        // Text that is not a JSON array fails in the JSONArray constructor and is answered with an
        // error.
        assertEquals(error, status("send", "not an array"));
    }

    @Test
    public void connectWhereNothingListensEndsInErrorAndClose() throws Exception {
        int port;
        // Binds a free port and releases it right away, so the connect attempt should find nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        connect(port);
        // A failed connect reports error with the callback kept open, then close, which releases
        // it.
        _events.event("error");
        _events.event("close");
    }

}
