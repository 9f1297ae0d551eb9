/*
 * Keeps named long counters in a static map, and every read and write for a key is queued through
 * a TopoExecutor on that key. Operations on one counter therefore run one at a time in submission
 * order, while different keys can proceed on its five threads. It also holds a standalone send
 * timestamp.
 */
package edu.norvafen.midwesttrading.xchange.util;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Metrics {

  private static TopoExecutor<String> topoExecutor = new TopoExecutor<>(Executors.newFixedThreadPool(5));
  private static ConcurrentHashMap<String, Long> counts = new ConcurrentHashMap<>();

  public static CompletableFuture<Long> increment(String key) {
    return add(key, 1L);
  }

  public static CompletableFuture<Long> decrement(String key) {
    return add(key, -1L);
  }

  /**
   * An absent key starts at 0, so the first increment returns 1; the value is read back inside the
   * same task, before any later queued change to that key.
   */
  public static CompletableFuture<Long> add(String key, Long n) {
    return topoExecutor.execute(key, () -> {
      counts.putIfAbsent(key, 0L);
      counts.compute(key, (k,v) -> {
        return v+n;
      });
      return counts.get(key);
    });
  }

  public static CompletableFuture<Long> get(String key) {
    return topoExecutor.execute(key, () -> {
      return counts.getOrDefault(key, 0L);
    });
  }

  public static void clear(String key) {
    topoExecutor.execute(key, () -> {
      counts.put(key, 0L);
      return null;
    });
  }

  /**
   * The time (epoch ms) at which metrics were last sent.
   */
  private static long lastTimeSent = Instant.now().toEpochMilli();
  public static long getLastTimeSent() {
    return Metrics.lastTimeSent;
  }

  public static void setLastTimeSent(final long lastTimeSent) {
    Metrics.lastTimeSent = lastTimeSent;
  }
}
