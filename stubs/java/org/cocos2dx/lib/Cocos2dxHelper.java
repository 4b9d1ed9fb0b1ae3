/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine's Java side, which no
 * registry serves): runOnGLThread runs the task on one thread that stands for the
 * engine's GL thread, in the order the tasks come.
 */
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGLThread(final Runnable runnable) {
        sGLThread.execute(runnable);
    }
}
