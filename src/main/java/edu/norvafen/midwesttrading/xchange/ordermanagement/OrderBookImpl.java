/*
 * A single-asset order book that checks incoming orders, matches them against the opposite side
 * best price first, and rests any unfilled LIMIT remainder at its limit price. Three structures
 * must stay in step: a priority queue of listed prices per side, a map from price to level object
 * made by the supplied factory, and a map from order id to price used by cancel, modify and
 * lookup. placeOrder validates, then sends LIMIT orders through placeLimitOrder, which matches
 * first, and every other type straight to executeImmediately. constructBookUpdate reads the queues
 * and levels to build a best-first snapshot with a mid price.
 */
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

public class OrderBookImpl<PL extends PriceLevel> implements OrderBook {

    /**
     * Bounds and tick that validateOrder checks every LIMIT and IOC price against.
     */
    private BigDecimal minPrice, maxPrice, tickSize;

    /**
     * A price leaves its queue as soon as its level empties, whether by matching or by cancel.
     */
    private PriorityQueue<BigDecimal> bidPrices, askPrices;
    /**
     * Keys compare with BigDecimal.equals, which counts scale, so 10.0 and 10.00 are separate
     * levels.
     */
    private HashMap<BigDecimal, PL> book;

    // dual structure for fast lookup of which price level an order resides at
    private HashMap<String, BigDecimal> orderIdToLevel;

    private String assetCode;
    /**
     * Largest quantity accepted per order; case-manager orders may exceed it.
     */
    private int orderSizeLimit;
    /**
     * Order types rejected for this asset unless the order comes from the case manager.
     */
    private List<OrderBookProtos.Order.OrderType> orderTypeRestrictions;

    /**
     * Called once per newly listed price, so the caller chooses how each level allocates fills.
     */
    private Supplier<PL> priceLevelSupplier;

    /**
     * CONSTRUCTORS
     */
    public OrderBookImpl(String assetCode, BigDecimal minPrice, BigDecimal maxPrice, BigDecimal tickSize,
                         int orderSizeLimit,
                         List<OrderBookProtos.Order.OrderType> orderTypeRestrictions,
                         Supplier<PL> priceLevelSupplier) throws IllegalArgumentException {
        this.assetCode = assetCode;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.tickSize = tickSize;
        this.orderSizeLimit = orderSizeLimit;
        this.orderTypeRestrictions = orderTypeRestrictions;
        this.priceLevelSupplier = priceLevelSupplier;

        // highest bid is best
        this.bidPrices = new PriorityQueue<>(5, (a, b) -> -(a.compareTo(b)));
        // lowest ask is best
        this.askPrices = new PriorityQueue<>(5, BigDecimal::compareTo);

        this.book = new HashMap<>();
        this.orderIdToLevel = new HashMap<>();
    }

    /**
     * CLEAN CODING HELPERS
     */

    /**
     * Validate that there are as many price levels as expected
     * @return the number of price levels for this asset
     */
    private int validateParameters(String assetCode, BigDecimal minPrice, BigDecimal maxPrice, BigDecimal tickSize)
            throws IllegalArgumentException {
        if (assetCode.length() < 1) {
            throw new IllegalArgumentException("Asset code must not be empty string");
        }
        if (maxPrice.compareTo(minPrice) <= 0) {
            throw new IllegalArgumentException("maxPrice must be greater than minPrice");
        }
        try {
            // Example: min 1.00, max 2.00, tick 0.25 gives 1.00 / 0.25 = 4 exactly, so 5 levels;
            // tick 0.3 leaves a remainder, and UNNECESSARY throws ArithmeticException.
            return 1 + maxPrice.subtract(minPrice).divide(tickSize, RoundingMode.UNNECESSARY).intValue();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("(maxPrice - minPrice) must be divisible by tick size");
        }
    }

