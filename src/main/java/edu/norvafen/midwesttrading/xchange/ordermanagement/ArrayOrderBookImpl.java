package edu.norvafen.midwesttrading.xchange.ordermanagement;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.InternalOrder;
import edu.norvafen.midwesttrading.xchange.models.OrderSide;
import edu.norvafen.midwesttrading.xchange.models.OrderType;
import lombok.Data;
import lombok.experimental.Accessors;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Book over a fixed price grid: index i of book holds price minPrice + i * tickSize. bidPrices and
 * askPrices hold only the prices of non-empty levels, each price once. orderIdToLevel maps every
 * resting order id to its index and must be kept in step with the levels.
 */
public class ArrayOrderBookImpl<PL extends PriceLevel> implements OrderBook {

  private BigDecimal minPrice, maxPrice, tickSize;
  private PriorityQueue<BigDecimal> bidPrices, askPrices;
  private PL[] book;
  private HashMap<String, Integer> orderIdToLevel;
  private String assetCode;
  private int orderSizeLimit;
  private List<OrderBookProtos.Order.OrderType> orderTypeRestrictions;

  /**
   * Construct order book with price levels between the provided min and max, inclusive
   * @param assetCode
   * @param minPrice
   * @param maxPrice
   * @param tickSize
   * @param orderSizeLimit orders above this size will be rejected
   * @param orderTypeRestrictions order type restrictions to check
   * @param priceLevelSupplier a supplier for whatever type of price level the book should have
   *                           (e.g. FifoPriceLevel())
   * @throws IllegalArgumentException if tickSize is not a factor of maxPrice - minPrice
   */
  public ArrayOrderBookImpl(String assetCode, BigDecimal minPrice, BigDecimal maxPrice,
                            BigDecimal tickSize, int orderSizeLimit,
                            List<OrderBookProtos.Order.OrderType> orderTypeRestrictions,
                            Supplier<PL> priceLevelSupplier)
          throws IllegalArgumentException {
    int numLevels = validateParameters(assetCode, minPrice, maxPrice, tickSize);

    this.assetCode = assetCode;
    this.minPrice = minPrice;
    this.maxPrice = maxPrice;
    this.tickSize = tickSize;
    this.orderSizeLimit = orderSizeLimit;
    this.orderTypeRestrictions = orderTypeRestrictions;

    //initialize price levels to place orders that cannot be matched against opposite side
    //the best price of each side is at the head of its queue
    this.bidPrices = new PriorityQueue<>(5,
            (a,b) -> -a.compareTo(b));
    // Bids are reversed so the highest bid is at the head. Asks are natural so the lowest ask is
    // at the head. executeImmediately relies on this sign convention.
    this.askPrices = new PriorityQueue<>(5, BigDecimal::compareTo);

    //initialize array of all prices between the defined range, inclusive
    book = (PL[]) new PriceLevel[numLevels];

    //add in price level objects for matching orders
    for (int i = 0; i<numLevels; i++) {
      book[i] = priceLevelSupplier.get();
    }

    orderIdToLevel = new HashMap<>();
  }

  private int validateParameters(String assetCode, BigDecimal minPrice, BigDecimal maxPrice,
                                 BigDecimal tickSize) throws IllegalArgumentException {
    if (assetCode.length() < 1) {
      throw new IllegalArgumentException("Asset code must not be empty string");
    }
    if (maxPrice.compareTo(minPrice) <= 0) {
      throw new IllegalArgumentException("maxPrice must be greater than minPrice");
    }
    int numLevels;
    try {
      // Scale 0 with UNNECESSARY throws unless the span is a whole number of ticks, and a zero
      // tick also throws. Both end up as the same IllegalArgumentException. Example: 1.00 to 2.00
      // with tick 0.25 gives 1 + 4 = 5 levels.
      numLevels = 1 + maxPrice.subtract(minPrice)
              .divide(tickSize, 0, RoundingMode.UNNECESSARY).intValue();
    }
    catch (ArithmeticException e) {
      throw new IllegalArgumentException("(maxPrice - minPrice) must be divisible by tick size");
    }
    return numLevels;
  }

