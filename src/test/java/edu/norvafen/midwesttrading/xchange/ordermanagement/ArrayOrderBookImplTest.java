/*
 * Runs the array-backed order book, whose prices lie on a fixed tick grid, through the same place,
 * match, modify and cancel behaviour that OrderBookImplTest checks. It reuses that class's request
 * builders and fill formatter. The book spans 1.00 to 2.00 in 0.25 ticks, so five prices, with a
 * size limit of 100, no restricted order types and FIFO levels. The later tests cover prices
 * written at two decimal scales, and the grid's refusal of prices and tick sizes that do not fit.
 */
package edu.norvafen.midwesttrading.xchange.ordermanagement;

import static edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBookImplTest.cancel;
import static edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBookImplTest.filled;
import static edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBookImplTest.modify;
import static edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBookImplTest.order;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderSide;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderType;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArrayOrderBookImplTest {

  /**
   * A fresh book per test method, since JUnit creates a new instance for each.
   */
  ArrayOrderBookImpl<FifoPriceLevel> book = new ArrayOrderBookImpl<>("ABC", new BigDecimal("1.00"),
      new BigDecimal("2.00"), new BigDecimal("0.25"), 100, List.of(), FifoPriceLevel::new);

  @Test
  void theGridBookMatchesRestsModifiesAndCancelsLikeTheOrderBookContract() throws Exception {
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 10, "1.75"));
    book.placeOrder("a2", false, order("a", OrderSide.ASK, OrderType.LIMIT, 10, "1.50"));
    book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 5, "1.00"));

    // The bid at 1.75 takes a2's 10 at 1.50 before 5 of a1 at 1.75, so the better price wins over
    // earlier time. The aggressor's fill is listed last.
    assertThat(filled(book.placeOrder("c1", false, order("c", OrderSide.BID, OrderType.LIMIT, 15, "1.75"))
        .getFills())).containsExactly("a:10", "a:5", "c:15");
    BookUpdate update = book.constructBookUpdate();
    // After the sweep, only a1's remaining 5 at 1.75 is on the ask side.
    assertThat(update.getAsks()).extracting(BookUpdate.Level::getPx).containsExactly(new BigDecimal("1.75"));
    // The mid of best bid 1.00 and best ask 1.75 is 1.375, expected as 1.38. isEqualByComparingTo
    // ignores scale.
    assertThat(update.getMid()).isEqualByComparingTo("1.38");

    // c does not own b1, so the modify is refused.
    assertThatThrownBy(() -> book.modifyOrder("x", false, modify("c", "b1", 5, "1.25")))
        .isInstanceOf(OperationNotPermittedException.class);
    // The modify moves b's order to 1.25 with quantity 7 under the new id b2, which empties the
    // 1.00 level.
    book.modifyOrder("b2", false, modify("b", "b1", 7, "1.25"));
    assertThat(book.getOrdersAtPrice(new BigDecimal("1.25")).getOrderById("b2").getQty()).isEqualTo(7);
    assertThat(book.getOrdersAtPrice(new BigDecimal("1.00")).isEmpty()).isTrue();

    // Only a may cancel a1. Afterwards the ask side is empty and b2 is the one order left.
    assertThatThrownBy(() -> book.cancelOrder(cancel("b", "a1"))).isInstanceOf(OperationNotPermittedException.class);
    book.cancelOrder(cancel("a", "a1"));
    assertThat(book.getAskLevels()).isEmpty();
    assertThat(book.getNumOrdersInBook()).isEqualTo(1);
  }

  @Test
  void aLevelWhosePricesAreWrittenAtTwoScalesLeavesTheBookWithItsLastOrder() throws Exception {
    // 1.5 and 1.50 are the same price at different scales, and both orders must be found and
    // cancelled.
    book.placeOrder("b1", false, order("b", OrderSide.BID, OrderType.LIMIT, 5, "1.5"));
    book.placeOrder("b2", false, order("b", OrderSide.BID, OrderType.LIMIT, 5, "1.50"));
    book.placeOrder("a1", false, order("a", OrderSide.ASK, OrderType.LIMIT, 5, "2.00"));
    book.cancelOrder(cancel("b", "b1"));
    book.cancelOrder(cancel("b", "b2"));

    // With no bids left, the mid is null even though a1 still rests at 2.00.
    assertThat(book.constructBookUpdate().getBids()).isEmpty();
    assertThat(book.constructBookUpdate().getMid()).isNull();
  }

  @Test
  void theGridRefusesPricesOffItAndRangesThatAreNotWholeTicks() {
    // 1.10 lies between the 1.00 and 1.25 ticks, off the grid.
    assertThatThrownBy(() -> book.placeOrder("x", false, order("x", OrderSide.BID, OrderType.LIMIT, 5, "1.10")))
        .isInstanceOf(InvalidInputException.class).hasMessageContaining("at a tick");
    // 2.25 is one tick above the 2.00 maximum.
    assertThatThrownBy(() -> book.placeOrder("x", false, order("x", OrderSide.BID, OrderType.LIMIT, 5, "2.25")))
        .isInstanceOf(InvalidInputException.class).hasMessageContaining("between");
    // A 0.3 tick does not divide the 1.00 range evenly, and a 0.4 tick gives 2.5 ticks, so
    // construction fails with IllegalArgumentException in both cases.
    assertThatThrownBy(() -> new ArrayOrderBookImpl<>("ABC", new BigDecimal("1.00"), new BigDecimal("2.00"),
        new BigDecimal("0.3"), 100, List.of(), FifoPriceLevel::new)).isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> new ArrayOrderBookImpl<>("ABC", new BigDecimal("1.00"), new BigDecimal("2.00"),
        new BigDecimal("0.4"), 100, List.of(), FifoPriceLevel::new)).isInstanceOf(IllegalArgumentException.class);
  }
}
