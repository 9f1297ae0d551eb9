/*
 * Turns exchange events into messages for browser clients on STOMP topics and handles a few client
 * requests. Spring events (book, Greek, round start, registration and account updates) and a 100
 * ms metrics poll each produce a broadcast. Most sends are queued on one single-thread executor,
 * so they go out in submission order and do not block the publisher's thread. Between events the
 * controller keeps state of its own: a display center per asset for the price ladder, the latest
 * PnL per user, registered and waiting competitor sets, and a smoothed order rate. Client messages
 * either trigger a resend of round or registration info or publish a round-end request.
 */
package edu.norvafen.midwesttrading.xchange.web;

import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;
import edu.norvafen.midwesttrading.xchange.config.AssetConfig;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.models.events.AccountUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.GreekDisplayEvent;
import edu.norvafen.midwesttrading.xchange.models.events.MarketUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RegistrationEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndRequestedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundStartedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.util.Metrics;
import edu.norvafen.midwesttrading.xchange.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

@Controller
public class WebInterfaceController {


    private static final Logger log = LoggerFactory.getLogger(WebInterfaceController.class);

    private final SimpMessagingTemplate simpMessagingTemplate;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * One worker thread keeps queued broadcasts in order, and it is the only thread that changes
     * the competitor sets and the smoothed rate.
     */
    private final Executor taskExecutor = Executors.newSingleThreadExecutor();

    private final ExchangeConfig exchangeConfig;

    private final TimelineStatus timelineStatus;

    /**
     * Exponential moving average of orders per second, updated only inside executor tasks.
     */
    private double runningOrdersPerSecond = 0;
    /**
     * Latest account data per username with a non-null mark-to-market PnL; this class adds or
     * replaces entries but never removes them.
     */
    private Map<String, AccountUpdateEvent.AccountData> runningPnls = new ConcurrentHashMap<>();

    /**
     * Per-asset ladder center, kept between updates so the ladder does not recenter on every tick.
     */
    private ConcurrentHashMap<String, BigDecimal> displayMids = new ConcurrentHashMap<>();

    /**
     * Concurrent sets, because a client request can read them on a messaging thread while the
     * executor changes them.
     */
    private Set<String> registeredCompetitors = ConcurrentHashMap.newKeySet();
    private Set<String> waitingCompetitors = ConcurrentHashMap.newKeySet();


