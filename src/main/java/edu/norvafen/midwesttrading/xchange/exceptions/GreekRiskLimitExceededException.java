/*
 * Signals a breach of a greek-based risk limit, keeping the measured greek position, its limit,
 * the related options chain and a liquidation factor. Being a subclass, it can be caught together
 * with the other limit breaches as the base risk exception.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

import edu.norvafen.midwesttrading.xchange.models.OptionsChain;

public class GreekRiskLimitExceededException extends RiskLimitExceededException {
  private double greekPos;
  private double greekLimit;
  private OptionsChain optionsChain;
  private double liqFactor;

  /**
   * The message goes to the base class; every other argument is stored unchanged and returned by
   * its getter.
   */
  public GreekRiskLimitExceededException(String message, double greekPos, double greekLimit,
      OptionsChain optionsChain, double liqFactor) {
    super(message);
    this.greekPos = greekPos;
    this.greekLimit = greekLimit;
    this.optionsChain = optionsChain;
    this.liqFactor = liqFactor;
  }

  public double getGreekPos() {
    return greekPos;
  }

  public double getGreekLimit() {
    return greekLimit;
  }

  public OptionsChain getOptionsChain() {
    return optionsChain;
  }

  public double getLiqFactor() {
    return liqFactor;
  }
}
