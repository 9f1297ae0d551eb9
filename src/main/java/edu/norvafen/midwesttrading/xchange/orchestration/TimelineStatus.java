/*
 * Exposes read-only flags for the running and case states, plus the current round.
 */
package edu.norvafen.midwesttrading.xchange.orchestration;

public interface TimelineStatus {

  boolean isRunning();
  boolean isCase();
  int getCurrentRound();

}
