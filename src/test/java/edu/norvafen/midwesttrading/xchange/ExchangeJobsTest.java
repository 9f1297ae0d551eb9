/*
 * Drives a running exchange end to end. One Spring Boot context is built from the test YAML with
 * an in-process gRPC server, reached through blocking and async stubs on one shared channel, and
 * its HTTP port serves the page and STOMP. The helpers register bots and place, modify and cancel
 * orders, while each update stream is collected into an Updates observer. Tests poll that observer
 * with eventually, because order status, fills and snapshots come back asynchronously on the
 * stream rather than in the call's response.
 */
package edu.norvafen.midwesttrading.xchange;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.fail;

import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.AwaitCaseStartRequest;
import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.AwaitCaseStartResponse;
import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.RegisterCompetitorRequest;
import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.RegisterCompetitorResponse;
import edu.norvafen.midwesttrading.xchange.CompetitorProtos.CompetitorCredentials;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos.ExchangeUpdate;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos.OrderStatusResponse;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderSide;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos.Order.OrderType;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.serviceimpls.GreekServiceImpl;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The jobs of the exchange as a bot and a case manager reach them over gRPC. The tests share one
 * exchange whose timeline repeats one round, so a test that needs empty books ends the round and
 * starts a fresh one; no test ends the last round, which would stop the JVM.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "config=src/test/resources/exchange-test.yaml",
    "grpc.server.port=-1",
    "grpc.server.in-process-name=exchange-test"})
class ExchangeJobsTest {

  /** Length of the test timeline */
  static final int ROUNDS = 20;

  // Shared by every test; the name given to the in-process builder must equal
  // grpc.server.in-process-name in the properties above.
  static ManagedChannel channel;
  static ExchangeServiceGrpc.ExchangeServiceBlockingStub exchange;
  static RoundManagerServiceGrpc.RoundManagerServiceBlockingStub roundManager;

  // Used to mint case manager credentials, which the round manager calls need.
  @Autowired
  ClientRegistryService registry;
  // Read directly to learn the round index and whether the timeline is running and a case is on.
  @Autowired
  TimelineStatus timeline;
  @Autowired
  ExchangeConfig config;

  @BeforeAll
  static void connect() {
    channel = InProcessChannelBuilder.forName("exchange-test").build();
    exchange = ExchangeServiceGrpc.newBlockingStub(channel);
    roundManager = RoundManagerServiceGrpc.newBlockingStub(channel);
  }

  @AfterAll
  static void disconnect() {
    channel.shutdownNow();
  }

  // ---------------------------------------------------------------- helpers