    /**
     * The case-manager flag lifts only the size limit and the type restrictions; asset, positive
     * quantity, tick and range checks apply to everyone.
     */
    private void validateOrder(OrderBookProtos.Order order, boolean isCaseManager) throws InvalidInputException {
        if (!order.getAsset().equals(this.assetCode)) {
            throw new InvalidInputException("Order was placed in the incorrect book");
        }
        if (order.getQuantity() <= 0 || (order.getQuantity() > this.orderSizeLimit && !isCaseManager)) {
            throw new InvalidInputException(String.format(
                    "Order qty %d must be positive and within appropriate limits", order.getQuantity()));
        }
        if (this.orderTypeRestrictions.contains(order.getType()) && !isCaseManager) {
            throw new InvalidInputException(String.format("Order type for %s cannot be %s", this.assetCode,
                    order.getType().name()));
        }
        // check limit order validity
        if (order.getType() == OrderBookProtos.Order.OrderType.LIMIT ||
                order.getType() == OrderBookProtos.Order.OrderType.IOC) {
            if (order.getPrice().equals("")) {
                throw new InvalidInputException("Limit/IOC orders must always have a price");
            }
            BigDecimal price;
            try {
                price = new BigDecimal(order.getPrice());
            } catch (NumberFormatException e) {
                throw new InvalidInputException("Unable to parse order price as decimal");
            }
            // check correct price increment
            try {
                // Scale 0 demands a whole number of ticks above minPrice: with min 1.00 and tick
                // 0.25, 1.75 gives 3 and passes, 1.60 gives 2.4 and throws.
                price.subtract(this.minPrice).divide(this.tickSize, 0, RoundingMode.UNNECESSARY);
            } catch (ArithmeticException e) {
                throw new InvalidInputException("Price must be at a tick");
            }
            // check price is within the allowed range
            if (price.compareTo(this.minPrice) < 0 || price.compareTo(this.maxPrice) > 0) {
                // Both bounds are inclusive.
                throw new InvalidInputException("Price must be between mid and max");
            }
        }
    }

    /**
     * Lombok generates the accessors, and chained setters return this so the response is built in
     * one expression.
     */
    @Data
    @Accessors(chain = true)
    public static class PlaceOrderResponse {
        String orderId;
        ArrayList<Fill> fills;
        Long timestampProcessed;
    }

    @Override
    public PlaceOrderResponse placeOrder(String orderId, boolean isCaseManager, OrderBookProtos.PlaceOrderRequest req)
            throws InvalidInputException {

        // validate that the order is kosher (good price, no invalid perms, etc.)
        validateOrder(req.getOrder(), isCaseManager);

        // parse protobuf
        InternalOrder internalOrder = InternalOrder.fromRequest(orderId, req.getCompetitor().getUsername(), req.getOrder());

        ArrayList<Fill> fills;
        // Only LIMIT orders can rest; for other types any quantity left after matching is dropped.
        if (internalOrder.getType() == OrderType.LIMIT) {
            fills = placeLimitOrder(internalOrder);
        }
        else {
            fills = executeImmediately(internalOrder);
        }

        return new PlaceOrderResponse()
                .setTimestampProcessed(Instant.now().toEpochMilli())
                .setFills(fills)
                .setOrderId(internalOrder.getId());
    }

