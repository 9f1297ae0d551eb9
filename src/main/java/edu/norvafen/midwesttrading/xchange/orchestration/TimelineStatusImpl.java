/*
 * Holds the state behind the TimelineStatus getters; the setters are not on the interface, so only
 * code that holds this class can change it.
 */
package edu.norvafen.midwesttrading.xchange.orchestration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class TimelineStatusImpl implements TimelineStatus {

  /**
   * Atomic holders make each write visible to readers on other threads without locking.
   */
  AtomicBoolean isRunning = new AtomicBoolean(false);
  AtomicBoolean isCase = new AtomicBoolean(false);
  /**
   * Reads as -1 until setCurRound is first called.
   */
  AtomicInteger curRound = new AtomicInteger(-1);

  @Override
  public boolean isRunning() {
    return isRunning.get();
  }

  @Override
  public boolean isCase() {
    return isCase.get();
  }

  @Override
  public int getCurrentRound() {
    return curRound.get();
  }

  public void setIsRunning(boolean isRunning) {
    this.isRunning.set(isRunning);
  }

  public void setIsCase(boolean isCase) {
    this.isCase.set(isCase);
  }

  public void setCurRound(int curRound) {
    this.curRound.set(curRound);
  }

}
