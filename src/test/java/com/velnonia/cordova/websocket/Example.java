package com.velnonia.cordova.websocket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Plays the Cordova host's part: loads the plugin as PluginManager does and prints each result
 * that the WebView would get. Arguments: a ws:// url, then the texts to send.
 */
public class Example {

    private static class Printer extends CallbackContext {
        private final CountDownLatch _done = new CountDownLatch(1);

        Printer(String callbackId) {
            // The null WebView is never used, because sendPluginResult is overridden.
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            System.out.println(getCallbackId() + ": " + result.getMessage());
            if (!result.getKeepCallback()) {
                _done.countDown();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        WebSocket plugin = new WebSocket();
        // This runs pluginInitialize, which starts the runner thread.
        plugin.privateInitialize("WebSocket", null, null, null);
        Printer events = new Printer("connect");
        // This callback gets every event of the connection; the sends queue behind connect, so
        // they run after it has returned.
        plugin.execute("connect", new JSONArray().put("example").put(args[0]).toString(), events);
        for (int i = 1; i < args.length; i++) {
            plugin.execute("send", new JSONArray().put("example").put(args[i]).toString(), new Printer("send"));
        }
        // A closing connection drops what still arrives, as a browser's does: give replies a second.
        Thread.sleep(1000);
        plugin.execute("close", "[\"example\"]", new Printer("close"));
        // Ends on the close event, the one without keepCallback, or after ten seconds.
        events._done.await(10, TimeUnit.SECONDS);
        // Queues destroy, which closes clients and lets the runner thread end.
        plugin.onDestroy();
    }

}
