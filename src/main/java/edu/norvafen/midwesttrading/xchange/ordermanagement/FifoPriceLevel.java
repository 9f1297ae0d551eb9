package edu.norvafen.midwesttrading.xchange.ordermanagement;

import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.InternalOrder;
import edu.norvafen.midwesttrading.xchange.models.OrderSide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Price level that executes orders on a FIFO basis (with partial execution).
 */
public class FifoPriceLevel implements PriceLevel {

  /**
   * A null side means the level is empty. The first add sets it, and it is cleared when totalSize
   * reaches 0. totalSize is the sum of the remaining qty of the resting orders.
   */
  protected OrderSide side;
  protected LinkedList<String> ordersInPriority;
  protected HashMap<String, InternalOrder> orderIdToOrder;
  protected int totalSize;

  /**
   * Constructs new FIFO price level
   */
  public FifoPriceLevel() {
    side = null;
    ordersInPriority = new LinkedList<>();
    orderIdToOrder = new HashMap<>();
    totalSize = 0;
  }

  /**
   * Place a new Order into the end of the queue
   */
  @Override
  public void add(InternalOrder order) {
    // A level holds one side at a time, but an empty level accepts either side.
    if (side != null && side != order.getSide()) {
      throw new IllegalArgumentException("Order must be added to level with the same OrderSide");
    }
    ordersInPriority.add(order.getId());
    orderIdToOrder.put(order.getId(), order);
    totalSize += order.getQty();
    side = order.getSide();
  }

  /**
   * Match orders according to aggressor per price and FIFO within price
   *
   * @param order to aggress against the resting orders in the book
   * @return Collection of fills for the orders that were eaten while matching the aggressor
   * Aggressor order is still active as long as qty remaining > 0
   */
  @Override
  public ArrayList<Fill> match(InternalOrder order) {
    // Only an order from the opposite side may match, and only against a non-empty level.
    if (order.getSide() == side || side == null) {
      throw new IllegalArgumentException("Matching can only happen between and " +
              "order and a level with opposite side");
    }
    ArrayList<Fill> victimFills = new ArrayList<>();

    //loop through all resting orders in defined priority
    //until either the orders in the book or the aggressor run out
    while (totalSize > 0 && order.getQty() > 0) {

      // totalSize > 0 means the queue has a head, provided resting quantities stay positive.
      InternalOrder topOrder = orderIdToOrder.get(ordersInPriority.peek());
      int fillAmount;

      // Equal quantities also take this branch: both are filled and the resting order leaves the
      // queue.
      if (topOrder.getQty() <= order.getQty()) {
        //IF top order against aggressor will be fully filled
        //fill the entire top order, partially fill the aggressor,
        //and pop the top-order from the book
        fillAmount = topOrder.getQty();
        orderIdToOrder.remove(ordersInPriority.poll());
      }
      else {
        //OTHERWISE top order won't be fully filled
        //partially fill the top order, fully fill aggressor, leave top order in book
        fillAmount = order.getQty();
      }
      totalSize -= fillAmount;
      // The fill is built after the reduction, so it carries the remaining qty. ArrayOrderBookImpl
      // uses 0 there to drop the id.
      topOrder.reduceQty(fillAmount);
      order.reduceQty(fillAmount);
      victimFills.add(Fill.fromFilledOrder(topOrder, fillAmount));
    }

    //IF all of the resting orders were wiped out, turn off the side
    if (totalSize == 0) {
      side = null;
    }

    return victimFills;
  }

  /**
   * Remove order with a specific order ID from the resting orders
   *
   * @param id to remove
   * @return the removed order
   */
  @Override
  public InternalOrder remove(String id) {
    // The id must be resting here; otherwise removedOrder is null and the next line throws.
    ordersInPriority.remove(id);
    InternalOrder removedOrder = orderIdToOrder.remove(id);
    totalSize -= removedOrder.getQty();

    if (totalSize == 0) {
      side = null;
    }
    return removedOrder;
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is read from side, not from the order count.
    return side == null;
  }

  @Override
  public int getOrderCount() {
    return ordersInPriority.size();
  }

  @Override
  public InternalOrder getOrderById(String orderId) {
    return orderIdToOrder.get(orderId);
  }

  @Override
  public OrderSide getSide() {
    return this.side;
  }

  public LinkedList<String> getOrdersInPriority() {
    return this.ordersInPriority;
  }

  @Override
  public int getTotalSize() {
    return this.totalSize;
  }

}
