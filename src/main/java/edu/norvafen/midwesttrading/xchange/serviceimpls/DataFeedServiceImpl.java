/*
 * Bridges exchange application events to each competitor's gRPC update stream. Spring-delivered
 * events (market, fill, PnL, order status, liquidation, freeze, competition) are converted into
 * DataFeedProtos messages and wrapped in an ExchangeUpdate. Each message is handed to a task keyed
 * by username on a TopoExecutor. Each task looks up the user's observer in the shared
 * activeListeners map when it runs, so it sees a stream registered, replaced or removed after the
 * task was submitted. A failed send drops that user's entry; addListener and removeListener change
 * the map through the same executor key, and a round end waits for the executor to drain before
 * optionally closing every stream.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import com.google.protobuf.TextFormat;

import edu.norvafen.midwesttrading.xchange.DataFeedProtos;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.OrderSide;
import edu.norvafen.midwesttrading.xchange.models.events.AccountUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.FillEvent;
import edu.norvafen.midwesttrading.xchange.models.events.FreezeEvent;
import edu.norvafen.midwesttrading.xchange.models.events.LiquidationEvent;
import edu.norvafen.midwesttrading.xchange.models.events.MarketUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.OrderStatusEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.services.DataFeedService;
import edu.norvafen.midwesttrading.xchange.util.TopoExecutor;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DataFeedServiceImpl implements DataFeedService
{
    private static final Logger log = LoggerFactory.getLogger(DataFeedServiceImpl.class);

    /**
     * Runs every per-user task under the username as key; built in the constructor from a fixed
     * thread pool. onRoundEnded also locks on this instance while draining it.
     */
    private final TopoExecutor<String> topoExecutor;

    @EventListener
    @Order(10)
    public void onRoundEnded(RoundEndedEvent ev) throws InterruptedException, ExecutionException {
        // WAIT UNTIL ALL REQUESTS ARE COMPLETED
        synchronized (topoExecutor) {
            topoExecutor.waitUntilEmpty();
        }

        if (!ev.getRequest().getKeepCompetitors()) {
            // keySet is a live, weakly consistent view of the ConcurrentHashMap, so removing
            // entries while iterating over it does not throw.
            for (String username : activeListeners.keySet()) {
                ListenerData listenerData = activeListeners.remove(username);
                // remove returns null when another thread removed the user after the key was read;
                // nothing is left to close then.
                if (listenerData == null) {
                    continue;
                }
                try {
                    // NOTIFY THE USER
                    listenerData.getObserver().onNext(
                            DataFeedProtos.ExchangeUpdate.newBuilder().setExchangeEvent(DataFeedProtos.ExchangeEvent.newBuilder()
                                    .setEventType(DataFeedProtos.ExchangeEvent.EventType.CHANNEL_REPLACED)
                                    .setMessage("Competitor has been de-registered from the exchange")).build()
                    );
                    // CLOSE THE CHANNEL
                    listenerData.getObserver().onCompleted();
                } catch (StatusRuntimeException e) {
                }
            }
        }
    }

    /**
     * Holder for one user's response stream; Lombok generates the accessors and, with chain =
     * true, setObserver returns the holder so it can be built and stored in one expression.
     */
    @Data @Accessors(chain = true)
    private static class ListenerData
    {
        private StreamObserver<DataFeedProtos.ExchangeUpdate> observer;
    }

    /**
     * Maps competitor username to the one open stream for that user; concurrent because event
     * threads, the round-end handler and executor tasks all read and change it.
     */
    private final ConcurrentHashMap<String, ListenerData> activeListeners = new ConcurrentHashMap<>();

    /**
     * The thread count from config.getResources().getDataFeed().getNumThreads() caps how many
     * tasks run at once across all users.
     */
    public DataFeedServiceImpl(
            ExchangeConfig config
    )
    {
        log.debug("Initializing DataFeed Service");
        // BOOTSTRAP THE FIXED THREADS
        this.topoExecutor = new TopoExecutor<>(Executors.newFixedThreadPool(
                config.getResources().getDataFeed().getNumThreads()
        ), "dataFeedLoad");
    }

    /**
     * Registers a stream for the competitor in the request, keyed by username. If the user already
     * has a stream, the old one is sent a CHANNEL_REPLACED event and completed before the new one
     * is stored, so a reconnect leaves one stream per user in the map. Failure to reach the old
     * stream is only logged and does not stop the new registration. The returned future comes from
     * the executor task.
     */
    @Override
    public CompletableFuture<Void> addListener(
            @NonNull DataFeedProtos.StreamExchangeUpdatesRequest req,
            @NonNull StreamObserver<DataFeedProtos.ExchangeUpdate> responseObserver
    )
    {
        String reqUsername = req.getCompetitor().getUsername();
        return topoExecutor.execute(reqUsername, () -> {
            log.debug("Data Feed TopoExecutor: Adding listener: {}", TextFormat.shortDebugString(req));

            if (activeListeners.containsKey(reqUsername)) {
                StreamObserver<DataFeedProtos.ExchangeUpdate> previousObserver = activeListeners
                        .get(reqUsername)
                        .getObserver();
                log.debug(" -> Closing previous channel...");
                try {
                    // onNext must come before onCompleted, since a completed gRPC stream cannot
                    // carry further messages.
                    previousObserver.onNext(
                            DataFeedProtos.ExchangeUpdate.newBuilder().setExchangeEvent(DataFeedProtos.ExchangeEvent.newBuilder()
                                    .setEventType(DataFeedProtos.ExchangeEvent.EventType.CHANNEL_REPLACED)
                                    .setMessage("This event stream has been replaced")).build()
                    );
                    previousObserver.onCompleted();
                } catch (StatusRuntimeException e) {
                    log.debug(e.getMessage());
                }
            }
            log.debug(" -> Putting new channel");
            // put overwrites any previous holder, so the old observer is no longer reachable from
            // the map after this.
            activeListeners.put(reqUsername, new ListenerData().setObserver(responseObserver));

            return null;
        });
    }

    /**
     * De-registers a user: the entry is removed first, so tasks that run later find no stream and
     * skip, then the client gets a CHANNEL_REPLACED event and its stream is completed. A user with
     * no entry is a no-op.
     */
    @Override
    public CompletableFuture<Void> removeListener(@NonNull String username)
    {
        return topoExecutor.execute(username, () -> {
            log.debug("Data Feed TopoExecutor: removing stream listener: {}", username);
            ListenerData listenerData = activeListeners.remove(username);
            if (listenerData == null) {
                return null;
            }
            try {
                // NOTIFY THE USER
                listenerData.getObserver().onNext(
                        DataFeedProtos.ExchangeUpdate.newBuilder().setExchangeEvent(DataFeedProtos.ExchangeEvent.newBuilder()
                                .setEventType(DataFeedProtos.ExchangeEvent.EventType.CHANNEL_REPLACED)
                                .setMessage("Competitor has been de-registered from the exchange")).build()
                );
                // CLOSE THE CHANNEL
                listenerData.getObserver().onCompleted();
            } catch(StatusRuntimeException e) {
                activeListeners.remove(username);
            }
            return null;
        });
    }

    /**
     * Builds a level 2 snapshot from the event: for each asset only the first five bid and first
     * five ask levels, in the order the event lists them, are kept, each with its price as text
     * and its quantity. For example an asset with eight bids and three asks yields five bids and
     * three asks. Entries are keyed by asset, so a repeated asset keeps its last BookUpdate. The
     * future returned by sendMarketUpdate is not awaited.
     */
    @EventListener
    public void processMarketUpdateEvent(@NonNull MarketUpdateEvent marketUpdateEvent)
    {
        // TODO : This is a hack for building the level 2 update event
        HashMap<String, DataFeedProtos.MarketUpdate.BookUpdate> bookUpdates = new HashMap<>();
        for (BookUpdate ev : marketUpdateEvent.getBookUpdates()) {
            DataFeedProtos.MarketUpdate.BookUpdate update = DataFeedProtos.MarketUpdate.BookUpdate.newBuilder()
                    .setAsset(ev.getAsset())
                    .addAllBids(ev.getBids().stream()
                            .limit(5L)
                            .map((l) -> DataFeedProtos.MarketUpdate.BookUpdate.PriceLevel.newBuilder()
                                    .setPx(l.getPx().toString())
                                    .setQty(l.getQty()).build())
                            .collect(Collectors.toList()))
                    .addAllAsks(ev.getAsks().stream()
                            .limit(5L)
                            .map((l) -> DataFeedProtos.MarketUpdate.BookUpdate.PriceLevel.newBuilder()
                                    .setPx(l.getPx().toString())
                                    .setQty(l.getQty()).build())
                            .collect(Collectors.toList()))
                    .build();
            bookUpdates.put(ev.getAsset(), update);
        }
        // One timestamp, epoch milliseconds as decimal text, is stamped on the whole update rather
        // than on each asset.
        long ts = Instant.now().toEpochMilli();

        DataFeedProtos.MarketUpdate marketUpdate = DataFeedProtos.MarketUpdate.newBuilder()
                .putAllBookUpdates(bookUpdates)
                .setTimestamp(Long.toString(ts))
                .build();

        sendMarketUpdate(marketUpdate);


    }

    /**
     * Broadcasts one market update by submitting a separate task for each user currently in the
     * map. Users added after the loop reads the keys miss this update. The returned future is
     * already complete and does not track the submitted tasks, so callers cannot use it to wait
     * for delivery.
     */
    @Override
    public CompletableFuture<Void> sendMarketUpdate(@NonNull DataFeedProtos.MarketUpdate update)
    {
        // TODO : THIS IS AN INEFFICIENT PATTERN -> FOR LOOP + TOPO EXECUTOR -> REFACTOR !!!
        for (String username : activeListeners.keySet()) {
            topoExecutor.execute(username, () -> {
                // RESOLVE THE STREAM
                ListenerData listenerData = activeListeners.get(username);
                if (listenerData == null) {
                    return null;
                }

                // SEND THE UPDATE
                DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setMarketUpdate(update).build();
                try {
                    // A StatusRuntimeException from onNext drops the user's entry, so later sends
                    // skip that user until addListener registers a stream again.
                    listenerData.getObserver().onNext(exchUpdate);
                } catch (StatusRuntimeException e) {
                    activeListeners.remove(username);
                }

                return null;
            });
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Turns each fill into a FillUpdate for the fill's own user; a BID fill is reported as BUY and
     * any other side as SELL. Each trades map entry becomes one Trade, with the key's text as
     * price level and the value as quantity, in the map's iteration order. Fills are sent one by
     * one, each as its own executor task.
     */
    @EventListener
    public void processFillEvent(@NonNull FillEvent fillEvent)
    {

        for (Fill fill : fillEvent.getFills()) {
            DataFeedProtos.FillUpdate.Builder fillUpdate = DataFeedProtos.FillUpdate.newBuilder()
                    .setUsername(fill.getUsername())
                    .setOrderId(fill.getOrderId())
                    .setAsset(fill.getAsset())
                    .setOrderSide(fill.getOrderSide() == OrderSide.BID ? DataFeedProtos.FillUpdate.Side.BUY : DataFeedProtos.FillUpdate.Side.SELL)
                    .addAllTrades(fill.getTrades().entrySet().stream().map(
                            (e) -> DataFeedProtos.FillUpdate.Trade.newBuilder()
                                    .setPriceLevel(e.getKey().toString())
                                    .setQuantity(e.getValue())
                                    .build())
                            .collect(Collectors.toList()))
                    .setFilledQty(fill.getTotalFilledQty())
                    .setRemainingQty(fill.getRemainingQty())
                    .setTimestamp(fill.getTimestamp().toString());

            sendFillUpdate(fill.getUsername(), fillUpdate.build());
        }
    }

    /**
     * Sends to one user only; late lookup, dropping the message when no stream exists, and removal
     * on StatusRuntimeException follow the same pattern as the other per-user senders in this
     * class.
     */
    @Override
    public CompletableFuture<Void> sendFillUpdate(
            @NonNull String username,
            @NonNull DataFeedProtos.FillUpdate update
    )
    {
        return topoExecutor.execute(username, () -> {
            log.debug("Data Feed TopoExecutor: Sending fill update {}", TextFormat.shortDebugString(update));
            // RESOLVE THE STREAM
            ListenerData listenerData = activeListeners.get(username);

            if (listenerData == null) {
                return null;
            }

            // SEND THE UPDATE
            DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setFillUpdate(update).build();
            try {
                listenerData.getObserver().onNext(exchUpdate);
            } catch (StatusRuntimeException e) {
                activeListeners.remove(username);
            }

            return null;
        });
    }

    /**
     * Sends each account in the event its own PnlUpdate, using the account key as the username. A
     * null mark-to-market PnL is sent as an empty string, while realized PnL is converted to text
     * directly. The clock is read once per account, so timestamps can differ across accounts in
     * one event.
     */
    @EventListener
    public void processPnlUpdate(@NonNull AccountUpdateEvent accountUpdateEvent)
    {
        for (String acct : accountUpdateEvent.getAccounts().keySet()) {
            BigDecimal m2mPnlBd = accountUpdateEvent.getAccounts().get(acct).getM2mPnl();
            String m2mPnl = m2mPnlBd == null ? "" : m2mPnlBd.toString();
            DataFeedProtos.PnlUpdate update = DataFeedProtos.PnlUpdate.newBuilder()
                    .setRealizedPnl(accountUpdateEvent.getAccounts().get(acct).getRealizedPnL().toString())
                    .setM2MPnl(m2mPnl)
                    .setTimestamp(String.format("%d", Instant.now().toEpochMilli()))
                    .build();
            sendPnlUpdate(acct, update);
        }
    }

    @Override
    public CompletableFuture<Void> sendPnlUpdate(@NonNull String username, @NonNull DataFeedProtos.PnlUpdate update)
    {
        // Same per-user send as sendFillUpdate, with the message placed in the pnlUpdate field of
        // the ExchangeUpdate.
        return topoExecutor.execute(username, () -> {
            // RESOLVE THE STREAM
            ListenerData listenerData = activeListeners.get(username);

            if (listenerData == null) {
                return null;
            }

            // SEND THE UPDATE
            DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setPnlUpdate(update).build();
            try {
                listenerData.getObserver().onNext(exchUpdate);
            } catch (StatusRuntimeException e) {
                activeListeners.remove(username);
            }

            return null;
        });
    }

    /**
     * Routes the status to the user named in the event's credentials, copying the processed
     * timestamp as given instead of reading the clock.
     */
    @EventListener
    public void processOrderStatusResponse(@NonNull OrderStatusEvent orderStatusEvent)
    {
        DataFeedProtos.OrderStatusResponse update = DataFeedProtos.OrderStatusResponse.newBuilder()
                .setStatus(orderStatusEvent.getStatus())
                .setType(orderStatusEvent.getType())
                .setMessage(orderStatusEvent.getMessage())
                .setOrderId(orderStatusEvent.getOrderId())
                .setAsset(orderStatusEvent.getAssetCode())
                .setTimestamp(orderStatusEvent.getTimestampProcessed())
                .build();
        sendOrderStatusResponse(orderStatusEvent.getCredentials().getUsername(), update);
    }

    @Override
    public CompletableFuture<Void> sendOrderStatusResponse(@NonNull String username, @NonNull DataFeedProtos.OrderStatusResponse response)
    {
        // Delivers the order status on the same keyed executor as the user's fills, and drops it
        // if the user has no open stream.
        return topoExecutor.execute(username, () -> {
            // RESOLVE THE STREAM
            ListenerData listenerData = activeListeners.get(username);

            if (listenerData == null) {
                return null;
            }

            // SEND THE UPDATE
            DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setOrderStatusResponse(response).build();
            try {
                listenerData.getObserver().onNext(exchUpdate);
            } catch (StatusRuntimeException e) {
                activeListeners.remove(username);
            }

            return null;
        });
    }

    /**
     * Liquidation notices go to the event's username, with the initiation time converted to text
     * as the timestamp.
     */
    @EventListener
    public void processLiquidationEvent(@NonNull LiquidationEvent riskEvent)
    {
        DataFeedProtos.LiquidationEvent update = DataFeedProtos.LiquidationEvent.newBuilder()
                .setMessage(riskEvent.getMessage())
                .setOrderId(riskEvent.getOrderId())
                .setAsset(riskEvent.getAssetCode())
                .setTimestamp(riskEvent.getTimestampInitiated().toString())
                .build();
        sendLiquidationEvent(riskEvent.getUsername(), update);
    }

    @Override
    public CompletableFuture<Void> sendLiquidationEvent(@NonNull String username, @NonNull DataFeedProtos.LiquidationEvent update)
    {
        return topoExecutor.execute(username, () -> {
            // RESOLVE THE STREAM
            ListenerData listenerData = activeListeners.get(username);

            if (listenerData == null) {
                return null;
            }

            // SEND THE UPDATE
            DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setLiquidationEvent(update).build();
            try {
                listenerData.getObserver().onNext(exchUpdate);
            } catch (StatusRuntimeException e) {
                activeListeners.remove(username);
            }

            return null;
        });
    }

    /**
     * Freeze notices carry only a message and a timestamp and go to the event's username.
     */
    @EventListener
    public void processFreezeEvent(@NonNull FreezeEvent riskEvent)
    {
        DataFeedProtos.FreezeEvent update = DataFeedProtos.FreezeEvent.newBuilder()
                .setMessage(riskEvent.getMessage())
                .setTimestamp(riskEvent.getTimestamp().toString())
                .build();
        sendFreezeEvent(riskEvent.getUsername(), update);
    }

    @Override
    public CompletableFuture<Void> sendFreezeEvent(@NonNull String username, @NonNull DataFeedProtos.FreezeEvent update)
    {
        return topoExecutor.execute(username, () -> {
            // RESOLVE THE STREAM
            ListenerData listenerData = activeListeners.get(username);

            if (listenerData == null) {
                return null;
            }

            DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder().setFreezeEvent(update).build();
            try {
                listenerData.getObserver().onNext(exchUpdate);
            } catch (StatusRuntimeException e) {
                activeListeners.remove(username);
            }

            return null;
        });
    }

    /**
     * The protobuf CompetitionEvent itself is published as the application event and forwarded to
     * every user unchanged.
     */
    @EventListener
    public void processCompetitionEvent(@NonNull DataFeedProtos.CompetitionEvent event)
    {
        sendCompetitionEvent(event);
    }

    /**
     * Same broadcast scheme as sendMarketUpdate: one task per user present when the keys are read,
     * and an already completed future returned without waiting for those tasks.
     */
    @Override
    public CompletableFuture<Void> sendCompetitionEvent(DataFeedProtos.CompetitionEvent event)
    {
        // TODO : THIS IS AN INEFFICIENT PATTERN -> FOR LOOP + TOPO EXECUTOR -> REFACTOR !!!
        for (String username : activeListeners.keySet()) {
            topoExecutor.execute(username, () -> {
                // RESOLVE THE STREAM
                ListenerData listenerData = activeListeners.get(username);
                if (listenerData == null) {
                    return null;
                }

                // SEND THE UPDATE
                DataFeedProtos.ExchangeUpdate exchUpdate = DataFeedProtos.ExchangeUpdate.newBuilder()
                        .setCompetitionEvent(event).build();
                try {
                    listenerData.getObserver().onNext(exchUpdate);
                } catch (StatusRuntimeException e) {
                    activeListeners.remove(username);
                }

                return null;
            });
        }

        return CompletableFuture.completedFuture(null);
    }

}
