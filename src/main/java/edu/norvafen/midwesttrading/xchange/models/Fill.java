/*
 * Records the result of matching an order, built either for the aggressing order or for a resting
 * order that was hit, with chained Lombok setters. Each fill copies the order's user, id, asset,
 * type and side, keeps a price-to-quantity map of trades, and stamps the current epoch
 * milliseconds. Fills for the same order and role can be combined with merge, which checks
 * isMergeable first.
 */
package edu.norvafen.midwesttrading.xchange.models;

import lombok.Data;
import lombok.experimental.Accessors;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.LinkedHashMap;

@Data
@Accessors(chain = true)
public class Fill {
  private String username;
  private String orderId;
  private String asset;
  private OrderType orderType;
  private OrderSide orderSide;
  private LinkedHashMap<BigDecimal, Integer> trades;
  private int totalFilledQty;
  private int remainingQty;
  private boolean isAggressor;
  private Long timestamp;

  /**
   * The trade map is stored as passed and the total is the sum of its quantities, so {10.0:3,
   * 10.5:2} gives 5 and an empty map gives 0; remainingQty is read from the order as it stands at
   * the call.
   */
  public static Fill fromAggressorOrder(final InternalOrder order, final LinkedHashMap<BigDecimal, Integer> fillAmnts){

    return new Fill()
        .setUsername(order.getCompetitorName())
        .setOrderId(order.getId())
        .setAsset(order.getAssetCode())
        .setOrderType(order.getType())
        .setOrderSide(order.getSide())
        .setTrades(fillAmnts)
        .setTotalFilledQty(fillAmnts.values().stream().reduce(0, Integer::sum))
        .setRemainingQty(order.getQty())
        .setAggressor(true)
        .setTimestamp(Instant.now().toEpochMilli());
  }

  /**
   * A resting order fills at its own limit price, so the trade map holds one entry: that price
   * mapped to fillAmnt.
   */
  public static Fill fromFilledOrder(final InternalOrder order, final int fillAmnt){
    final LinkedHashMap<BigDecimal, Integer> tradeHashMap = new LinkedHashMap<>();
    tradeHashMap.put(order.getPrice(), fillAmnt);
    return new Fill()
        .setUsername(order.getCompetitorName())
        .setOrderId(order.getId())
        .setAsset(order.getAssetCode())
        .setOrderType(order.getType())
        .setOrderSide(order.getSide())
        .setTrades(tradeHashMap)
        .setTotalFilledQty(fillAmnt)
        .setRemainingQty(order.getQty())
        .setAggressor(false)
        .setTimestamp(Instant.now().toEpochMilli());
  }

  /**
   * Fills match only when they share an order id and are both aggressor or both resting.
   */
  public boolean isMergeable(final Fill newFill) {
    return this.orderId.equals(newFill.orderId) && this.isAggressor == newFill.isAggressor();
  }

  public void merge(final Fill newFill) {
    if (!this.isMergeable(newFill))
      throw new IllegalArgumentException("Cannot merge two fills corresponding to different order ids");

    // Only resting fills are combined; for an aggressor fill the method returns without changing
    // anything.
    if (!this.isAggressor) {
      this.totalFilledQty += newFill.totalFilledQty;
      // The smaller remaining quantity is kept, and the timestamp is taken from the newer fill.
      this.remainingQty = Math.min(this.remainingQty, newFill.remainingQty);
      this.timestamp = newFill.timestamp;
      final BigDecimal px = this.trades.keySet().iterator().next();
      final BigDecimal px2 = newFill.trades.keySet().iterator().next();
      if (!px.equals(px2))
        throw new IllegalArgumentException("Cannot merge fills with different prices" +
            " (also something's fucked because they have the same order id sooooo");
      // The single price entry is overwritten with the running total, e.g. 3 then 2 at 10.5 leaves
      // {10.5:5}.
      this.trades.put(px, this.totalFilledQty);
    }
  }

}
