/*
 * Tests c through a(runnable) and a() with no argument. With a bound of two, eight tasks that
 * sleep 20 ms must overlap at most two at a time and start pair by pair in the order given. With a
 * bound of one, a throwing task must not stop the next one, and a() must drop a task still waiting
 * behind a blocked one. Every wait gives up after five seconds, so a stuck queue fails the test
 * instead of hanging it.
 */
package com.lanviza.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskQueueTest {

    @Test
    public void neverRunsMoreThanItsBoundAndKeepsTheOrder() throws Exception {
        c queue = new c(2);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final List<Integer> started = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(8);
        for (int i = 0; i < 8; i++) {
            final int n = i;
            queue.a(() -> {
                started.add(n);
                // Raises most to the current count if that is higher. Asserting exactly 2 shows
                // both that two tasks did overlap and that a third never joined them.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, most.get());
        for (int i = 0; i < 8; i += 2) {
            // Two run at once, so each pair may start in either order, but no later task goes first.
            assertTrue(started.subList(i, i + 2).containsAll(List.of(i, i + 1)));
        }
    }

    @Test
    public void goesOnAfterAThrowingTask() throws Exception {
        c queue = new c(1);
        final CountDownLatch done = new CountDownLatch(1);
        queue.a(() -> {
            throw new IllegalStateException("task failed");
        });
        // With a bound of one, this countdown can only run once the throwing task is out of the
        // way.
        queue.a(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void clearingDropsOnlyTasksNotStarted() throws Exception {
        c queue = new c(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger ran = new AtomicInteger();
        queue.a(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ran.incrementAndGet();
        });
        queue.a(ran::incrementAndGet);
        // Called while the first task is blocked on release and the second is still waiting. The
        // test expects the second task never to run, so ran ends at 1.
        queue.a();
        release.countDown();
        final CountDownLatch after = new CountDownLatch(1);
        // With a bound of one, this task runs only after the first task has finished. Once after
        // fires, ran already holds the first task's increment.
        queue.a(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertEquals(1, ran.get());
    }
}
