/*
 * Runs Runnables one at a time on AsyncTask's thread pool. Each wrapped task schedules the next
 * one when it finishes, even if it throws. The newest waiting task runs next, and at most 150
 * tasks wait; when the queue is full, the oldest is dropped.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    public final static Executor SERIAL_EXECUTOR = new SerialExecutor();

    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * Null means the chain is idle, so the next execute must start it.
     */
    Runnable active;

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    public synchronized void execute(final Runnable command) {
        if (tasks.size() >= 150) {
            tasks.pollLast();
        }
        // Adding at the head and polling from the head gives last-in, first-out order.
        tasks.offerFirst(new Runnable() {
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }
}
