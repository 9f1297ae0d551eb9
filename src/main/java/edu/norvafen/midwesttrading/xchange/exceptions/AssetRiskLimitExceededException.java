/*
 * Signals a risk-limit breach tied to one asset, carrying the asset code, its position cap and a
 * liquidation factor alongside the message, each read back through a getter.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class AssetRiskLimitExceededException extends RiskLimitExceededException {
  private String asset;
  private int maxPos;
  private double liqFactor;

  public AssetRiskLimitExceededException(String message, String asset, int maxPos, double liqFactor) {
    super(message);
    this.asset = asset;
    this.maxPos = maxPos;
    this.liqFactor = liqFactor;
  }

  public String getAsset() {
    return asset;
  }

  public int getMaxPos() {
    return maxPos;
  }

  public double getLiqFactor() {
    return liqFactor;
  }
}
