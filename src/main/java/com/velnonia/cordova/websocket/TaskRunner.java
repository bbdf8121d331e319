/*
 * Runs queued tasks one at a time on the thread that calls run. Handlers are registered per action
 * name with setTask, and callers enqueue beans holding an action, raw arguments and a callback
 * context. The loop looks up each bean's action and executes its handler, stopping after a
 * "destroy" action or an interrupt.
 */
package com.velnonia.cordova.websocket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;

class TaskRunner implements Runnable {

    interface Task {
        void execute(String rawArgs, CallbackContext ctx);
    }

    private BlockingQueue<TaskBean> _queue;
    private Map<String, Task> _map;

    public TaskRunner() {
        _queue = new LinkedBlockingQueue<>();
        _map = new HashMap<>();
    }

    public void setTask(String action, Task task) {
        _map.put(action, task);
    }

    /**
     * Returns false only if the put is interrupted; the unbounded queue otherwise accepts every
     * bean without waiting.
     */
    public boolean addTaskQueue(TaskBean b) {
        try {
            _queue.put(b);
            return true;
        } catch (InterruptedException ignore) {
        }
        return false;
    }

    @Override
    public void run() {
        String action;
        do {
            try {
                TaskBean b = _queue.take();
                action = b.getAction();
                // Every dequeued action needs a registered task, including "destroy", whose task
                // runs before the loop ends.
                _map.get(action).execute(b.getRawArgs(), b.getCtx());
            } catch (InterruptedException ignore) {
                break;
            }
        } while (!"destroy".equals(action));

        // Beans still queued after the loop stops are dropped without being executed.
        _queue.clear();
        _map.clear();
    }

}