    private ArrayList<Fill> executeImmediately(InternalOrder aggOrder) throws InvalidInputException {

        // Insertion-ordered map from each price reached to the quantity filled there, handed to
        // Fill.fromAggressorOrder.
        LinkedHashMap<BigDecimal, Integer> aggMatches = new LinkedHashMap<>();
        ArrayList<Fill> fills = new ArrayList<>();

        // A bid aggressor walks the asks from lowest up, an ask aggressor walks the bids from
        // highest down.
        PriorityQueue<BigDecimal> counterpartyLevels = aggOrder.getSide() == OrderSide.BID ? askPrices : bidPrices;

        int prevAggressorQty = aggOrder.getQty();

        BigDecimal bestPx = counterpartyLevels.peek();

        // For LIMIT and IOC, the counterparty comparator is at least zero only while the limit
        // crosses the best price: a bid at 10.25 fills against asks 10.00 and 10.25 and stops at
        // 10.50. Other types sweep until filled or the side is empty.
        boolean stopCheck = aggOrder.getType() == OrderType.IOC || aggOrder.getType() == OrderType.LIMIT;
        while (aggOrder.getQty() > 0 && bestPx != null
                && (!stopCheck || counterpartyLevels.comparator().compare(aggOrder.getPrice(), bestPx) >= 0)) {

            PL level = this.book.get(bestPx);
            ArrayList<Fill> levelFills = level.match(aggOrder);
            fills.addAll(levelFills);
            // Quantity filled here is the drop in remaining quantity: 100 before and 60 after
            // records 40 at this price.
            aggMatches.put(bestPx, prevAggressorQty - aggOrder.getQty());
            prevAggressorQty = aggOrder.getQty();

            for (Fill fill : levelFills) {
                if (fill.getRemainingQty() == 0) {
                    // Fully filled resting orders leave the id map, so a later cancel or lookup
                    // reports them as unknown.
                    orderIdToLevel.remove(fill.getOrderId());
                }
            }
            // remove empty level
            if (level.isEmpty()) {
                // remove() drops the head, which is bestPx; the emptied level object stays in book
                // and is listed again when an order next rests at that price.
                counterpartyLevels.remove();
                bestPx = counterpartyLevels.peek();
            }
        }

        // The aggressor's own fill is appended after all resting-order fills, and only when
        // something matched.
        if (fills.size() > 0) {
            // there is also an aggressor fill
            Fill aggressorFill = Fill.fromAggressorOrder(aggOrder, aggMatches);
            fills.add(aggressorFill);
        }

        return fills;
    }

    /**
     * Matching first means a crossing limit trades against the opposite side instead of resting
     * across it.
     */
    private ArrayList<Fill> placeLimitOrder(InternalOrder aggOrder) throws InvalidInputException {

        // execute immediately
        ArrayList<Fill> fills = executeImmediately(aggOrder);

        // add the rest of the order to the book
        if (aggOrder.getQty() > 0) {
            BigDecimal px = aggOrder.getPrice();
            // An existing level, including one emptied by matching, is reused rather than
            // replaced.
            if (!this.book.containsKey(px)) {
                this.book.put(px, this.priceLevelSupplier.get());
            }
            // an empty level is not yet listed among the side's prices
            if (this.book.get(px).isEmpty()) {
                if (aggOrder.getSide() == OrderSide.BID) {
                    this.bidPrices.add(px);
                }
                else {
                    this.askPrices.add(px);
                }
            }
            // The id map and the level are both updated so that cancel and lookup can find the
            // resting order.
            this.orderIdToLevel.put(aggOrder.getId(), px);
            this.book.get(px).add(aggOrder);
        }

        return fills;
    }

    /**
     * Modify an order using cancel+replace mechanics
     */
    @Override
    public PlaceOrderResponse modifyOrder(String orderId, boolean isCaseManager, OrderBookProtos.ModifyOrderRequest req)
            throws InvalidInputException, OperationNotPermittedException {

        // The replacement is validated before the original is touched, so an invalid request
        // leaves the original resting.
        validateOrder(req.getNewOrder(), isCaseManager);

        // An unknown id throws InvalidInputException here.
        InternalOrder o = getOrderById(req.getOrderId());

        // check if user can update this order
        if (!o.getCompetitorName().equals(req.getCompetitor().getUsername())) {
            throw new OperationNotPermittedException("Any old person can't modify this order!");
        }

        // update (destructive)
        removeOrderFromBook(req.getOrderId());
        // Cancel-then-place: the replacement gets the new orderId, loses its old queue position
        // and may trade at once.
        return placeOrder(orderId, isCaseManager,
                OrderBookProtos.PlaceOrderRequest.newBuilder()
                        .setCompetitor(req.getCompetitor())
                        .setOrder(req.getNewOrder()).build());
    }

    @Data
    @Accessors(chain = true)
    public static class CancelOrderResponse {
        String orderId;
        Long timestampProcessed;
    }

