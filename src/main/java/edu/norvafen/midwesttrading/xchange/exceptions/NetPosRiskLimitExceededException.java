/*
 * Signals that a net position exceeded its cap, carrying the net position, the cap and a
 * liquidation factor so a handler can size a response without parsing the message.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class NetPosRiskLimitExceededException extends RiskLimitExceededException {
  private int netPos;
  private int maxPos;
  private double liqFactor;

  public NetPosRiskLimitExceededException(String message, int netPos, int maxPos, double liqFactor) {
    super(message);
    this.netPos = netPos;
    this.maxPos = maxPos;
    this.liqFactor = liqFactor;
  }

  public int getNetPos() {
    return netPos;
  }

  public int getMaxPos() {
    return maxPos;
  }

  public double getLiqFactor() {
    return liqFactor;
  }
}
