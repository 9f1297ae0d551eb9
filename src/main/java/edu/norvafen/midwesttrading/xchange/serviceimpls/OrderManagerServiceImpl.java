/*
 * Keeps one order book per asset code for the current round and sends place, modify and cancel
 * requests to those books as tasks on a TopoExecutor, keyed by asset code. onRoundStarted builds
 * the books from the round's configuration, and onRoundEnded waits for the executor to drain
 * before clearing them. Each request's outcome goes out through Spring's event publisher as an
 * OrderStatusEvent, and any fills go out as a FillEvent. A scheduled task snapshots every book
 * into one MarketUpdateEvent. Liquidation events raised by risk limits become market orders that
 * shrink the offending positions; they are queued on the same per-asset keys as competitor orders.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import com.google.protobuf.TextFormat;

import edu.norvafen.midwesttrading.xchange.CompetitorProtos;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.accounting.AssetPositionLimit;
import edu.norvafen.midwesttrading.xchange.accounting.GreekLimit;
import edu.norvafen.midwesttrading.xchange.accounting.NetPositionLimit;
import edu.norvafen.midwesttrading.xchange.config.AssetConfig;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.config.RoundConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.AssetRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.GreekRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.NetPosRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.events.FillEvent;
import edu.norvafen.midwesttrading.xchange.models.events.LiquidationEvent;
import edu.norvafen.midwesttrading.xchange.models.events.LiquidationRequiredEvent;
import edu.norvafen.midwesttrading.xchange.models.events.MarketUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.OrderStatusEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundStartedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.ordermanagement.FifoPriceLevel;
import edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBook;
import edu.norvafen.midwesttrading.xchange.ordermanagement.OrderBookImpl;
import edu.norvafen.midwesttrading.xchange.ordermanagement.ProRataPriceLevel;
import edu.norvafen.midwesttrading.xchange.services.OrderManagerService;
import edu.norvafen.midwesttrading.xchange.util.TopoExecutor;

import io.azam.ulidj.ULID;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class OrderManagerServiceImpl implements OrderManagerService {
    private static final Logger log = LoggerFactory.getLogger(OrderManagerServiceImpl.class);

    /**
     * All work on the books goes through this executor: placements, modifications, cancellations,
     * risk orders and the periodic snapshot. Book work is keyed by asset code and the snapshot by
     * "BookUpdater". onRoundEnded locks on this object while it waits for the executor to empty.
     */
    private final TopoExecutor<String> topoExecutor;

    @EventListener
    @Order(6)
    public void onRoundEnded(RoundEndedEvent ev) throws InterruptedException, ExecutionException {
        synchronized (topoExecutor) {
            topoExecutor.waitUntilEmpty();
        }
        // After the clear, every place, modify or cancel request fails the containsKey check with
        // FAILURE_MALFORMED_REQUEST until the next RoundStartedEvent rebuilds the books.
        books.clear();
    }

    /**
     * The current round index selects a round name from the timeline, and that name selects the
     * RoundConfig. Each asset listed in the round then produces one or more books. put replaces
     * any book already stored under the same code.
     */
    @EventListener
    public void onRoundStarted(RoundStartedEvent ev) {
        // We'll initialize our books here based on configuration provided.
        String roundName = exchangeConfig.getTimeline().get(timelineStatus.getCurrentRound());
        RoundConfig round = exchangeConfig.getRounds().get(roundName);

        for (String assetName : round.getAssets()) {
            AssetConfig assetConfig =  exchangeConfig.getAssets().get(assetName);

            List<String> assetCodes;
            // An option asset expands to its configured codes, so codes [A, B] give two books. Any
            // other asset gives one book keyed by its own name.
            if (assetConfig.isOption()) {
                assetCodes = assetConfig.getCodes();
            } else {
                assetCodes = List.of(assetName);
            }

                for (String asset : assetCodes) {
                    // The fill algorithm picks the price-level type for the book. A value other
                    // than FIFO or PRO_RATA creates no book, so requests for that code are
                    // rejected as an unknown asset. The min, max and tick strings are parsed with
                    // new BigDecimal, which throws NumberFormatException on non-numeric text.
                    if (assetConfig.getFillAlgorithm() == AssetConfig.FillAlgorithm.FIFO) {
                        books.put(asset, new OrderBookImpl<FifoPriceLevel>(
                                asset,
                                new BigDecimal(assetConfig.getBookSize().getMinPrice()),
                                new BigDecimal(assetConfig.getBookSize().getMaxPrice()),
                                new BigDecimal(assetConfig.getBookSize().getTickSize()),
                                assetConfig.getOrderSizeLimit(),
                                assetConfig.getOrderTypeRestrictions(),
                                FifoPriceLevel::new
                        ));
                    } else if (assetConfig.getFillAlgorithm() == AssetConfig.FillAlgorithm.PRO_RATA) {
                        books.put(asset, new OrderBookImpl<ProRataPriceLevel>(
                                asset,
                                new BigDecimal(assetConfig.getBookSize().getMinPrice()),
                                new BigDecimal(assetConfig.getBookSize().getMaxPrice()),
                                new BigDecimal(assetConfig.getBookSize().getTickSize()),
                                assetConfig.getOrderSizeLimit(),
                                assetConfig.getOrderTypeRestrictions(),
                                ProRataPriceLevel::new
                        ));
                    }
                }
            }
    }

    // These represent all the assets this exchange trades, one order book per asset code.
    private final ConcurrentHashMap<String, OrderBook> books = new ConcurrentHashMap<>();
    private final ExchangeConfig exchangeConfig;
    private final TimelineStatus timelineStatus;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Answers whether a username has the case-manager flag. placeOrder and modifyOrder wait on its
     * result inside their tasks and pass the answer to the book.
     */
    private final ClientRegistryServiceImpl competitorRegistry;

    /**
     * The pool size comes from the order manager's resource settings, and "orderManagerLoad" is
     * the name given to the executor.
     */
    public OrderManagerServiceImpl(ExchangeConfig config, ApplicationEventPublisher eventPublisher, TimelineStatus timelineStatus, ClientRegistryServiceImpl competitorRegistry) {
        log.debug("Initializing Order Manager service");
        this.timelineStatus = timelineStatus;
        this.competitorRegistry = competitorRegistry;

        topoExecutor = new TopoExecutor<>(
                Executors.newFixedThreadPool(config.getResources().getOrderManager().getNumThreads()),
                "orderManagerLoad"
        );
        this.exchangeConfig = config;
        this.eventPublisher = eventPublisher;
    }


    /**
     * An unknown asset is reported at once with FAILURE_MALFORMED_REQUEST and an empty processed
     * timestamp, and the caller gets an already completed future. Otherwise the caller gets the
     * executor's future for the task, which yields null. Inside the task, any FillEvent is
     * published before the SUCCESS status, so listeners see fills first.
     */
    @Override
    public CompletableFuture<Void> placeOrder(String orderId, OrderBookProtos.PlaceOrderRequest req) {
        // We basically schedule our placeOrder request on a thread pool determined by the asset code.
        if (!books.containsKey(req.getOrder().getAsset())) {
            log.debug("Could not place order: asset does not exist: {}", TextFormat.shortDebugString(req));
            eventPublisher.publishEvent(new OrderStatusEvent()
                    .setCredentials(req.getCompetitor())
                    .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_MALFORMED_REQUEST)
                    .setType(DataFeedProtos.OrderStatusResponse.Type.PLACE)
                    .setMessage(String.format("No such asset code: '%s'", req.getOrder().getAsset()))
                    .setOrderId(orderId)
                    .setAssetCode(req.getOrder().getAsset())
                    .setTimestampProcessed("")
            );
            return CompletableFuture.completedFuture(null);
        }

        // The asset code is the executor key, so requests for the same asset share one key and
        // requests for different assets can use other pool threads.
        return topoExecutor.execute(req.getOrder().getAsset(), () -> {
            log.debug("Order Manager TopoExecutor: placing order {}", TextFormat.shortDebugString(req));
            OrderBookImpl.PlaceOrderResponse resp;
            try {
                // The case-manager lookup is awaited inside the task, on a pool thread. A failure
                // there is reported the same way as a book rejection: FAILURE_OTHER with the
                // exception message.
                resp =
                        books.get(req.getOrder().getAsset()).placeOrder(
                                orderId, competitorRegistry.isCaseManagerBeta(req.getCompetitor().getUsername()).get(), req
                        );
            } catch (Exception e) {
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.PLACE)
                        .setMessage(e.getMessage())
                        .setOrderId(orderId)
                        .setAssetCode(req.getOrder().getAsset())
                        .setTimestampProcessed("")
                );
                return null;
            }
            // A FillEvent goes out only when matching produced at least one fill. An order that
            // rests in the book without trading gets only the status event.
            if (resp.getFills().size() > 0) {
                eventPublisher.publishEvent(new FillEvent(this, resp.getFills()));
            }
            // The processed timestamp comes from the book's response and is sent as a string.
            eventPublisher.publishEvent(new OrderStatusEvent()
                    .setCredentials(req.getCompetitor())
                    .setStatus(DataFeedProtos.OrderStatusResponse.Status.SUCCESS)
                    .setType(DataFeedProtos.OrderStatusResponse.Type.PLACE)
                    .setMessage("Order placement successful")
                    .setOrderId(orderId)
                    .setAssetCode(req.getOrder().getAsset())
                    .setTimestampProcessed(resp.getTimestampProcessed().toString())
            );
            return null;
        });
    }

    /**
     * Follows the same pattern as placeOrder, but keys everything by the new order's asset and
     * reports the new order id with type MODIFY. A permission refusal from the book gets a fixed
     * message. Any other exception, including a failed case-manager lookup, forwards its own
     * message. Both cases are sent as FAILURE_OTHER with an empty timestamp.
     */
    @Override
    public CompletableFuture<Void> modifyOrder(String newOrderId, OrderBookProtos.ModifyOrderRequest req) {
        if (!books.containsKey(req.getNewOrder().getAsset())) {
            log.debug("Could not modify order: asset does not exist: {}", TextFormat.shortDebugString(req));
            eventPublisher.publishEvent(new OrderStatusEvent()
                    .setCredentials(req.getCompetitor())
                    .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_MALFORMED_REQUEST)
                    .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
                    .setMessage(String.format("No such asset code: '%s'", req.getNewOrder().getAsset()))
                    .setOrderId(newOrderId)
                    .setAssetCode(req.getNewOrder().getAsset())
                    .setTimestampProcessed("")
            );
            return CompletableFuture.completedFuture(null);
        }

        return topoExecutor.execute(req.getNewOrder().getAsset(), () -> {
            log.debug("Order Manager TopoExecutor: modifying order {}", TextFormat.shortDebugString(req));
            try {
                // The awaited case-manager answer is passed to the book's modifyOrder along with
                // the new id and the request.
                OrderBookImpl.PlaceOrderResponse resp =
                        books.get(req.getNewOrder().getAsset()).modifyOrder(
                                newOrderId, competitorRegistry.isCaseManagerBeta(req.getCompetitor().getUsername()).get(), req
                        );
                if (resp.getFills().size() > 0) {
                    eventPublisher.publishEvent(new FillEvent(this, resp.getFills()));
                }
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.SUCCESS)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
                        .setMessage("Order modify successful")
                        .setOrderId(newOrderId)
                        .setAssetCode(req.getNewOrder().getAsset())
                        .setTimestampProcessed(resp.getTimestampProcessed().toString())
                );
            } catch (OperationNotPermittedException e) {
                log.debug(" -> Necessary permissions aren't there!");
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
                        .setMessage("You do not have permissions to modify this order")
                        .setOrderId(newOrderId)
                        .setAssetCode(req.getNewOrder().getAsset())
                        .setTimestampProcessed("")
                );
            } catch (Exception e) {
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
                        .setMessage(e.getMessage())
                        .setOrderId(newOrderId)
                        .setAssetCode(req.getNewOrder().getAsset())
                        .setTimestampProcessed("")
                );
            }
            return null;
        });
    }

    /**
     * No case-manager lookup is made, and the status event carries the cancelled order's id. Only
     * OperationNotPermittedException is turned into a failure status. Any other exception thrown
     * by the book leaves the task with no status event published.
     */
    @Override
    public CompletableFuture<Void> cancelOrder(OrderBookProtos.CancelOrderRequest req) {
        if (!books.containsKey(req.getAsset())) {
            log.debug("Could not cancel order: asset does not exist: {}", TextFormat.shortDebugString(req));
            eventPublisher.publishEvent(new OrderStatusEvent()
                    .setCredentials(req.getCompetitor())
                    .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_MALFORMED_REQUEST)
                    .setType(DataFeedProtos.OrderStatusResponse.Type.CANCEL)
                    .setMessage(String.format("No such asset code: '%s'", req.getAsset()))
                    .setOrderId(req.getOrderId())
                    .setAssetCode(req.getAsset())
                    .setTimestampProcessed("")
            );
            return CompletableFuture.completedFuture(null);
        }

        return topoExecutor.execute(req.getAsset(), () -> {
            log.debug("Order Manager TopoExecutor: cancel order {}", TextFormat.shortDebugString(req));
            try {
                // For a cancel, the response is used only for its processed timestamp; no fills
                // are published.
                OrderBookImpl.CancelOrderResponse resp = books.get(req.getAsset()).cancelOrder(req);
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.SUCCESS)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.CANCEL)
                        .setMessage("Order cancel successful")
                        .setOrderId(req.getOrderId())
                        .setAssetCode(req.getAsset())
                        .setTimestampProcessed(resp.getTimestampProcessed().toString())
                );
            } catch (OperationNotPermittedException e) {
                log.debug(" -> Necessary permissions aren't there!");
                eventPublisher.publishEvent(new OrderStatusEvent()
                        .setCredentials(req.getCompetitor())
                        .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
                        .setType(DataFeedProtos.OrderStatusResponse.Type.CANCEL)
                        .setMessage("You do not have permissions to cancel this order")
                        .setOrderId(req.getOrderId())
                        .setAssetCode(req.getAsset())
                        .setTimestampProcessed("")
                );
            }
            return null;
        });
    }

    /**
     * fixedDelay makes each run start 200 ms after the previous run ends. Snapshots are produced
     * only while the timeline reports a case. The snapshot is queued under the key "BookUpdater",
     * which is separate from the asset codes. The executor's future is not kept.
     */
    @Scheduled(fixedDelay = 200)
    private void publishBookEvent() {
        if (timelineStatus.isCase()) {
            topoExecutor.execute("BookUpdater", () -> {
                ArrayList<BookUpdate> bookUpdates = new ArrayList<>();
                // The updates follow the map's iteration order, not any fixed asset order. With no
                // books, an empty update list is still published.
                for (String assetCode : books.keySet()) {
                    OrderBook b = books.get(assetCode);
                    bookUpdates.add(b.constructBookUpdate());
                }
                eventPublisher.publishEvent(new MarketUpdateEvent(bookUpdates));
                return null;
            });
        }
    }

    /**
     * Dispatches on the runtime type of the breached limit. Each handler casts the event's
     * exception to the matching exception type, so a limit paired with a different exception type
     * would raise ClassCastException. Other limit types, and any event that arrives outside a
     * case, are ignored.
     */
    @EventListener
    public void processAutoLiquidationEvent(@NonNull LiquidationRequiredEvent liquidationRequiredEvent) {
        if (timelineStatus.isCase()) {
            if (liquidationRequiredEvent.getRiskLimit() instanceof AssetPositionLimit) {
                handleAssetRiskLimitViolation(liquidationRequiredEvent);
            } else if (liquidationRequiredEvent.getRiskLimit() instanceof NetPositionLimit) {
                handleNetPosLimitViolation(liquidationRequiredEvent);
            } else if (liquidationRequiredEvent.getRiskLimit() instanceof GreekLimit) {
                handleGreekLimitViolation(liquidationRequiredEvent);
            }
        }
    }

    /**
     * The assert is checked only when assertions are enabled, so the order type should be MARKET
     * before this is called. A fresh ULID becomes the order id. The LiquidationEvent is published
     * before the order is queued, so the notice reaches listeners before any resulting fills. For
     * example, "Limit hit" with an ASK in X reads "Limit hit. Initiated market sell in X for
     * excess quantity." The executor's future is discarded.
     */
    public void placeRiskMarketOrder(OrderBookProtos.Order o, String username, String errorMessage) {
        assert o.getType() == OrderBookProtos.Order.OrderType.MARKET;

        String orderId = ULID.random();

        OrderBookProtos.PlaceOrderRequest req = OrderBookProtos.PlaceOrderRequest.newBuilder()
                .setCompetitor(CompetitorProtos.CompetitorCredentials.newBuilder().setUsername(username).build())
                .setOrder(o).build();

        eventPublisher.publishEvent(
            new LiquidationEvent()
                .setUsername(req.getCompetitor().getUsername())
                    .setMessage(String.format(
                            "%s. Initiated market %s in %s for excess quantity.",
                            errorMessage, o.getSide() == OrderBookProtos.Order.OrderSide.BID ? "buy" : "sell", o.getAsset()
                    ))
                .setOrderId(orderId)
                    .setAssetCode(req.getOrder().getAsset())
                .setTimestampInitiated(Instant.now().toEpochMilli())
        );


        // The task is queued under the order's asset code, the same key competitor orders for that
        // asset use.
        topoExecutor.execute(req.getOrder().getAsset(), () -> {
            log.debug("Order Manager TopoExecutor: placing risk limit order {}", TextFormat.shortDebugString(req));

            // Risk orders go in with isCaseManager true. Unlike competitor orders, there is
            // no asset check, no try/catch and no status event, and only fills are published.
            OrderBookImpl.PlaceOrderResponse resp = books.get(req.getOrder().getAsset()).placeOrder(orderId, true, req);

            if (resp.getFills().size() > 0) {
                eventPublisher.publishEvent(new FillEvent(this, resp.getFills()));
            }
            return null;
        });
    }

    /**
     * Sells when the position is above maxPos and buys when it is below -maxPos. The excess is
     * then scaled by the liquidation factor. With maxPos 100 and factor 0.5, a position of 130
     * gives ASK 15 and a position of -130 gives BID 15. A position of 80 throws
     * IllegalArgumentException. The asset must be present in the positions map, because the
     * comparison unboxes the Integer.
     */
    public void handleAssetRiskLimitViolation(LiquidationRequiredEvent liquidationRequiredEvent) {
        AssetRiskLimitExceededException e = (AssetRiskLimitExceededException) liquidationRequiredEvent.getException();

        // If we exceeded the max positive position, we need to place a sell order. If we
        // exceeded the max negative position, we need to place a buy order.
        Integer curPos = liquidationRequiredEvent.getAccount().getPositions().get(e.getAsset());

        OrderBookProtos.Order.OrderSide side;
        int qty;

        if (curPos > e.getMaxPos()) {
            // We're too long.
            side = OrderBookProtos.Order.OrderSide.ASK;
            qty = curPos - e.getMaxPos();
        } else if (-curPos > e.getMaxPos()) {
            // We're too short.
            side = OrderBookProtos.Order.OrderSide.BID;
            qty = (-curPos) - e.getMaxPos();
        } else {
            throw new IllegalArgumentException("Calling risk limit unnecessarily -- message Dana/Robin");
        }

        // Rounding up turns any positive fractional quantity into at least one lot; for example,
        // 0.5 × 7 = 3.5 becomes 4.
        qty = (int) Math.ceil(e.getLiqFactor() * qty);

        OrderBookProtos.Order o = OrderBookProtos.Order.newBuilder()
                .setAsset(e.getAsset())
                .setSide(side)
                .setType(OrderBookProtos.Order.OrderType.MARKET)
                .setQuantity(qty)
                .build();

        placeRiskMarketOrder(o, liquidationRequiredEvent.getAccount().getUsername(), e.getMessage());
    }

    /**
     * Every non-zero position is cut by the same proportion, each in the direction that moves it
     * toward zero. Each cut is a separate risk order. The net position's sign does not decide the
     * sides.
     */
    public void handleNetPosLimitViolation(LiquidationRequiredEvent liquidationRequiredEvent) {
        NetPosRiskLimitExceededException e = (NetPosRiskLimitExceededException) liquidationRequiredEvent.getException();
        Map<String, Integer> competitorPositions = liquidationRequiredEvent.getAccount().getPositions();

        // qtyProp is the share of the whole book to unwind. It equals liqFactor × (|net| − max) /
        // |net|. With net 200, max 150 and factor 1.0 this gives 0.25. A position of 40 then gets
        // ASK 10, and a position of -10 gets BID ceil(2.5) = 3.
        double qtyProp = (e.getLiqFactor() * (Math.abs(e.getNetPos()) - e.getMaxPos())) / Math.abs(e.getNetPos());

        for (String assetCode : competitorPositions.keySet()) {
            // Missing and zero positions are skipped so that no zero-quantity orders are placed.
            if (competitorPositions.get(assetCode) == null || competitorPositions.get(assetCode) == 0) {
                continue;
            }

            int pos = competitorPositions.get(assetCode);
            OrderBookProtos.Order.OrderSide side = pos < 0 ? OrderBookProtos.Order.OrderSide.BID : OrderBookProtos.Order.OrderSide.ASK;

            int qty = (int) Math.ceil(Math.abs(pos) * qtyProp);

            OrderBookProtos.Order o = OrderBookProtos.Order.newBuilder()
                    .setAsset(assetCode)
                    .setSide(side)
                    .setType(OrderBookProtos.Order.OrderType.MARKET)
                    .setQuantity(qty)
                    .build();

            placeRiskMarketOrder(o, liquidationRequiredEvent.getAccount().getUsername(), e.getMessage());
        }
    }

    /**
     * Uses the same proportional cut as the net-position handler, applied to the greek exposure.
     * Only the chain's underlying and its listed options are reduced; positions in any other asset
     * are left alone.
     */
    public void handleGreekLimitViolation(LiquidationRequiredEvent liquidationRequiredEvent) {
        GreekRiskLimitExceededException e = (GreekRiskLimitExceededException) liquidationRequiredEvent.getException();
        Map<String, Integer> competitorPositions = liquidationRequiredEvent.getAccount().getPositions();

        // With greekPos -400, limit 300 and factor 1.0, the formula gives 100 / 400 = 0.25. An
        // underlying position of -40 then gets BID 10, and an option position of 6 gets ASK
        // ceil(1.5) = 2.
        double qtyProp = (e.getLiqFactor() * (Math.abs(e.getGreekPos()) - e.getGreekLimit())) / Math.abs(e.getGreekPos());

        // First reduce the position in the underlying
        String und = e.getOptionsChain().getUnderlying();
        // The underlying's order is queued before any option orders. Because they use different
        // executor keys, this code does not fix the order in which they execute.
        if (!(competitorPositions.get(und) == null || competitorPositions.get(und) == 0)) {

            int pos = competitorPositions.get(und);
            OrderBookProtos.Order.OrderSide side = pos < 0 ? OrderBookProtos.Order.OrderSide.BID : OrderBookProtos.Order.OrderSide.ASK;

            int qty = (int) Math.ceil(Math.abs(pos) * qtyProp);

            OrderBookProtos.Order o = OrderBookProtos.Order.newBuilder()
                    .setAsset(und)
                    .setSide(side)
                    .setType(OrderBookProtos.Order.OrderType.MARKET)
                    .setQuantity(qty)
                    .build();

            placeRiskMarketOrder(o, liquidationRequiredEvent.getAccount().getUsername(), e.getMessage());
        }
        // Then go through each of the options, reducing each held position.
        for (Option option : e.getOptionsChain().getOptions()) {
            // Options the competitor does not hold, whether missing or zero, are skipped.
            if (competitorPositions.get(option.getCode()) == null || competitorPositions.get(option.getCode()) == 0) {
                continue;
            }

            int pos = competitorPositions.get(option.getCode());
            OrderBookProtos.Order.OrderSide side = pos < 0 ? OrderBookProtos.Order.OrderSide.BID : OrderBookProtos.Order.OrderSide.ASK;

            int qty = (int) Math.ceil(Math.abs(pos) * qtyProp);

            OrderBookProtos.Order o = OrderBookProtos.Order.newBuilder()
                    .setAsset(option.getCode())
                    .setSide(side)
                    .setType(OrderBookProtos.Order.OrderType.MARKET)
                    .setQuantity(qty)
                    .build();

            placeRiskMarketOrder(o, liquidationRequiredEvent.getAccount().getUsername(), e.getMessage());
        }
    }
}
