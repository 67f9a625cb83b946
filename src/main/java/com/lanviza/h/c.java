package com.lanviza.h;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Runs queued tasks on an executor, never more than c_2 of them at once.
public class c {

    private LinkedList a = new LinkedList();
    private int b ;
    private int c_2 ;
    private Executor d;

    public c(int maxConcurrent) {
        this.c_2 = maxConcurrent ;
        this.d = maxConcurrent == 1 ? Executors.newSingleThreadExecutor() : Executors.newFixedThreadPool(maxConcurrent);
    }

    synchronized public void a(Runnable r) {
        this.a.add(r);
        c();
    }

    synchronized public void a() {
       // Drops only tasks not yet started; running ones still finish.
       this.a.clear();
    }

    private synchronized void b() {
        b--;
        c();
    }

    /**
     * Moves queued tasks to the executor in FIFO order while fewer than c_2 are running; b counts
     * tasks handed over and not yet finished.
     */
    private synchronized void c() {
        while (!this.a.isEmpty() && this.b < this.c_2) {
            final Runnable r = (Runnable) this.a.removeFirst();
            this.b++;
            Runnable t = new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // In finally so a throwing task still frees its slot; otherwise b stays
                        // high and the queue stalls.
                        b();
                    }
                }
            };
            this.d.execute(t);
        }
    }
}