  private void validateOrder(OrderBookProtos.Order order, boolean isCaseManager)
          throws InvalidInputException {
    if (!order.getAsset().equals(assetCode)) {
      throw new InvalidInputException("Order was placed in the incorrect book");
    }
    // The case manager bypasses the size limit and the type restrictions, but never the
    // positive-quantity rule.
    if (order.getQuantity() <= 0
            || (order.getQuantity() > orderSizeLimit && !isCaseManager)) {
      throw new InvalidInputException(String.format(
              "Order qty %d must be positive and within appropriate limits", order.getQuantity()));
    }
    if (orderTypeRestrictions.contains(order.getType()) && !isCaseManager) {
      throw new InvalidInputException(
              String.format("Order type for %s cannot be %s", assetCode, order.getType().name()));
    }
    // Other order types skip price parsing and checks entirely.
    if (order.getType() == OrderBookProtos.Order.OrderType.LIMIT ||
            order.getType() == OrderBookProtos.Order.OrderType.IOC) {
      if (order.getPrice().equals("")) {
        throw new InvalidInputException("Limit/IOC orders must always have a price");
      }
      BigDecimal price;
      try {
        price = new BigDecimal(order.getPrice());
      }
      catch (NumberFormatException e) {
        throw new InvalidInputException("Unable to parse order price as decimal");
      }
      try {
        // Scale 0 with UNNECESSARY throws unless (price - min) is a whole number of ticks. With
        // min 1.00 and tick 0.25, 1.50 passes and 1.30 fails.
        price.subtract(minPrice).divide(tickSize, 0, RoundingMode.UNNECESSARY);
      }
      catch (ArithmeticException e) {
        throw new InvalidInputException("Price must be at a tick");
      }

      // Inclusive bounds keep getIndexForPrice inside the book array. A below-minimum price passes
      // the tick check, so it is caught only here.
      if (price.compareTo(minPrice) < 0 || price.compareTo(maxPrice) > 0) {
        throw new InvalidInputException("Price must be between mid and max");
      }
    }
  }

  /**
   * Inverse of getIndexForPrice: index 2 with min 1.00 and tick 0.25 gives 1.50.
   */
  private BigDecimal getPriceForIndex(int index) {
    return minPrice.add(new BigDecimal(index).multiply(tickSize));
  }

  private int getIndexForPrice(BigDecimal price) throws InvalidInputException {
    try {
      // Example: 1.50 with min 1.00 and tick 0.25 gives (0.50 / 0.25) = 2.
      return price.subtract(minPrice).divide(tickSize, RoundingMode.UNNECESSARY).intValue();
    }
    catch (ArithmeticException e) {
      throw new InvalidInputException("price must be a multiple of tick size away from the minimum price");
    }
  }

  @Data
  @Accessors(chain = true)
  public static class PlaceOrderResponse {
    String orderId;
    ArrayList<Fill> fills;
    Long timestampProcessed;
  }

  /**
   * Place an order in the book.
   *
   * @param req object containing the order to place and the username of whoever
   *            submitted the request
   * @return the ID assigned to the order, along with any fills that resulted,
   * and a timestamp that the order was processed
   */
  @Override
  public OrderBookImpl.PlaceOrderResponse placeOrder(
          String orderId, boolean isCaseManager, OrderBookProtos.PlaceOrderRequest req)
          throws InvalidInputException {
    // Validation runs before anything is changed, so a rejected order leaves the book untouched.
    validateOrder(req.getOrder(), isCaseManager);
    InternalOrder internalOrder =
            InternalOrder.fromRequest(orderId, req.getCompetitor().getUsername(), req.getOrder());

    ArrayList<Fill> fills;
    // LIMIT orders first cross the book and then rest whatever is left.
    if (internalOrder.getType() == OrderType.LIMIT) {
      fills = placeLimitOrder(internalOrder);
    }
    else {
      //non-limit orders only execute against what is resting, nothing is left on the book
      fills = executeImmediately(internalOrder);
    }
    return new OrderBookImpl.PlaceOrderResponse()
            .setTimestampProcessed(Instant.now().toEpochMilli())
            .setFills(fills)
            .setOrderId(internalOrder.getId());
  }

