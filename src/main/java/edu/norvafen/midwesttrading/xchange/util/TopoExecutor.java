/*
 * Each tag owns a FIFO queue whose head stays in place while it runs, so a queue of size one means
 * nothing for that tag is executing yet. execute adds a task and starts it only in that case; when
 * a task finishes, its handler removes it and submits the next one. With a metric key, a Metrics
 * counter tracks pending tasks across all tags, so waitUntilEmpty can block until that counter
 * reaches zero.
 */
package edu.norvafen.midwesttrading.xchange.util;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.springframework.lang.NonNull;

/**
 * Runs tasks on the given executor, one at a time per tag, in the order they were submitted.
 */
public class TopoExecutor<T> {

  private Executor executor;
  private final ConcurrentHashMap<T, LinkedList<Runnable>> taskQueues;

  /** Optional metric key - counts pending tasks, used by waitUntilEmpty */
  String metricKey;

  public TopoExecutor(Executor e) {
    taskQueues = new ConcurrentHashMap<>();
    executor = e;
    metricKey = null;
  }

  public TopoExecutor(Executor e, String key) {
    taskQueues = new ConcurrentHashMap<>();
    executor = e;
    metricKey = key;
  }

  public <R> CompletableFuture<R> execute(@NonNull T tag, @NonNull Callable<R> callable) {
    // Double-checked under a lock on the map, so two first calls for one tag cannot each install a
    // queue and lose a task.
    if ( !taskQueues.containsKey(tag) ) {
      synchronized (taskQueues) {
        if (!taskQueues.containsKey(tag)) taskQueues.put(tag, new LinkedList<>());
      }
    }

    var callableResult = new CompletableFuture<R>();
    // Failures complete the returned future exceptionally instead of escaping, so the queue still
    // advances.
    var runnable = (Runnable) () -> {
      try {
        callableResult.complete(callable.call());
      } catch (Exception e) {
        e.printStackTrace();
        callableResult.completeExceptionally(e);
      }
    };

    var taskQueueForTag = taskQueues.get(tag);
    synchronized (taskQueueForTag) {
      taskQueueForTag.addLast(runnable);
      if (metricKey != null) Metrics.increment(metricKey);
      // For tasks A then B on one tag, A makes the size 1 and starts; B makes it 2 and waits until
      // A's handler removes A and schedules B.
      if (taskQueueForTag.size() == 1) {
        executeNextInQueue(taskQueueForTag);
      }
    }
    return callableResult;
  }


  private void executeNextInQueue(@NonNull LinkedList<Runnable> taskQueue) {
    var nextTask = taskQueue.peek();
    if (nextTask == null)
      return; // the queue is empty

    executor.execute(() -> {
      nextTask.run();
      synchronized (taskQueue) {
        if (taskQueue.peek() == nextTask) { // always true, just a sanity check
          taskQueue.removeFirst();
          try {
            if (metricKey != null) {
              var i = Metrics.decrement(metricKey).get();
              if (i == 0) synchronized (this) {
                this.notifyAll();
              }
            }
          } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
          }
          executeNextInQueue(taskQueue);
        }
      }
    });
  }

  public void waitUntilEmpty() throws InterruptedException, ExecutionException {
    synchronized (this) {
      while (metricKey != null && Metrics.get(metricKey).get() != 0)
        this.wait();
    }
  }
}
