// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: async tasks on background threads, and
// timers in ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final long TICK_MS = 50L;

    private final ExecutorService workers = Executors.newCachedThreadPool(BukkitScheduler::daemon);
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(BukkitScheduler::daemon);
    private final Queue<Future<?>> pending = new ConcurrentLinkedQueue<>();
    private final List<Future<?>> repeating = new CopyOnWriteArrayList<>();

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        pending.add(workers.submit(guarded(plugin, task)));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        repeating.add(timers.scheduleAtFixedRate(guarded(plugin, task), delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS));
    }

    /** The server holds one plugin, so its timers are all there are. */
    public void cancelTasks(Plugin plugin) {
        repeating.forEach(timer -> timer.cancel(false));
        repeating.clear();
    }

    /** Waits until every async task, and each task that those started, has finished. */
    public void awaitTasks() {
        for (Future<?> task = pending.poll(); task != null; task = pending.poll()) {
            try {
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // As on the server, a task that throws is logged for its plugin and the others go on.
    private static Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                plugin.getLogger().log(Level.SEVERE, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
            }
        };
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "Scheduler");
        thread.setDaemon(true);
        return thread;
    }
}