  /**
   * Walks counterparty levels best price first and reduces aggOrder's qty in place. aggMatches
   * keeps the filled qty per price in the order the prices were visited.
   */
  private ArrayList<Fill> executeImmediately(InternalOrder aggOrder) throws InvalidInputException {
    LinkedHashMap<BigDecimal, Integer> aggMatches = new LinkedHashMap<>();
    ArrayList<Fill> fills = new ArrayList<>();

    PriorityQueue<BigDecimal> counterpartyLevels =
            ( aggOrder.getSide() == OrderSide.BID ? askPrices : bidPrices );
    int prevAggressorQty = aggOrder.getQty();
    BigDecimal bestPx = counterpartyLevels.peek();
    // For a bid, asks use natural order, so the condition means bid >= ask. For an ask, bids are
    // reversed, so it means ask <= bid. Types that fail stopCheck ignore price and sweep until the
    // qty or the book runs out.
    boolean stopCheck = aggOrder.getType() == OrderType.IOC || aggOrder.getType() == OrderType.LIMIT;
    // match while a counterparty is available
    while (aggOrder.getQty() > 0 && bestPx != null &&
            (!stopCheck || counterpartyLevels.comparator().compare(aggOrder.getPrice(), bestPx) >= 0)) {
      PL level = book[getIndexForPrice(bestPx)];
      ArrayList<Fill> levelFills = level.match(aggOrder);
      fills.addAll(levelFills);
      // Qty filled at this price is the aggressor's qty before the match minus its qty after.
      aggMatches.put(bestPx, prevAggressorQty - aggOrder.getQty());
      prevAggressorQty = aggOrder.getQty();
      for (Fill fill : levelFills) {
        // Fully filled resting orders are dropped from the id map, so a later cancel or modify on
        // them reports "not found".
        if (fill.getRemainingQty() == 0) {
          orderIdToLevel.remove(fill.getOrderId());
        }
      }
      // If the level is not empty, match stopped because the aggressor hit 0, so the loop ends.
      if (level.isEmpty()) {
        counterpartyLevels.remove();
        bestPx = counterpartyLevels.peek();
      }
    }

    //construct matched-order object for aggressor, if there was a match
    if (fills.size() > 0) {
      Fill aggressorFill = Fill.fromAggressorOrder(aggOrder, aggMatches);
      fills.add(aggressorFill);
    }
    return fills;
  }

  private ArrayList<Fill> placeLimitOrder(InternalOrder aggOrder) throws InvalidInputException {
    ArrayList<Fill> fills = executeImmediately(aggOrder);
    // rest on book
    if (aggOrder.getQty() > 0) {
      int orderIndex = getIndexForPrice(aggOrder.getPrice());
      // Adding the price only when the level was empty keeps each price in the heap once.
      if (book[orderIndex].isEmpty()) {
        if (aggOrder.getSide() == OrderSide.BID) { bidPrices.add(aggOrder.getPrice()); }
        else { askPrices.add(aggOrder.getPrice()); }
      }
      orderIdToLevel.put(aggOrder.getId(), orderIndex);
      book[orderIndex].add(aggOrder);
    }
    return fills;
  }

  /**
   * Place a modify order request in the book.
   *
   * @param req object containing the order to modify and the username of whoever
   *            submitted the request
   * @return the response validating that the modification succeeded
   */
  @Override
  public OrderBookImpl.PlaceOrderResponse modifyOrder(
          String orderId, boolean isCaseManager, OrderBookProtos.ModifyOrderRequest req)
          throws InvalidInputException, OperationNotPermittedException {

    // The new order is validated before the old one is removed, so an invalid modify keeps the
    // original resting. The replacement takes the new orderId, loses time priority and may trade
    // immediately.
    validateOrder(req.getNewOrder(), isCaseManager);
    InternalOrder o = getOrderById(req.getOrderId());

    //if username didn't match, bail
    if (!o.getCompetitorName().equals(req.getCompetitor().getUsername())) {
      throw new OperationNotPermittedException("Any old person can't modify this order!");
    }

    //replace old order by removing and resubmitting new order
    removeOrderFromBook(req.getOrderId());
    return placeOrder(orderId, isCaseManager, OrderBookProtos.PlaceOrderRequest.newBuilder()
            .setCompetitor(req.getCompetitor())
            .setOrder(req.getNewOrder())
            .build());
  }

  @Data
  @Accessors(chain = true)
  public static class CancelOrderResponse {
    String orderId;
    Long timestampProcessed;
  }

