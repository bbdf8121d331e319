package com.velnonia.cordova.websocket;

import org.apache.cordova.CallbackContext;

/** One queued call: its action, its JSON argument array as sent, and the caller's callback. */
class TaskBean {

    private final String _action;
    /**
     * Kept as the unparsed JSON text; each task parses it itself.
     */
    private final String _rawArgs;
    /**
     * Null for the destroy task, which answers no caller.
     */
    private final CallbackContext _ctx;

    public TaskBean(String action, String rawArgs, CallbackContext ctx) {
        _action = action;
        _rawArgs = rawArgs;
        _ctx = ctx;
    }

    public String getAction() {
        return _action;
    }

    public String getRawArgs() {
        return _rawArgs;
    }

    public CallbackContext getCtx() {
        return _ctx;
    }

}
