package edu.norvafen.midwesttrading.xchange.ordermanagement;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;

/**
 * Contract for a single asset's book. Callers assign order ids. isCaseManager is passed through so
 * an implementation can relax its limits for the case manager. Modify and cancel also carry the
 * competitor, so an implementation can refuse requests from anyone other than the order's owner.
 */
public interface OrderBook {

  /**
   * Place an order in the book.
   *
   * @param req object containing the order to place and the username of whoever
   *            submitted the request
   * @return the ID assigned to the order, along with any fills that resulted,
   * and a timestamp that the order was processed
   */
  OrderBookImpl.PlaceOrderResponse placeOrder(
          String orderId, boolean isCaseManager, OrderBookProtos.PlaceOrderRequest req)
          throws InvalidInputException;

  /**
   * Place a modify order request in the book.
   *
   * @param req object containing the order to modify and the username of whoever
   *            submitted the request
   * @return the response validating that the modification succeeded
   */
  OrderBookImpl.PlaceOrderResponse modifyOrder(
          String orderId, boolean isCaseManager, OrderBookProtos.ModifyOrderRequest req)
          throws InvalidInputException, OperationNotPermittedException;

  /**
   * Cancel an order.
   *
   * @param req object containing the order to cancel and the username of whoever
   *            submitted the request
   * @return order ID of the cancelled order and a timestamp that it was processed
   */
  OrderBookImpl.CancelOrderResponse cancelOrder(OrderBookProtos.CancelOrderRequest req)
          throws OperationNotPermittedException;

  /**
   * Build a book update message suitable for transmitting to clients
   * @return BookUpdate message representing this asset
   */
  BookUpdate constructBookUpdate();

}