  /**
   * Cancel an order.
   *
   * @param req object containing the order to cancel and the username of whoever
   *            submitted the request
   * @return order ID of the cancelled order and a timestamp that it was processed
   */
  @Override
  public OrderBookImpl.CancelOrderResponse cancelOrder(
          OrderBookProtos.CancelOrderRequest req) throws OperationNotPermittedException {
    InternalOrder o;
    try {
      // An unknown id on cancel is reported as not permitted rather than as bad input.
      o = getOrderById(req.getOrderId());
    }
    catch (InvalidInputException e) {
      throw new OperationNotPermittedException(e.getMessage());
    }
    if (!o.getCompetitorName().equals(req.getCompetitor().getUsername())) {
      throw new OperationNotPermittedException("Any old person can't cancel this order!");
    }
    removeOrderFromBook(req.getOrderId());
    return new OrderBookImpl.CancelOrderResponse()
            .setOrderId(req.getOrderId())
            .setTimestampProcessed(Instant.now().toEpochMilli());
  }

  /**
   * Callers look up the order and check the owner first. An id not on the book throws
   * IllegalArgumentException.
   */
  private void removeOrderFromBook(String orderId) {
    Integer level = orderIdToLevel.get(orderId);
    if (level == null) {
      throw new IllegalArgumentException(String.format("No such order: %s", orderId));
    }
    PriceLevel removedFromLevel = book[level];
    InternalOrder removedOrder = removedFromLevel.remove(orderId);
    // A price leaves its heap only when its level becomes empty. It is matched by value, as the
    // heap's entry may be written at another scale than the removed order's price.
    if (removedFromLevel.isEmpty()) {
      if (removedOrder.getSide() == OrderSide.BID) {
        bidPrices.removeIf(px -> px.compareTo(removedOrder.getPrice()) == 0);
      }
      else {
        askPrices.removeIf(px -> px.compareTo(removedOrder.getPrice()) == 0);
      }
    }
    orderIdToLevel.remove(orderId);

  }

  /**
   * Finds only resting orders. Filled or cancelled ids are not in the map.
   */
  InternalOrder getOrderById(String id) throws InvalidInputException {
    Integer priceLevel = orderIdToLevel.get(id);
    if (priceLevel == null) {
      throw new InvalidInputException("Order id not found");
    }
    return book[priceLevel].getOrderById(id);
  }

  PL getOrdersAtPrice(BigDecimal price) {
    int level;
    try {
      level = getIndexForPrice(price);
    }
    catch (InvalidInputException e) {
      throw new IllegalArgumentException("Unable to get index for price", e);
    }
    return book[level];
  }

  /**
   * Returns the book's own queue, so changing it changes the book.
   */
  PriorityQueue<BigDecimal> getBidLevels() {
    return bidPrices;
  }

  PriorityQueue<BigDecimal> getAskLevels() {
    return askPrices;
  }

  int getNumOrdersInBook() {
    return orderIdToLevel.size();
  }

  @Override
  public BookUpdate constructBookUpdate() {
    // Streaming a PriorityQueue is not ordered, hence the sort. Bids come out high to low and asks
    // low to high.
    List<BookUpdate.Level> bids = bidPrices.stream().sorted(bidPrices.comparator())
            .map(px -> new BookUpdate.Level().setPx(px).setQty(getOrdersAtPrice(px).getTotalSize()))
            .collect(Collectors.toList());

    List<BookUpdate.Level> asks = askPrices.stream().sorted(askPrices.comparator())
            .map(px -> new BookUpdate.Level().setPx(px).setQty(getOrdersAtPrice(px).getTotalSize()))
            .collect(Collectors.toList());
    // Mid stays null unless both sides have a level.
    BigDecimal mid = null;
    if (bidPrices.size() > 0 && askPrices.size() > 0) {
      // The result keeps the scale of the sum. Example: bid 1.00 and ask 1.25 give 2.25 / 2 =
      // 1.125, which HALF_EVEN rounds to 1.12.
      mid = bidPrices.peek().add(askPrices.peek())
              .divide(new BigDecimal(2), RoundingMode.HALF_EVEN);
    }
    return new BookUpdate().setAsset(assetCode).setBids(bids).setAsks(asks).setMid(mid)
            .setTimestamp(Instant.now().toEpochMilli());
  }
}