    @EventListener
    public void sendMarketUpdate(MarketUpdateEvent marketUpdateEvent) throws Exception {
        taskExecutor.execute(() -> {
            simpMessagingTemplate.convertAndSend(
                    "/topic/market-updates",
                    marketUpdateEvent.getBookUpdates().stream().map(bookUpdate -> {
                        Map<String, AssetConfig> assetConfigMap = exchangeConfig.getAssets();
                        // An asset with its own config uses it; an option name is mapped by Util
                        // to its base asset's config; any other name throws inside the task, so no
                        // message is sent for that batch.
                        AssetConfig asset = assetConfigMap.get(bookUpdate.getAsset());
                        AssetConfig.BookSize bookSize;
                        if (asset != null) {
                            bookSize = asset.getBookSize();
                        } else if (Util.isOptionBetaV2(bookUpdate.getAsset(), assetConfigMap)) {
                            String assetName = Util.parseAssetConfigName(bookUpdate.getAsset());

                            bookSize = assetConfigMap.get(assetName).getBookSize();
                        } else {
                            throw new RuntimeException("Option testing version 2.0 failed :(");
                        }


                        BigDecimal tickSize = new BigDecimal(bookSize.getTickSize());

                        // Default mid is the middle of the configured price range, snapped to the
                        // nearest tick, e.g. min 90, max 110, tick 1 gives 100.
                        BigDecimal midLevel = new BigDecimal(bookSize.getMaxPrice())
                                .add(
                                        new BigDecimal(bookSize.getMinPrice())
                                ).divide(new BigDecimal(2), RoundingMode.HALF_UP)
                                        .divide(tickSize, 0, RoundingMode.HALF_UP).multiply(tickSize);

                        // Priority: the update's own mid (rounded to a tick), then the first bid
                        // level, then the first ask level, else the range default.
                        if (bookUpdate.getMid() != null) {
                            midLevel = bookUpdate.getMid().divide(tickSize, 0, RoundingMode.HALF_UP).multiply(tickSize);
                        } else if (bookUpdate.getBids().size() > 0) {
                            midLevel = bookUpdate.getBids().get(0).getPx();
                        } else if (bookUpdate.getAsks().size() > 0) {
                            midLevel = bookUpdate.getAsks().get(0).getPx();
                        }

                        // The center moves only once the mid is more than 5 ticks away, and then
                        // just far enough to leave the mid 5 ticks off center. With tick 1 and
                        // center 100, a mid of 107 moves the center to 102, while a mid of 104
                        // leaves it at 100.
                        BigDecimal oldMid = displayMids.get(bookUpdate.getAsset());
                        BigDecimal windowRadius = new BigDecimal(5);
                        BigDecimal center;
                        if (oldMid == null) {
                            center = midLevel;
                            displayMids.put(bookUpdate.getAsset(), center);
                        } else if (midLevel.subtract(oldMid).compareTo(tickSize.multiply(windowRadius)) > 0) {
                            // market moving up significantly
                            center = midLevel.subtract(tickSize.multiply(windowRadius));
                            displayMids.put(bookUpdate.getAsset(), center);
                        } else if (oldMid.subtract(midLevel).compareTo(tickSize.multiply(windowRadius)) > 0) {
                            center = midLevel.add(tickSize.multiply(windowRadius));
                            displayMids.put(bookUpdate.getAsset(), center);
                        } else {
                            center = oldMid;
                        }


                        // 31 price strings, from 15 ticks below the center to 15 above, in
                        // ascending order.
                        List<String> bookLevels = IntStream.rangeClosed(-15, 15)
                                .mapToObj(v -> center.add(tickSize.multiply(new BigDecimal(v))).toString())
                                .collect(Collectors.toList());

                        // Levels are keyed by the price's text, so they match a ladder row only
                        // when the toString output is identical. Levels outside the window are not
                        // shown, and a repeated price makes toMap throw.
                        Map<String, String> bidMap = bookUpdate.getBids().stream().collect(Collectors.toMap(
                                l -> l.getPx().toString(),
                                l -> l.getQty().toString()
                        ));

                        Map<String, String> askMap = bookUpdate.getAsks().stream().collect(Collectors.toMap(
                                l -> l.getPx().toString(),
                                l -> l.getQty().toString()
                        ));


                        // Each ladder row carries the bid and ask quantity at that price, or an
                        // empty string when there is none.
                        return new BookUpdateMessage(bookLevels.stream().map(px ->
                                new LevelMessage(
                                        px,
                                        bidMap.getOrDefault(px, ""),
                                        askMap.getOrDefault(px, ""))
                        ).collect(Collectors.toList()),
                                bookUpdate.getAsset());
                    }).sorted(Comparator.comparing(BookUpdateMessage::getAsset)).collect(Collectors.toList())
            );
        });
    }

    @Scheduled(fixedDelay = 100)
    private void sendMetricUpdate() throws ExecutionException, InterruptedException {
        long curTime = Instant.now().toEpochMilli();
        // The count that was read is subtracted rather than reset to zero, so requests counted
        // between the read and the subtraction carry over to the next poll.
        Long requestCountReq = Metrics.get("requestCount").get();

        final long numRequests = (requestCountReq == null) ? 0 : requestCountReq;
        Metrics.add("requestCount", -numRequests);

        this.taskExecutor.execute(() -> {

            // Requests divided by the seconds since the last send, e.g. 30 requests over 150 ms
            // gives 200/s. An elapsed time of zero yields an infinite or NaN rate.
            double curRate = numRequests / ((double) (curTime - Metrics.getLastTimeSent()) / 1000);
            // The newest sample weighs 0.7, e.g. a previous value of 100 and a current rate of 200
            // give 170.
            runningOrdersPerSecond = .3 * runningOrdersPerSecond + .7 * curRate;

            try {
                simpMessagingTemplate.convertAndSend("/topic/metrics",
                        Map.of("accounting load", Metrics.get("accountingLoad").get(),
                                "competitor registry load", Metrics.get("competitorRegistryLoad").get(),
                                "data feed load", Metrics.get("dataFeedLoad").get(),
                                "order manager load", Metrics.get("orderManagerLoad").get(),
                                "orders per second", String.format("%.2f", curRate),
                                "smoothed o/s", String.format("%.2f", runningOrdersPerSecond)));
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }

            // Set after sending, from the time captured on the scheduler thread, so the next
            // interval starts at this poll's timestamp.
            Metrics.setLastTimeSent(curTime);
        });
    }

    @EventListener
    public void sendGreekUpdateEvent(GreekDisplayEvent greekDisplayEvent) {
        // TreeMap copies send the maps with keys in sorted order.
        taskExecutor.execute(() -> {
            simpMessagingTemplate.convertAndSend(
                    "/topic/greek-updates",
                    Map.of(
                            "greekMap", new java.util.TreeMap(greekDisplayEvent.getCurrentAssetGreeks()),
                            "underMap", new java.util.TreeMap(greekDisplayEvent.getCurrentMids()),
                            "greeks", greekDisplayEvent.getRequiredGreeks()));
        });
    }

