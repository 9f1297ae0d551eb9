/*
 * Specifies the order book contract on OrderBookImpl with FIFO and pro-rata price levels. It
 * covers how an incoming order fills against resting ones, what rests afterwards, how the mid and
 * level snapshots look, which requests are refused, and who may modify or cancel. Each test builds
 * its own book over 1.00 to 200.00 in 0.05 ticks, with a size limit of 100 and IOC restricted for
 * competitors. The static helpers build protobuf requests for asset ABC and flatten fills, and
 * ArrayOrderBookImplTest imports them so both books are driven the same way.
 */
package edu.norvafen.midwesttrading.xchange.ordermanagement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import edu.norvafen.midwesttrading.xchange.CompetitorProtos;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderSide;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderType;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.Fill;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OrderBookImplTest {

  /**
   * The price travels as a string. The tests pass an empty string for market orders and for the
   * missing-price check.
   */
  static OrderBookProtos.PlaceOrderRequest order(String user, OrderSide side, OrderType type, int qty, String px) {
    return OrderBookProtos.PlaceOrderRequest.newBuilder()
        .setCompetitor(CompetitorProtos.CompetitorCredentials.newBuilder().setUsername(user))
        .setOrder(OrderBookProtos.Order.newBuilder().setAsset("ABC").setSide(side).setType(type)
            .setQuantity(qty).setPrice(px))
        .build();
  }

  /**
   * IOC is the one restricted type, so competitors are refused it while a call with isCaseManager
   * true may send it. The level supplier picks FIFO or pro-rata matching.
   */
  static <PL extends PriceLevel> OrderBookImpl<PL> book(Supplier<PL> levels) {
    return new OrderBookImpl<>("ABC", new BigDecimal("1.00"), new BigDecimal("200.00"), new BigDecimal("0.05"),
        100, List.of(OrderType.IOC), levels);
  }

  /** username:qty filled, in the order the fills come out */
  static List<String> filled(List<Fill> fills) {
    // getTotalFilledQty sums a fill across every price it traded at, so the aggressor shows one
    // entry even when it crossed several levels.
    return fills.stream().map(f -> f.getUsername() + ":" + f.getTotalFilledQty()).collect(Collectors.toList());
  }

  @Test
  void fifoFillsBestPriceFirstThenTimeAndRestsTheLimitRemainder() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 10, "101.00"));
    book.placeOrder("b1", false, order("b", OrderSide.ASK, OrderType.LIMIT, 10, "100.00"));
    book.placeOrder("c1", false, order("c", OrderSide.ASK, OrderType.LIMIT, 10, "100.00"));

    // The bid at 101.00 can reach every ask, 30 in all, against a quantity of 35.
    List<Fill> fills = book.placeOrder("d1", false, order("d", OrderSide.BID, OrderType.LIMIT, 35, "101.00")).getFills();

    // b and c at 100.00 fill before a at 101.00 on price, and b before c on arrival. The
    // aggressor's fill comes last.
    assertThat(filled(fills)).containsExactly("b:10", "c:10", "a:10", "d:30");
    Fill aggressor = fills.get(3);
    assertThat(aggressor.isAggressor()).isTrue();
    // The aggressor's trades are grouped by price: 20 at 100.00 and 10 at 101.00.
    assertThat(aggressor.getTrades()).containsExactly(
        org.assertj.core.api.Assertions.entry(new BigDecimal("100.00"), 20),
        org.assertj.core.api.Assertions.entry(new BigDecimal("101.00"), 10));
    // The unfilled 5 of the limit order rests and is the only order left in the book.
    assertThat(aggressor.getRemainingQty()).isEqualTo(5);

    BookUpdate update = book.constructBookUpdate();
    assertThat(update.getAsks()).isEmpty();
    assertThat(update.getBids()).extracting(BookUpdate.Level::getQty).containsExactly(5);
    assertThat(book.getNumOrdersInBook()).isEqualTo(1);
  }

  @Test
  void partialFillLeavesTheRestingOrderWithItsPriority() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    // Two bids at the same price, with a arriving first.
    book.placeOrder("a1", false, order("a", OrderSide.BID, OrderType.LIMIT, 10, "99.00"));
    book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 10, "99.00"));

    // The ask at 98.00 crosses the 99.00 bids and needs only 4, all taken from a.
    List<Fill> fills = book.placeOrder("s1", false, order("s", OrderSide.ASK, OrderType.LIMIT, 4, "98.00")).getFills();

    assertThat(filled(fills)).containsExactly("a:4", "s:4");
    // a keeps 6 in its place in the queue, so the level totals 6 + 10 = 16.
    assertThat(fills.get(0).getRemainingQty()).isEqualTo(6);
    BookUpdate update = book.constructBookUpdate();
    assertThat(update.getBids()).extracting(BookUpdate.Level::getQty).containsExactly(16);
    // The resting order is reduced in place under its original id a1, not replaced.
    assertThat(book.getOrdersAtPrice(new BigDecimal("99.00")).getOrderById("a1").getQty()).isEqualTo(6);
  }

  @Test
  void marketAndIocNeverRestAndIocStopsAtItsPrice() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 5, "100.00"));
    book.placeOrder("a2", false, order("a", OrderSide.ASK, OrderType.LIMIT, 5, "101.00"));
    book.placeOrder("a3", false, order("a", OrderSide.ASK, OrderType.LIMIT, 5, "102.00"));

    // IOC is restricted for competitors in this book, so only the case manager may send one
    List<Fill> ioc = book.placeOrder("i1", true, order("cm", OrderSide.BID, OrderType.IOC, 20, "101.00")).getFills();
    // The IOC at 101.00 takes 5 at 100.00 and 5 at 101.00 and stops before 102.00. Its remaining
    // 10 is dropped instead of resting.
    assertThat(filled(ioc)).containsExactly("a:5", "a:5", "cm:10");
    assertThat(ioc.get(2).getRemainingQty()).isEqualTo(10);

    // A market order carries no price and takes whatever is on the far side; only a3's 5 at 102.00
    // is left.
    List<Fill> market = book.placeOrder("m1", false, order("m", OrderSide.BID, OrderType.MARKET, 20, "")).getFills();
    assertThat(filled(market)).containsExactly("a:5", "m:5");
    // The 15 that the market order cannot fill is discarded, leaving the book empty.
    assertThat(market.get(1).getRemainingQty()).isEqualTo(15);

    assertThat(book.getNumOrdersInBook()).isZero();
    assertThat(book.constructBookUpdate().getBids()).isEmpty();
    // Against an empty far side, a market order returns no fills at all, not even an aggressor
    // entry.
    assertThat(book.placeOrder("m2", false, order("m", OrderSide.BID, OrderType.MARKET, 5, "")).getFills()).isEmpty();
  }

  @Test
  void midIsKeptOnlyWhenBothSidesHaveOrders() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 5, "99.00"));
    // With bids only, there is no mid.
    assertThat(book.constructBookUpdate().getMid()).isNull();
    book.placeOrder("b2", false, order("b", OrderSide.BID, OrderType.LIMIT, 5, "98.00"));
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 5, "100.00"));

    BookUpdate update = book.constructBookUpdate();
    // The mid is (99.00 + 100.00) / 2 = 99.50, from the best bid and best ask; the 98.00 bid plays
    // no part.
    assertThat(update.getMid()).isEqualByComparingTo("99.50");
    // Bid levels are listed best first, from the highest price down.
    assertThat(update.getBids()).extracting(BookUpdate.Level::getPx).containsExactly(
        new BigDecimal("99.00"), new BigDecimal("98.00"));
  }

  @Test
  void proRataFillsTheTopOrderThenSharesAndGivesTheRemainderFifo() throws Exception {
    OrderBookImpl<ProRataPriceLevel> book = book(ProRataPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 10, "100.00"));
    book.placeOrder("b1", false, order("b", OrderSide.ASK, OrderType.LIMIT, 15, "100.00"));
    book.placeOrder("c1", false, order("c", OrderSide.ASK, OrderType.LIMIT, 15, "100.00"));

    // 10 to the top order, 15 shared over 30 resting: 7 and 7, and the last 1 to b in time order
    List<Fill> fills = book.placeOrder("d1", false, order("d", OrderSide.BID, OrderType.LIMIT, 25, "100.00")).getFills();

    // Each resting order reports its own share, a:10, b:8 and c:7, and the aggressor's 25 fills in
    // full with nothing left to rest.
    assertThat(filled(fills)).containsExactly("a:10", "b:8", "c:7", "d:25");
    assertThat(fills.get(1).getTrades()).containsEntry(new BigDecimal("100.00"), 8);
    // b had 15 and traded 8, so 7 remains. c keeps 8, and the level shows 7 + 8 = 15.
    assertThat(fills.get(1).getRemainingQty()).isEqualTo(7);
    assertThat(book.constructBookUpdate().getAsks()).extracting(BookUpdate.Level::getQty).containsExactly(15);
  }

  @Test
  void proRataEmptiesTheLevelWhenTheAggressorIsLarger() throws Exception {
    OrderBookImpl<ProRataPriceLevel> book = book(ProRataPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.BID, OrderType.LIMIT, 10, "100.00"));
    book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 20, "100.00"));

    // The ask of 40 meets only 30 resting, so every order at 100.00 fills in full without any
    // sharing.
    List<Fill> fills = book.placeOrder("s1", false, order("s", OrderSide.ASK, OrderType.LIMIT, 40, "100.00")).getFills();

    assertThat(filled(fills)).containsExactly("a:10", "b:20", "s:30");
    BookUpdate update = book.constructBookUpdate();
    assertThat(update.getBids()).isEmpty();
    // The unfilled 10 of the limit ask rests at 100.00, now on the ask side.
    assertThat(update.getAsks()).extracting(BookUpdate.Level::getQty).containsExactly(10);
  }

  @Test
  void ordersThatBreakTheBookRulesAreRefused() {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    OrderBookProtos.PlaceOrderRequest valid = order("x", OrderSide.BID, OrderType.LIMIT, 5, "100.00");
    // A request for another asset is refused by the ABC book.
    assertRefused(book, false, valid.toBuilder().setOrder(valid.getOrder().toBuilder().setAsset("XYZ")).build(),
        "incorrect book");
    // Quantities 0 and 101 are both refused with the same message, so the check covers the size
    // limit of 100 as well as zero.
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 0, "100.00"), "must be positive");
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 101, "100.00"), "must be positive");
    // IOC from a competitor is refused because this book restricts that type.
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.IOC, 5, "100.00"), "cannot be IOC");
    // A limit order with an empty price is refused, unlike a market order.
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 5, ""), "must always have a price");
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 5, "abc"), "Unable to parse");
    // 100.03 is not a multiple of the 0.05 tick.
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 5, "100.03"), "at a tick");
    // 200.05 is one tick above the 200.00 maximum.
    assertRefused(book, false, order("x", OrderSide.BID, OrderType.LIMIT, 5, "200.05"), "Price must be between");
    // The price range binds the case manager too: 0.95 is below 1.00.
    assertRefused(book, true, order("x", OrderSide.BID, OrderType.LIMIT, 5, "0.95"), "Price must be between");
  }

  /**
   * Typed as the OrderBook interface, so the check fits any implementation. The order id is always
   * x1.
   */
  static void assertRefused(OrderBook book, boolean isCaseManager, OrderBookProtos.PlaceOrderRequest req, String message) {
    assertThatThrownBy(() -> book.placeOrder("x1", isCaseManager, req))
        .isInstanceOf(InvalidInputException.class).hasMessageContaining(message);
  }

  @Test
  void theCaseManagerMayExceedTheSizeLimit() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    // 150 is above the size limit of 100, yet the case-manager order is accepted and rests whole.
    book.placeOrder("x1", true, order("cm", OrderSide.BID, OrderType.LIMIT, 150, "100.00"));
    assertThat(book.constructBookUpdate().getBids()).extracting(BookUpdate.Level::getQty).containsExactly(150);
  }

  /**
   * The replacement order is always a bid limit order from the same user.
   */
  static OrderBookProtos.ModifyOrderRequest modify(String user, String orderId, int qty, String px) {
    return OrderBookProtos.ModifyOrderRequest.newBuilder()
        .setCompetitor(CompetitorProtos.CompetitorCredentials.newBuilder().setUsername(user))
        .setOrderId(orderId)
        .setNewOrder(order(user, OrderSide.BID, OrderType.LIMIT, qty, px).getOrder())
        .build();
  }

  /**
   * Cancel requests name the asset ABC together with the order id.
   */
  static OrderBookProtos.CancelOrderRequest cancel(String user, String orderId) {
    return OrderBookProtos.CancelOrderRequest.newBuilder()
        .setCompetitor(CompetitorProtos.CompetitorCredentials.newBuilder().setUsername(user))
        .setOrderId(orderId).setAsset("ABC").build();
  }

  @Test
  void modifyReplacesTheOrderUnderANewIdOnlyForItsOwner() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.BID, OrderType.LIMIT, 10, "99.00"));

    // b cannot modify a's order, and the owner check raises OperationNotPermittedException.
    assertThatThrownBy(() -> book.modifyOrder("b1", false, modify("b", "a1", 5, "98.00")))
        .isInstanceOf(OperationNotPermittedException.class);
    // The off-tick replacement price 98.03 is refused, and a1 stays untouched at quantity 10.
    assertThatThrownBy(() -> book.modifyOrder("a3", false, modify("a", "a1", 5, "98.03")))
        .isInstanceOf(InvalidInputException.class);
    assertThat(book.getOrderById("a1").getQty()).isEqualTo(10);

    // A successful modify returns the new id a2 and removes a1, so looking up a1 now raises
    // InvalidInputException.
    assertThat(book.modifyOrder("a2", false, modify("a", "a1", 5, "98.00")).getOrderId()).isEqualTo("a2");
    assertThatThrownBy(() -> book.getOrderById("a1")).isInstanceOf(InvalidInputException.class);
    BookUpdate update = book.constructBookUpdate();
    // The replacement rests at 98.00, and nothing remains at 99.00.
    assertThat(update.getBids()).extracting(BookUpdate.Level::getPx).containsExactly(new BigDecimal("98.00"));
    // Modifying the replaced id a1 again raises InvalidInputException, whereas cancelling an
    // unknown id raises OperationNotPermittedException.
    assertThatThrownBy(() -> book.modifyOrder("a4", false, modify("a", "a1", 5, "98.00")))
        .isInstanceOf(InvalidInputException.class);
  }

  @Test
  void cancelRemovesTheOrderOnlyForItsOwner() throws Exception {
    OrderBookImpl<FifoPriceLevel> book = book(FifoPriceLevel::new);
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 10, "101.00"));

    // Only the owner may cancel, and the cancel returns the id it removed.
    assertThatThrownBy(() -> book.cancelOrder(cancel("b", "a1"))).isInstanceOf(OperationNotPermittedException.class);
    assertThat(book.cancelOrder(cancel("a", "a1")).getOrderId()).isEqualTo("a1");
    // Removing the last order also drops its price level from the ask side.
    assertThat(book.getNumOrdersInBook()).isZero();
    assertThat(book.getAskLevels()).isEmpty();
    // A second cancel of a1 finds no order and is refused with OperationNotPermittedException.
    assertThatThrownBy(() -> book.cancelOrder(cancel("a", "a1"))).isInstanceOf(OperationNotPermittedException.class);
    // the emptied price can take orders again
    assertThat(book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 3, "101.00")).getFills()).isEmpty();
    // The bid rests whole at 101.00, the price the cancelled ask had used.
    assertThat(book.constructBookUpdate().getBids()).extracting(BookUpdate.Level::getQty).containsExactly(3);
  }
}
