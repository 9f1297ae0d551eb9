/*
 * Holds one order as the books keep it and builds it from a gRPC order request. fromRequest maps
 * the wire enums onto the model enums and turns an empty price string into a null price, which is
 * how MARKET orders arrive. reduceQty then lowers the remaining quantity in place as the order
 * fills.
 */
package edu.norvafen.midwesttrading.xchange.models;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;

import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An order as the books hold it. qty is what is left to fill; price is null for MARKET orders.
 */
@Data
@Accessors(chain = true)
public class InternalOrder {
  private String id;
  private String competitorName;
  private String assetCode;
  private OrderType type;
  private OrderSide side;
  private int qty;
  private BigDecimal price;

  /**
   * The side becomes BID only for a BID request; any other wire side is taken as ASK.
   */
  public static InternalOrder fromRequest(final String id, final String username, final OrderBookProtos.Order order) {
    return new InternalOrder()
        .setId(id)
        .setCompetitorName(username)
        .setAssetCode(order.getAsset())
        .setType(OrderType.makeOrderType(order.getType()))
        .setSide(order.getSide() == OrderBookProtos.Order.OrderSide.BID ? OrderSide.BID : OrderSide.ASK)
        .setQty(order.getQuantity())
        .setPrice(order.getPrice().isEmpty() ? null : new BigDecimal(order.getPrice()));
  }

  /**
   * Lowers the remaining quantity by amount, changing this object in place.
   */
  public void reduceQty(final int amount) {
    this.qty -= amount;
  }
}
