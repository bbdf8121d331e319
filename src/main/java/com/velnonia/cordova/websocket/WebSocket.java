/*
 * Turns Cordova's connect, send and close calls into tasks that a runner works through on one
 * background thread. Each connection is kept in a map under the id the page chose.
 * pluginInitialize has to run first, because it registers one handler per action and starts the
 * runner's thread; execute and onDestroy only queue tasks. connect holds the runner thread until
 * the handshake ends, so tasks queued behind it wait. Each connection's events go as JSON objects
 * to the callback of the connect call that made it, and that callback stays open until the close
 * event.
 */
package com.velnonia.cordova.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The plugin that Cordova loads: queues each call for the {@link TaskRunner} on its own thread. */
public class WebSocket extends CordovaPlugin {

    /**
     * "destroy" is registered as a task but is missing from this list, so execute rejects it and
     * only onDestroy can queue it.
     */
    private static final List<String> ACTIONS = Arrays.asList("connect", "send", "close");

    /**
     * A concurrent map because connect writes it on the runner thread, while onClose removes
     * entries from the client's own thread.
     */
    private final Map<String, Client> _clients = new ConcurrentHashMap<>();
    private TaskRunner _runner;

    @Override
    protected void pluginInitialize() {
        _runner = new TaskRunner();
        _runner.setTask("connect", this::connect);
        _runner.setTask("send", (rawArgs, ctx) -> use("send", rawArgs, ctx));
        _runner.setTask("close", (rawArgs, ctx) -> use("close", rawArgs, ctx));
        // Closing each client later fires its onClose, which removes it from the map; iterating a
        // ConcurrentHashMap while entries are removed does not throw.
        _runner.setTask("destroy", (rawArgs, ctx) -> {
            for (Client client : _clients.values()) {
                client.close();
            }
        });
        new Thread(_runner).start();
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext ctx) {
        // Unknown actions return false without being queued; known ones return whatever
        // addTaskQueue reports, and ctx is answered later from the runner thread.
        return ACTIONS.contains(action) && _runner.addTaskQueue(new TaskBean(action, rawArgs, ctx));
    }

    @Override
    public void onDestroy() {
        // Null args and callback are fine here, since the destroy handler reads neither.
        _runner.addTaskQueue(new TaskBean("destroy", null, null));
    }

    /** connect [id, url]: returns once the connection is open or has failed. */
    private void connect(String rawArgs, CallbackContext ctx) {
        try {
            JSONArray args = new JSONArray(rawArgs);
            Client client = new Client(args.getString(0), new URI(args.getString(1)), ctx);
            // A repeated id replaces the entry, and the replaced client's later onClose removes
            // nothing, because remove(_id, this) only matches that same instance.
            _clients.put(client._id, client);
            // A refused connection is not reported through ctx.error; it arrives as error and
            // close events on the callback.
            client.connectBlocking();
        } catch (JSONException | URISyntaxException e) {
            ctx.error(e.getMessage());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since catching the exception cleared it, so the
            // runner's loop can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** send [id, text] and close [id], on the open connection of that id. */
    private void use(String action, String rawArgs, CallbackContext ctx) {
        try {
            JSONArray args = new JSONArray(rawArgs);
            Client client = _clients.get(args.getString(0));
            // An unknown id and a connection that is not open, whether still connecting or already
            // closing, both get this same error.
            if (client == null || !client.isOpen()) {
                ctx.error("No open connection with id " + args.getString(0));
                return;
            }
            if ("send".equals(action)) {
                client.send(args.getString(1));
            } else {
                // close only starts the closing handshake: success is sent now, and the close
                // event comes later on the connect callback.
                client.close();
            }
            ctx.success();
        } catch (JSONException e) {
            ctx.error(e.getMessage());
        }
    }

    /** One connection; its events go to the connect call's callback. */
    private class Client extends WebSocketClient {

        private final String _id;
        private final CallbackContext _ctx;

        Client(String id, URI uri, CallbackContext ctx) {
            super(uri);
            _id = id;
            _ctx = ctx;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            event(true, "open");
        }

        @Override
        public void onMessage(String message) {
            event(true, "message", "data", message);
        }

        @Override
        public void onError(Exception ex) {
            // String.valueOf turns a null message into the text "null", so the event always
            // carries a "message" string.
            event(true, "error", "message", String.valueOf(ex.getMessage()));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            _clients.remove(_id, this);
            // keepCallback is false only here, so close is the last result the connect callback
            // gets; an earlier error event leaves it open.
            event(false, "close", "code", code, "reason", reason);
        }

        /** Sends {"type": type, name: value, ...}; the last event lets the callback go. */
        private void event(boolean keepCallback, String type, Object... fields) {
            Map<String, Object> map = new HashMap<>();
            map.put("type", type);
            // Fields come in name/value pairs: ("close", "code", 1000, "reason", "") gives
            // {"type":"close","code":1000,"reason":""}.
            for (int i = 0; i < fields.length; i += 2) {
                map.put((String) fields[i], fields[i + 1]);
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(map));
            result.setKeepCallback(keepCallback);
            _ctx.sendPluginResult(result);
        }
    }

}
