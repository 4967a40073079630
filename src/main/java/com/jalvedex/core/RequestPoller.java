/*
 * A single daemon thread is started on demand and ends once the queue is empty, so requests run
 * one at a time in FIFO order. The queue and worker are guarded by this object's lock, while each
 * request executes outside it.
 */
package com.jalvedex.core;

import java.util.LinkedList;

/**
 * The queue of HTTP requests to the social server. A worker thread runs them one after another
 * while the queue has any; poll() (called from the socket thread's loop) makes sure one runs.
 */
public final class RequestPoller {
    private final LinkedList<HttpRequest> queue = new LinkedList<HttpRequest>();
    private Thread worker;

    public RequestPoller() {
    }

    public synchronized void add(HttpRequest request) {
        // A request already waiting is not queued twice; a running one has left the queue and can
        // be added again.
        if (!queue.contains(request)) {
            queue.add(request);
        }
        poll();
    }

    /**
     * Starts the worker when requests wait and none runs.
     */
    public synchronized void poll() {
        if (worker == null && !queue.isEmpty()) {
            worker = new Thread(new Runnable() {
                public void run() {
                    drain();
                }
            }, "RequestPoller");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void drain() {
        while (true) {
            HttpRequest request;
            synchronized (this) {
                request = queue.poll();
                if (request == null) {
                    // Cleared under the same lock as the empty check, so an add arriving right
                    // after starts a new worker instead of waiting forever.
                    worker = null;
                    return;
                }
            }
            request.execute();
        }
    }
}