  static <T> T eventually(Supplier<T> value) {
    // Polls every 50 ms for up to 10 s. A null or Boolean.FALSE result means "not yet", so the
    // same helper waits for a boolean condition or for a matching object to appear, and returns
    // the first other value.
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      T v = value.get();
      if (v != null && !Boolean.FALSE.equals(v)) {
        return v;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    // fail throws an AssertionError, so this return never completes; it only gives the method its
    // type.
    return fail("not reached in 10 s");
  }

  static CompetitorCredentials creds(String name) {
    // The password is derived from the name, so two calls with one name give equal credentials,
    // which registered and later re-registration checks rely on.
    return CompetitorCredentials.newBuilder().setUsername(name).setPassword("pw-" + name).build();
  }

  static RegisterCompetitorResponse register(CompetitorCredentials c) {
    return exchange.registerCompetitor(RegisterCompetitorRequest.newBuilder().setCompetitor(c).build());
  }

  static CompetitorCredentials registered(String name) {
    // Demands SUCCESS, so a name such as "owner" can be used again by a later test only after a
    // round end that drops competitors, as freshCase does.
    assertThat(register(creds(name)).getStatus()).isEqualTo(RegisterCompetitorResponse.Status.SUCCESS);
    return creds(name);
  }

  static OrderBookProtos.Order order(String asset, OrderSide side, OrderType type, int qty, String px) {
    // MARKET orders pass an empty px, which InternalOrder.fromRequest turns into a null price.
    return OrderBookProtos.Order.newBuilder().setAsset(asset).setSide(side).setType(type).setQuantity(qty)
        .setPrice(px).build();
  }

  static OrderBookProtos.PlaceOrderResponse place(CompetitorCredentials c, OrderBookProtos.Order o) {
    return exchange.placeOrder(OrderBookProtos.PlaceOrderRequest.newBuilder().setCompetitor(c).setOrder(o).build());
  }

  /** Places a resting order and waits until the book has it, so that later orders meet it. */
  static String rest(Updates updates, CompetitorCredentials c, OrderBookProtos.Order o) {
    // The status goes to the placer's stream, so updates must be the stream of c; waiting for
    // SUCCESS means the book holds the order before the caller continues.
    String id = place(c, o).getOrderId();
    assertThat(updates.await(statusOf(id)).getOrderStatusResponse().getStatus()).isEqualTo(OrderStatusResponse.Status.SUCCESS);
    return id;
  }

  /** Every update a stream has received, which a test waits on. */
  static class Updates implements StreamObserver<ExchangeUpdate> {
    /**
     * gRPC threads append while the test thread streams over the list, so a copy-on-write list
     * lets both run without locking.
     */
    final List<ExchangeUpdate> received = new CopyOnWriteArrayList<>();
    /**
     * Written on a gRPC thread and read in the polling loop, so it is volatile.
     */
    volatile boolean completed;

    @Override
    public void onNext(ExchangeUpdate update) {
      received.add(update);
    }

    @Override
    public void onError(Throwable t) {
      // An error is counted as an end too, so a test waiting for the stream to close accepts
      // either way of closing.
      completed = true;
    }

    @Override
    public void onCompleted() {
      completed = true;
    }

    ExchangeUpdate await(Predicate<ExchangeUpdate> matches) {
      // Searches every update ever received, oldest first, so an old match is returned again;
      // predicates must pick out a specific update, by order id, type or timestamp.
      return eventually(() -> received.stream().filter(matches).findFirst().orElse(null));
    }
  }

  /** Opens a stream during a case, and returns once its first book snapshot has come. */
  static Updates stream(CompetitorCredentials c) {
    Updates updates = new Updates();
    // The update feed is server-streaming, so it needs the async stub with this observer.
    ExchangeServiceGrpc.newStub(channel).streamExchangeUpdates(
        DataFeedProtos.StreamExchangeUpdatesRequest.newBuilder().setCompetitor(c).build(), updates);
    // Returning only after the first snapshot means the stream is known to be live before the test
    // places any order.
    updates.await(ExchangeUpdate::hasMarketUpdate);
    return updates;
  }

  static Predicate<ExchangeUpdate> statusOf(String orderId) {
    // Matches by the id in the status; a modify reports under the id it returns, so callers pass
    // that id.
    return u -> u.hasOrderStatusResponse() && u.getOrderStatusResponse().getOrderId().equals(orderId);
  }

  static Predicate<ExchangeUpdate> fillOf(String orderId) {
    return u -> u.hasFillUpdate() && u.getFillUpdate().getOrderId().equals(orderId);
  }

  static List<String> levels(List<DataFeedProtos.MarketUpdate.BookUpdate.PriceLevel> side) {
    return side.stream().map(l -> l.getQty() + "@" + l.getPx()).collect(Collectors.toList());
  }

  static List<DataFeedProtos.MarketUpdate.BookUpdate.PriceLevel> bids(ExchangeUpdate u, String asset) {
    // An asset missing from the snapshot yields the default, empty book, so an absent book reads
    // as having no bids.
    return u.getMarketUpdate().getBookUpdatesOrDefault(asset, DataFeedProtos.MarketUpdate.BookUpdate.getDefaultInstance())
        .getBidsList();
  }

  static List<String> trades(DataFeedProtos.FillUpdate fill) {
    return fill.getTradesList().stream().map(t -> t.getQuantity() + "@" + t.getPriceLevel()).collect(Collectors.toList());
  }

  /** Credentials of a case manager, obtained from the registry as the orchestration does. */
  CompetitorCredentials caseManager() {
    return registry.registerNewCaseManager();
  }

  /** Ends the current round as its case manager and waits for the next one; returns the ended index. */
  int endRound(boolean keepCompetitors, Map<String, String> roundEndPrices) {
    // Captured before the end so the wait below can look for exactly the next index.
    int round = timeline.getCurrentRound();
    assertThat(round).as("the last round is never ended in a test").isLessThan(ROUNDS - 1);
    RoundManagerProtos.EndRoundResponse response = roundManager.endRound(RoundManagerProtos.EndRoundRequest.newBuilder()
        .setCompetitor(caseManager()).setKeepCompetitors(keepCompetitors).putAllRoundEndPrices(roundEndPrices).build());
    assertThat(response.getStatus()).isEqualTo(RoundManagerProtos.EndRoundResponse.Status.SUCCESS);
    // Waits until the index has moved on and the timeline runs again, since the response can come
    // before the next round is set up; ending round 3 waits for round 4 and running.
    eventually(() -> timeline.getCurrentRound() == round + 1 && timeline.isRunning());
    return round;
  }

  /** A new round with empty books and no competitors, its case started; returns its case manager. */
  CompetitorCredentials freshCase() {
    // keepCompetitors false drops every registration, so the test can register names used earlier.
    endRound(false, Map.of());
    return startCase();
  }

  /** Starts the case as a case manager; returns its credentials. */
  CompetitorCredentials startCase() {
    CompetitorCredentials cm = caseManager();
    // Orders are refused outside a case, so the case must be started before any placing.
    assertThat(roundManager.startCase(RoundManagerProtos.StartCaseRequest.newBuilder().setCompetitor(cm).build())
        .getStatus()).isEqualTo(RoundManagerProtos.StartCaseResponse.Status.SUCCESS);
    return cm;
  }

  // Short aliases for the proto enums keep the order(...) calls readable.
  static final OrderSide BID = OrderSide.BID;
  static final OrderSide ASK = OrderSide.ASK;
  static final OrderType LIMIT = OrderType.LIMIT;
  static final OrderType MARKET = OrderType.MARKET;

  // ---------------------------------------------------------------- job 1: start

  @Test
  void startLaunchesTheCaseManagerOfRoundZero() throws Exception {
    // A prior endRound from another test does not stop the timeline, which still runs here.
    assertThat(timeline.isRunning()).isTrue();
    String launched = eventually(() -> {
      try {
        // The output file may be missing or empty until the launched process writes it, so a read
        // error or blank line counts as "not yet".
        String line = Files.readString(Path.of("CASEMANAGER_1-output.txt")).trim();
        return line.isEmpty() ? null : line;
      } catch (Exception e) {
        return null;
      }
    });
    // The expected command line carries a 20-character alphanumeric password and port -1, matching
    // the grpc.server.port this context runs with.
    assertThat(launched).matches(
        "-m stubs\\.casemanager --username CASEMANAGER_1 --password [A-Za-z0-9]{20} --port -1 --wait 3600");
  }

  @Test
  void aConfigThatFailsValidationStopsTheStart(@TempDir Path dir) throws Exception {
    Path bad = dir.resolve("bad.yaml");
    // Renaming the first timeline entry makes it point at a round the YAML never declares, so
    // validation fails while the bean is built.
    Files.writeString(bad, Files.readString(Path.of("src/test/resources/exchange-test.yaml"))
        .replace("timeline: [main,", "timeline: [other,"));

    // A second, separate context; server port 0 takes a free port so it cannot clash with the
    // shared one, and the InvalidInputException surfaces as the root cause.
    assertThatThrownBy(() -> new SpringApplicationBuilder(ExchangeApplication.class).run(
        "--config=" + bad, "--server.port=0", "--grpc.server.port=-1"))
        .hasRootCauseInstanceOf(InvalidInputException.class)
        .hasRootCauseMessage("No such round declared: 'other'");
  }

  // ---------------------------------------------------------------- job 2: register

  @Test
  void registrationAnswersSuccessAlreadyRegisteredOrFailure() {
    CompetitorCredentials reg = registered("reg-bot");

    // The same name and password again is answered ALREADY_REGISTERED, while the same name with
    // another password fails.
    assertThat(register(reg).getStatus()).isEqualTo(RegisterCompetitorResponse.Status.ALREADY_REGISTERED);
    RegisterCompetitorResponse other = register(reg.toBuilder().setPassword("other").build());
    assertThat(other.getStatus()).isEqualTo(RegisterCompetitorResponse.Status.FAILURE);
    assertThat(other.getMessage()).contains("already exists");
    RegisterCompetitorResponse empty = register(creds("").toBuilder().setPassword("").build());
    assertThat(empty.getStatus()).isEqualTo(RegisterCompetitorResponse.Status.FAILURE);
    assertThat(empty.getMessage()).isEqualTo("Provided credentials lack a username and password");
  }

  // ---------------------------------------------------------------- job 3: await the case start

  @Test
  void awaitCaseStartIsHeldUntilTheCaseManagerStartsTheCase() throws Exception {
    // Ending the round first means no case is on, so the await below has to wait.
    endRound(false, Map.of());
    CompetitorCredentials waiter = registered("waiter");
    CompletableFuture<AwaitCaseStartResponse> released = new CompletableFuture<>();
    // awaitCaseStart is held open by the server, so it needs the async stub; the future completes
    // on the first response or fails on a stream error.
    ExchangeServiceGrpc.newStub(channel).awaitCaseStart(
        AwaitCaseStartRequest.newBuilder().setCompetitor(waiter).build(), new StreamObserver<>() {
          public void onNext(AwaitCaseStartResponse value) {
            released.complete(value);
          }

          public void onError(Throwable t) {
            released.completeExceptionally(t);
          }

          public void onCompleted() {
          }
        });

    // Gives the server time to answer too early; a still-pending future shows it is holding the
    // call.
    Thread.sleep(500);
    assertThat(released).isNotDone();
    // outside a case no order is taken
    assertThat(place(waiter, order("ABC", BID, LIMIT, 1, "10.00")).getStatus())
        .isEqualTo(OrderBookProtos.PlaceOrderResponse.Status.FAILURE);

    // only a case manager starts the case
    assertThat(roundManager.startCase(RoundManagerProtos.StartCaseRequest.newBuilder().setCompetitor(waiter).build())
        .getStatus()).isEqualTo(RoundManagerProtos.StartCaseResponse.Status.FAILURE);
    // Gives a wrongly accepted start time to release the waiter before checking it is still held.
    Thread.sleep(200);
    assertThat(released).isNotDone();
    assertThat(timeline.isCase()).isFalse();

    startCase();
    // Throws on timeout or if the stream ended with an error, so reaching the next line proves a
    // release.
    released.get(10, TimeUnit.SECONDS);
    assertThat(timeline.isCase()).isTrue();
    // An unknown competitor is refused with a gRPC error rather than a response.
    assertThatThrownBy(() -> exchange.awaitCaseStart(AwaitCaseStartRequest.newBuilder()
        .setCompetitor(creds("never-registered")).build())).isInstanceOf(StatusRuntimeException.class);
  }

  // ---------------------------------------------------------------- job 4: stream exchange updates

  @Test
  void theStreamCarriesFiveLevelSnapshotsAndASecondStreamReplacesTheFirst() {
    // The case manager streams too, since rest waits for statuses on the placer's own stream.
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials bot = registered("streamer");
    Updates first = stream(bot);
    Updates quotes = stream(cm);
    // Six bids, qty 1..6 at 90.00..95.00; the best bid is the last placed.
    for (int i = 0; i < 6; i++) {
      rest(quotes, cm, order("ABC", BID, LIMIT, 1 + i, (90 + i) + ".00"));
    }

    // Waiting for the last order's level means all six have reached the book before the snapshot
    // is checked.
    ExchangeUpdate snapshot = first.await(u -> levels(bids(u, "ABC")).contains("6@95.00"));
    assertThat(levels(bids(snapshot, "ABC"))).containsExactly("6@95.00", "5@94.00", "4@93.00", "3@92.00", "2@91.00");
    // The four books come from the test YAML and appear even when empty.
    assertThat(snapshot.getMarketUpdate().getBookUpdatesMap()).containsOnlyKeys("ABC", "XYZ", "DEF", "DEF100C");

    // A second stream for the same bot takes its place; the first is told CHANNEL_REPLACED and
    // then closes.
    Updates second = stream(bot);
    assertThat(first.await(ExchangeUpdate::hasExchangeEvent).getExchangeEvent().getEventType())
        .isEqualTo(DataFeedProtos.ExchangeEvent.EventType.CHANNEL_REPLACED);
    eventually(() -> first.completed);
    assertThat(second.completed).isFalse();
  }

  // ---------------------------------------------------------------- job 5: place an order

  @Test
  void placedOrdersTradeAgainstBothKindsOfBookOrAreRefusedWithAReason() {
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials buyer = registered("buyer");
    Updates mine = stream(buyer);
    Updates quotes = stream(cm);
    rest(quotes, cm, order("ABC", ASK, LIMIT, 5, "100.00"));
    rest(quotes, cm, order("ABC", ASK, LIMIT, 5, "101.00"));
    rest(quotes, cm, order("XYZ", BID, LIMIT, 10, "50.00"));

    // Buying 8 at 101.00 sweeps the ask at 100.00 for 5, then takes 3 of the 5 at 101.00, leaving
    // nothing to rest.
    OrderBookProtos.PlaceOrderResponse placed = place(buyer, order("ABC", BID, LIMIT, 8, "101.00"));
    assertThat(placed.getStatus()).isEqualTo(OrderBookProtos.PlaceOrderResponse.Status.SUCCESS);
    DataFeedProtos.FillUpdate fill = mine.await(fillOf(placed.getOrderId())).getFillUpdate();
    assertThat(fill.getOrderSide()).isEqualTo(DataFeedProtos.FillUpdate.Side.BUY);
    assertThat(trades(fill)).containsExactly("5@100.00", "3@101.00");
    assertThat(fill.getRemainingQty()).isZero();
    assertThat(mine.await(statusOf(placed.getOrderId())).getOrderStatusResponse().getType())
        .isEqualTo(OrderStatusResponse.Type.PLACE);

    String sell = place(buyer, order("XYZ", ASK, MARKET, 4, "")).getOrderId();
    assertThat(trades(mine.await(fillOf(sell)).getFillUpdate())).containsExactly("4@50.00");

    // The place call still returns an id, and the refusal arrives as a status on the stream; the
    // IOC restriction on XYZ comes from the test YAML.
    OrderStatusResponse restricted = mine.await(statusOf(
        place(buyer, order("XYZ", BID, OrderType.IOC, 1, "50.00")).getOrderId())).getOrderStatusResponse();
    assertThat(restricted.getStatus()).isEqualTo(OrderStatusResponse.Status.FAILURE_OTHER);
    assertThat(restricted.getMessage()).isEqualTo("Order type for XYZ cannot be IOC");
    OrderStatusResponse unknown = mine.await(statusOf(
        place(buyer, order("QQQ", BID, LIMIT, 1, "1.00")).getOrderId())).getOrderStatusResponse();
    // QQQ is not a configured asset, so the request counts as malformed.
    assertThat(unknown.getStatus()).isEqualTo(OrderStatusResponse.Status.FAILURE_MALFORMED_REQUEST);
  }

  // ---------------------------------------------------------------- job 6: modify an order

  static OrderBookProtos.ModifyOrderResponse modify(CompetitorCredentials c, String orderId, OrderBookProtos.Order o) {
    // Sends a replacement order for orderId; the response carries the id the result is reported
    // under.
    return exchange.modifyOrder(OrderBookProtos.ModifyOrderRequest.newBuilder()
        .setCompetitor(c).setOrderId(orderId).setNewOrder(o).build());
  }

  @Test
  void onlyItsOwnerModifiesAnOrderWhichIsReplacedUnderANewId() {
    freshCase();
    CompetitorCredentials owner = registered("owner");
    CompetitorCredentials other = registered("other");
    Updates mine = stream(owner);
    Updates theirs = stream(other);
    String id = rest(mine, owner, order("ABC", BID, LIMIT, 5, "99.00"));

    // Even a refused modify returns an id, and the refusal reaches the requester's own stream.
    String refused = modify(other, id, order("ABC", BID, LIMIT, 1, "1.00")).getOrderId();
    assertThat(theirs.await(statusOf(refused)).getOrderStatusResponse().getMessage())
        .isEqualTo("You do not have permissions to modify this order");

    String newId = modify(owner, id, order("ABC", BID, LIMIT, 7, "98.00")).getOrderId();
    assertThat(newId).isNotEqualTo(id);
    OrderStatusResponse status = mine.await(statusOf(newId)).getOrderStatusResponse();
    assertThat(status.getStatus()).isEqualTo(OrderStatusResponse.Status.SUCCESS);
    assertThat(status.getType()).isEqualTo(OrderStatusResponse.Type.MODIFY);
    mine.await(u -> levels(bids(u, "ABC")).equals(List.of("7@98.00")));
  }

  // ---------------------------------------------------------------- job 7: cancel an order

  static OrderBookProtos.CancelOrderResponse cancel(CompetitorCredentials c, String orderId) {
    // Always names ABC, which every cancel in these tests is about.
    return exchange.cancelOrder(OrderBookProtos.CancelOrderRequest.newBuilder()
        .setCompetitor(c).setOrderId(orderId).setAsset("ABC").build());
  }

  @Test
  void onlyItsOwnerCancelsAnOrder() {
    freshCase();
    CompetitorCredentials owner = registered("owner");
    CompetitorCredentials other = registered("other");
    Updates mine = stream(owner);
    Updates theirs = stream(other);
    String id = rest(mine, owner, order("ABC", ASK, LIMIT, 5, "101.00"));

    // The refusal is reported under the original order id on the requester's stream.
    cancel(other, id);
    assertThat(theirs.await(statusOf(id)).getOrderStatusResponse().getMessage())
        .isEqualTo("You do not have permissions to cancel this order");

    assertThat(cancel(owner, id).getStatus()).isEqualTo(OrderBookProtos.CancelOrderResponse.Status.SUCCESS);
    // The owner's stream already holds the PLACE status for this id, so the match also requires
    // CANCEL; otherwise await would return that old status.
    OrderStatusResponse status = mine.await(statusOf(id).and(u -> u.getOrderStatusResponse().getType()
        == OrderStatusResponse.Type.CANCEL)).getOrderStatusResponse();
    assertThat(status.getStatus()).isEqualTo(OrderStatusResponse.Status.SUCCESS);
    // Earlier snapshots, taken before the order rested, also show no asks; requiring a timestamp
    // after the cancel status proves the book was emptied by the cancel.
    mine.await(u -> u.getMarketUpdate().getBookUpdatesMap().containsKey("ABC")
        && u.getMarketUpdate().getBookUpdatesOrThrow("ABC").getAsksCount() == 0
        && u.getMarketUpdate().getTimestamp().compareTo(status.getTimestamp()) > 0);
    // An unregistered competitor is refused in the response itself, not on a stream.
    assertThat(cancel(creds("stranger"), id).getStatus()).isEqualTo(OrderBookProtos.CancelOrderResponse.Status.FAILURE);
  }

  // ---------------------------------------------------------------- job 8: accounting

  @Test
  void pnlFollowsTheFillsAndTheMarksAndTheFinalPnlIsWrittenAtRoundEnd() throws Exception {
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials trader = registered("trader");
    Updates mine = stream(trader);
    Updates quotes = stream(cm);

    rest(quotes, cm, order("ABC", ASK, LIMIT, 10, "100.00"));
    // Buying 10 at 100.00 costs 1000, so realized P&L is -1000.00.
    mine.await(fillOf(place(trader, order("ABC", BID, MARKET, 10, "")).getOrderId()));
    rest(quotes, cm, order("ABC", BID, LIMIT, 5, "104.00"));
    rest(quotes, cm, order("ABC", ASK, LIMIT, 5, "106.00"));
    // realized -1000, and 10 marked at the mid 105
    mine.await(u -> u.getPnlUpdate().getRealizedPnl().equals("-1000.00") && u.getPnlUpdate().getM2MPnl().equals("50.00"));

    rest(quotes, cm, order("XYZ", ASK, LIMIT, 5, "50.00"));
    // Buying 5 XYZ at 50.00 costs 250 more, taking realized to -1250.00.
    mine.await(fillOf(place(trader, order("XYZ", BID, MARKET, 5, "")).getOrderId()));
    // XYZ has no quotes left to mark it with
    mine.await(u -> u.getPnlUpdate().getRealizedPnl().equals("-1250.00") && u.getPnlUpdate().getM2MPnl().isEmpty());

    // at round end XYZ is marked at the case manager's round-end price, to the cent
    int round = endRound(false, Map.of("XYZ", "1000000.01"));
    assertThat(Files.readAllLines(Path.of(round + "_final.txt"))).contains("trader: 4999800.050000");
  }

  // ---------------------------------------------------------------- job 9: risk limits

  @Test
  void aBrokenLimitLiquidatesWithAMarketOrderOrFreezesTheCompetitor() {
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials longBot = registered("long");
    CompetitorCredentials frozenBot = registered("frozen");
    Updates longUpdates = stream(longBot);
    Updates frozenUpdates = stream(frozenBot);
    Updates quotes = stream(cm);
    // The ask feeds the long bot's 60, and the bid at 99.00 is what the liquidation sells into.
    rest(quotes, cm, order("ABC", ASK, LIMIT, 60, "100.00"));
    rest(quotes, cm, order("ABC", BID, LIMIT, 20, "99.00"));
    rest(quotes, cm, order("XYZ", ASK, LIMIT, 60, "50.00"));

    // 60 ABC is 10 over the AUTOLIQ limit of 50
    place(longBot, order("ABC", BID, MARKET, 60, ""));
    DataFeedProtos.LiquidationEvent liquidation = longUpdates.await(ExchangeUpdate::hasLiquidationEvent).getLiquidationEvent();
    assertThat(liquidation.getMessage()).startsWith("Exceeded risk limit for asset: ABC (had position 60")
        .endsWith("Initiated market sell in ABC for excess quantity.");
    // The forced sale is reported under the liquidation's own order id, so its fill is found by
    // that id.
    DataFeedProtos.FillUpdate sold = longUpdates.await(fillOf(liquidation.getOrderId())).getFillUpdate();
    assertThat(sold.getOrderSide()).isEqualTo(DataFeedProtos.FillUpdate.Side.SELL);
    // Only the 10 over the limit are sold, all at the best bid of 99.00.
    assertThat(trades(sold)).containsExactly("10@99.00");

    // 60 XYZ is over the FREEZE net limit of 50
    place(frozenBot, order("XYZ", BID, MARKET, 60, ""));
    assertThat(frozenUpdates.await(ExchangeUpdate::hasFreezeEvent).getFreezeEvent().getMessage())
        .startsWith("Exceeded net position limit in XYZ").contains("Initiating account freeze");
    // Once frozen, the competitor cannot register again, even with its own credentials.
    RegisterCompetitorResponse again = register(frozenBot);
    assertThat(again.getStatus()).isEqualTo(RegisterCompetitorResponse.Status.FAILURE);
    assertThat(again.getMessage()).isEqualTo("Competitor \"frozen\" has been frozen by the exchange");
  }

  // ---------------------------------------------------------------- job 10: greeks

  @Test
  void greeksFromTheCaseManagersParametersAndTheMidsFeedTheGreekLimit() throws Exception {
    // before its first round the greek display has no chains to show, and shows none
    List<Object> shown = new CopyOnWriteArrayList<>();
    // Built by hand with shown::add as the sink, so one call's output can be counted; with no
    // chains it still sends one display message.
    new GreekServiceImpl(config, timeline, shown::add).updateGreeksDisplay();
    assertThat(shown).hasSize(1);

    CompetitorCredentials cm = freshCase();
    CompetitorCredentials hedger = registered("hedger");
    Updates mine = stream(hedger);
    Updates quotes = stream(cm);
    // Black-Scholes inputs for DEF100C: T 0.5, r 0.05, q 0; only a case manager may send them.
    assertThat(roundManager.bSUpdate(RoundManagerProtos.BSUpdateRequest.newBuilder().setCompetitor(cm)
        .putParameters("DEF100C", RoundManagerProtos.BSUpdateRequest.BSParameters.newBuilder()
            .setT(0.5).setR(0.05).setQ(0).build()).build()).getStatus())
        .isEqualTo(RoundManagerProtos.BSUpdateResponse.Status.SUCCESS);
    // These quotes give DEF a mid of 100.00 and DEF100C a mid of 7.00, the prices the greeks are
    // computed from.
    rest(quotes, cm, order("DEF", BID, LIMIT, 100, "99.00"));
    rest(quotes, cm, order("DEF", ASK, LIMIT, 100, "101.00"));
    rest(quotes, cm, order("DEF100C", BID, LIMIT, 10, "6.90"));
    rest(quotes, cm, order("DEF100C", ASK, LIMIT, 10, "7.10"));

    // 40 DEF is a delta of 40 against the chain's limit of 30; 40 is within every position limit
    place(hedger, order("DEF", BID, MARKET, 40, ""));
    DataFeedProtos.LiquidationEvent liquidation = mine.await(ExchangeUpdate::hasLiquidationEvent).getLiquidationEvent();
    assertThat(liquidation.getMessage()).startsWith("Exceeded the delta limit in options chain DEF")
        .contains("had net position 40.000");
    // The liquidation trades the underlying, DEF, not the option.
    assertThat(liquidation.getAsset()).isEqualTo("DEF");
  }

  // ---------------------------------------------------------------- job 11: case manager control

  @Test
  void onlyACaseManagerControlsTheRoundAndItsBroadcastReachesTheStreams() {
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials bot = registered("plain-bot");
    Updates mine = stream(bot);

    // Each control call by a plain bot is refused, and the round index below shows endRound
    // changed nothing.
    assertThat(roundManager.broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest.newBuilder()
        .setCompetitor(bot).setMessage("fake").build()).getMessage())
        .isEqualTo("This bot is not a case manager, and therefore can't perform this operation");
    assertThat(roundManager.bSUpdate(RoundManagerProtos.BSUpdateRequest.newBuilder().setCompetitor(bot).build())
        .getStatus()).isEqualTo(RoundManagerProtos.BSUpdateResponse.Status.FAILURE);
    int round = timeline.getCurrentRound();
    assertThat(roundManager.endRound(RoundManagerProtos.EndRoundRequest.newBuilder().setCompetitor(bot).build())
        .getStatus()).isEqualTo(RoundManagerProtos.EndRoundResponse.Status.FAILURE);
    assertThat(timeline.getCurrentRound()).isEqualTo(round);

    // The same broadcast from the round's case manager succeeds and arrives on the bot's stream as
    // a MESSAGE event.
    assertThat(roundManager.broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest.newBuilder()
        .setCompetitor(cm).setMessage("Hello bots").build()).getStatus())
        .isEqualTo(RoundManagerProtos.BroadcastCompetitionEventResponse.Status.SUCCESS);
    DataFeedProtos.CompetitionEvent event = mine.await(ExchangeUpdate::hasCompetitionEvent).getCompetitionEvent();
    assertThat(event.getEventType()).isEqualTo(DataFeedProtos.CompetitionEvent.EventType.MESSAGE);
    assertThat(event.getMessage()).isEqualTo("Hello bots");
    // the bot is counted, the case managers are not
    assertThat(roundManager.numConnectedBotsUpdate(RoundManagerProtos.NumConnectedBotsRequest.getDefaultInstance())
        .getNum()).isEqualTo(1);
  }

  // ---------------------------------------------------------------- job 12: round orchestration

  @Test
  void endingARoundClearsItsStateAndStartsTheNextRound() throws Exception {
    CompetitorCredentials cm = freshCase();
    CompetitorCredentials kept = registered("kept");
    Updates mine = stream(kept);
    // The resting bid makes the old round's book non-empty, so an empty book later shows the state
    // was cleared.
    rest(mine, kept, order("ABC", BID, LIMIT, 5, "99.00"));

    // keepCompetitors true keeps the registration and the stream, so the same Updates sees the
    // next round.
    int ended = endRound(true, Map.of());
    assertThat(Path.of(ended + "_final.txt")).exists();
    assertThat(timeline.isCase()).isFalse();
    // the competitor is kept, the old round's case manager is not
    assertThat(register(kept).getStatus()).isEqualTo(RegisterCompetitorResponse.Status.ALREADY_REGISTERED);
    // Case manager credentials last one round; the old one is refused in the new round.
    assertThat(roundManager.bSUpdate(RoundManagerProtos.BSUpdateRequest.newBuilder().setCompetitor(cm).build())
        .getStatus()).isEqualTo(RoundManagerProtos.BSUpdateResponse.Status.FAILURE);
    // the next round starts with empty books
    int started = mine.received.size();
    startCase();
    eventually(() -> mine.received.subList(started, mine.received.size()).stream()
        .anyMatch(u -> u.hasMarketUpdate() && bids(u, "ABC").isEmpty()));

    endRound(false, Map.of());
    // Ending without keeping competitors closes the kept bot's stream.
    eventually(() -> mine.completed);
    // The old registration is gone, so the same name registers afresh with a new password.
    assertThat(register(kept.toBuilder().setPassword("new").build()).getStatus())
        .isEqualTo(RegisterCompetitorResponse.Status.SUCCESS);
  }

  // ---------------------------------------------------------------- job 13: web interface

  @LocalServerPort
  int httpPort;

  @Test
  void theOperatorPageIsServedAndItsStompEndpointAnswersAndEndsTheRound() throws Exception {
    // The operator page must name the STOMP endpoint it connects to.
    assertThat(new RestTemplate().getForObject("http://localhost:" + httpPort + "/", String.class))
        .contains("/exchange-websocket");
    registered("web-bot");
    WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
    // Jackson turns each JSON payload into a Map, which the subscriptions collect.
    stomp.setMessageConverter(new MappingJackson2MessageConverter());
    StompSession session = stomp.connect("ws://localhost:" + httpPort + "/exchange-websocket",
        new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
    List<Map<String, Object>> roundInfo = new CopyOnWriteArrayList<>();
    List<Map<String, Object>> registrationInfo = new CopyOnWriteArrayList<>();
    subscribe(session, "/topic/round-info", roundInfo);
    subscribe(session, "/topic/registration-info", registrationInfo);
    // Gives the subscriptions time to take effect before the requests, whose answers would
    // otherwise go to no one.
    Thread.sleep(200);

    int round = timeline.getCurrentRound();
    session.send("/app/request-round-info", "");
    session.send("/app/request-registration-info", "");
    // The round list is the test timeline: ROUNDS entries, each the round "main".
    assertThat(eventually(() -> roundInfo.isEmpty() ? null : roundInfo.get(0)))
        .containsEntry("curRound", round).containsEntry("rounds", Collections.nCopies(ROUNDS, "main"));
    assertThat(eventually(() -> registrationInfo.isEmpty() ? null : registrationInfo.get(0)).get("registered"))
        .asList().contains("web-bot");

    assertThat(round).isLessThan(ROUNDS - 1);
    // Ending the round from the page, keeping competitors, so web-bot is still registered
    // afterwards.
    session.send("/app/end-round", Map.of("keepCompetitors", true));
    // A later round-info message carries the next index, showing the page's request ended the
    // round.
    eventually(() -> roundInfo.stream().anyMatch(info -> info.get("curRound").equals(round + 1)));
    assertThat(register(creds("web-bot")).getStatus()).isEqualTo(RegisterCompetitorResponse.Status.ALREADY_REGISTERED);
    session.disconnect();
  }

  static void subscribe(StompSession session, String topic, List<Map<String, Object>> received) {
    session.subscribe(topic, new StompFrameHandler() {
      @Override
      public Type getPayloadType(StompHeaders headers) {
        // Each frame is decoded as a JSON object into a Map.
        return Map.class;
      }

      @Override
      @SuppressWarnings("unchecked")
      public void handleFrame(StompHeaders headers, Object payload) {
        received.add((Map<String, Object>) payload);
      }
    });
  }
}
