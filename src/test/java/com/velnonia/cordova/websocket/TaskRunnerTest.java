/*
 * Tests the queue runner on its own, without Cordova. Tasks queued before its thread starts must
 * run in queue order with their raw args, the loop must return after a destroy task, and an
 * interrupt alone must also end it.
 */
package com.velnonia.cordova.websocket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TaskRunnerTest {

    private final TaskRunner _runner = new TaskRunner();
    private final List<String> _ran = Collections.synchronizedList(new ArrayList<>());

    @Test(timeout = 5000)
    public void runsQueuedTasksInOrderUntilDestroyHasRun() throws Exception {
        for (String action : Arrays.asList("a", "b", "destroy")) {
            // Each handler records its action followed by its raw args, so action "a" with "1" is
            // logged as "a1".
            _runner.setTask(action, (rawArgs, ctx) -> _ran.add(action + rawArgs));
        }
        String[][] queued = {{"a", "1"}, {"b", "2"}, {"a", "3"}, {"destroy", "4"}, {"a", "5"}};
        for (String[] task : queued) {
            _runner.addTaskQueue(new TaskBean(task[0], task[1], null));
        }
        Thread thread = new Thread(_runner);
        thread.start();
        // join only returns once the loop ends, and "a5", queued after destroy, must never run;
        // the timeout makes a hang fail the test.
        thread.join();
        assertEquals(Arrays.asList("a1", "b2", "a3", "destroy4"), _ran);
    }

    @Test(timeout = 5000)
    public void interruptEndsTheLoop() throws Exception {
        Thread thread = new Thread(_runner);
        thread.start();
        thread.interrupt();
        thread.join();
    }

}