    /**
     * Cancels an order if the user has the permission to do so
     */
    @Override
    public CancelOrderResponse cancelOrder(OrderBookProtos.CancelOrderRequest req) throws OperationNotPermittedException {
        InternalOrder o;
        try {
            o = getOrderById(req.getOrderId());
        } catch (InvalidInputException e) {
            // An unknown id is reported as a permission failure, so cancel callers handle one
            // exception type.
            throw new OperationNotPermittedException(e.getMessage());
        }

        // check if user can cancel this order
        if (!o.getCompetitorName().equals(req.getCompetitor().getUsername())) {
            throw new OperationNotPermittedException("Any old person can't cancel this order!");
        }

        // remove from fast in-memory matching engine
        removeOrderFromBook(req.getOrderId());

        return new CancelOrderResponse()
                .setOrderId(req.getOrderId())
                .setTimestampProcessed(Instant.now().toEpochMilli());
    }

    private void removeOrderFromBook(String orderId) {
        BigDecimal level = orderIdToLevel.get(orderId);
        if (level == null) {
            // Unchecked, unlike the checked exceptions thrown by the public methods.
            throw new IllegalArgumentException(String.format("No such order: %s", orderId));
        }
        if (!book.containsKey(level)) {
            throw new IllegalArgumentException(String.format("Order level does not exist: %s", level.toString()));
        }

        InternalOrder removedOrder = book.get(level).remove(orderId);

        // clear price level of this order
        if (book.get(level).isEmpty()) {
            // The queue is searched with equals on the order's price, so only an order whose price
            // matches the level key by value and scale is unlisted.
            if (removedOrder.getSide() == OrderSide.BID) {
                this.bidPrices.remove(removedOrder.getPrice());
            }
            else {
                this.askPrices.remove(removedOrder.getPrice());
            }
            // Unlike an emptied level after matching, a level emptied by cancel is dropped, and
            // the next order at that price gets a fresh level from the supplier.
            book.remove(level);
        }
        // clear order mapping
        orderIdToLevel.remove(orderId);
    }

    /**
     * GETTERS
     */

    InternalOrder getOrderById(String id) throws InvalidInputException {
        // find relevant level
        BigDecimal level = orderIdToLevel.get(id);
        if (level == null) {
            // Thrown for ids never placed and for ids already filled or cancelled.
            throw new InvalidInputException("Order id not found");
        }
        // find order at that level
        return book.get(level).getOrderById(id);
    }

    /**
     * A level emptied by matching is still present and is returned rather than rejected.
     */
    PL getOrdersAtPrice(BigDecimal price) {
        if (book.containsKey(price)) {
            return book.get(price);
        }
        throw new IllegalArgumentException("No orders at specified price");
    }

    /**
     * Returns the live queue, so changes made through it change the book.
     */
    PriorityQueue<BigDecimal> getBidLevels() {
        return bidPrices;
    }

    PriorityQueue<BigDecimal> getAskLevels() {
        return askPrices;
    }

    /**
     * Counts resting orders, since filled and cancelled ids are removed from the map.
     */
    int getNumOrdersInBook() {
        return orderIdToLevel.size();
    }

    @Override
    public BookUpdate constructBookUpdate() {
        // A PriorityQueue stream is not in priority order, so sorting with the queue's own
        // comparator gives bids descending and asks ascending.
        List<BookUpdate.Level> bids = bidPrices.stream()
                .sorted(bidPrices.comparator())
                .map(px -> new BookUpdate.Level()
                        .setPx(px)
                        .setQty(getOrdersAtPrice(px).getTotalSize()))
                .collect(Collectors.toList());
        List<BookUpdate.Level> asks = askPrices.stream()
                .sorted(askPrices.comparator())
                .map(px -> new BookUpdate.Level()
                        .setPx(px)
                        .setQty(getOrdersAtPrice(px).getTotalSize()))
                .collect(Collectors.toList());
        // Stays null when either side has no listed price.
        BigDecimal mid = null;
        if (bidPrices.size() > 0 && askPrices.size() > 0) {
            // The result keeps the scale of the sum: 10.00 + 10.25 = 20.25, halved to 10.125,
            // rounds half-even to 10.12.
            mid = bidPrices.peek().add(askPrices.peek()).divide(new BigDecimal(2), RoundingMode.HALF_EVEN);
        }

        return new BookUpdate()
                .setAsset(assetCode)
                .setBids(bids)
                .setAsks(asks)
                .setMid(mid)
                .setTimestamp(Instant.now().toEpochMilli());
    }
}
