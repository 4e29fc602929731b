package com.galdador.cloudbaselib.utility;

import java.util.List;

/**
 * Helpers for the lists of worker threads the screens keep.
 */
public class ThreadPool {

    /** Interrupts every thread of the list and empties it. */
    public static void destroyThread(List<Thread> threads) {
        if (threads == null) {
            return;
        }
        synchronized (threads) {
            for (Thread thread : threads) {
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
            threads.clear();
        }
    }
}