    @EventListener
    public void handleRoundStart(RoundStartedEvent ev) {
        // Pushes the round list and the current round to every subscriber when a round begins.
        sendRoundInfo();
    }

    @MessageMapping("/request-round-info")
    public void sendRoundInfo() {
        taskExecutor.execute(() -> {
            simpMessagingTemplate.convertAndSend(
                    "/topic/round-info",
                    Map.of("rounds", exchangeConfig.getTimeline(),
                            "curRound", timelineStatus.getCurrentRound())
            );
        });
    }

    @MessageMapping("/end-round")
    public void endRound(EndRoundRequest err) {
        // Converts the client's flag into a protobuf end-round request and hands it to whatever
        // listens for RoundEndRequestedEvent.
        eventPublisher.publishEvent(
                new RoundEndRequestedEvent(RoundManagerProtos.EndRoundRequest.newBuilder().setKeepCompetitors(err.isKeepCompetitors()).build())
        );
    }

    @EventListener
    public void onRegistrationEvent(RegistrationEvent ev) {
        // The change and its broadcast run together on the executor, so broadcasts follow the
        // order in which events arrived.
        taskExecutor.execute(() -> {

            switch (ev.getEventType()) {
                case REGISTER:
                    registeredCompetitors.add(ev.getUserName());
                    break;

                case DEREGISTER:
                    registeredCompetitors.remove(ev.getUserName());
                    break;

                // CLEAR empties only the registered set; the waiting set is left as is.
                case CLEAR:
                    registeredCompetitors.clear();
                    break;

                case AWAIT_CASE_START:
                    waitingCompetitors.add(ev.getUserName());
                    break;

                case RELEASED:
                    waitingCompetitors.remove(ev.getUserName());
                    break;
            }

            // Called directly because this task already runs on the executor.
            sendRegistrationInfo();
        });
    }

    @MessageMapping("/request-registration-info")
    public void sendRegistrationInfo() {
        simpMessagingTemplate.convertAndSend("/topic/registration-info",
                Map.of("registered", registeredCompetitors,
                        "waiting", waitingCompetitors));

    }

    @EventListener
    public void sendPnlUpdate(AccountUpdateEvent ev) {
        // Runs on the publisher's thread, not the executor. Accounts with a null PnL are skipped,
        // and the whole accumulated map is sent each time rather than just the changed accounts.
        Map<String, AccountUpdateEvent.AccountData> accounts = ev.getAccounts();
        for (String username : accounts.keySet()) {
            if (accounts.get(username).getM2mPnl() != null) {
                runningPnls.put(username, accounts.get(username));
            }
        }
        simpMessagingTemplate.convertAndSend("/topic/pnl-updates", runningPnls);
    }

    public WebInterfaceController(final SimpMessagingTemplate simpMessagingTemplate,
                                  final ApplicationEventPublisher eventPublisher, final ExchangeConfig exchangeConfig, final TimelineStatus timelineStatus) {

        this.simpMessagingTemplate = simpMessagingTemplate;
        this.eventPublisher = eventPublisher;
        this.exchangeConfig = exchangeConfig;
        this.timelineStatus = timelineStatus;
    }

    /**
     * One ladder row: a price and the bid and ask quantities as text, exposed through getters for
     * the message converter.
     */
    private static class LevelMessage {
        String px, bid, ask;

        public LevelMessage(final String px, final String bid, final String ask) {
            this.px = px;
            this.bid = bid;
            this.ask = ask;
        }

        public String getPx() {
            return px;
        }

        public String getBid() {
            return bid;
        }

        public String getAsk() {
            return ask;
        }
    }

    /**
     * Ladder for one asset; the list of these is sorted by asset before sending.
     */
    private static class BookUpdateMessage {
        List<LevelMessage> levels;
        String asset;

        public BookUpdateMessage(final List<LevelMessage> levels, final String asset) {
            this.levels = levels;
            this.asset = asset;
        }

        public List<LevelMessage> getLevels() {
            return levels;
        }

        public String getAsset() {
            return asset;
        }
    }

    /**
     * Client payload for ending a round; keepCompetitors is false when the client omits it.
     */
    @Data
    public static class EndRoundRequest {
        private boolean keepCompetitors = false;

        public boolean isKeepCompetitors() {
            return keepCompetitors;
        }

        public void setKeepCompetitors(final boolean keepCompetitors) {
            this.keepCompetitors = keepCompetitors;
        }
    }
}
