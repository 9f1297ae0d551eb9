/*
 * Keeps each competitor's accounting for a trading round: realized PnL and positions from fills,
 * mark prices from market updates and greeks from greek updates. Per-user work (fill updates, risk
 * checks, account reads) is submitted to a TopoExecutor under the username as key. Round start
 * must run first: it builds the options chains and then the risk limits that read them. A 200 ms
 * poller checks limits and publishes liquidation or freeze events once a grace period passes, and
 * a 1 s task publishes mark-to-market PnL. Round end waits for the executor to drain, writes final
 * PnL to a file and clears round state.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import edu.norvafen.midwesttrading.xchange.accounting.AssetPositionLimit;
import edu.norvafen.midwesttrading.xchange.accounting.GreekLimit;
import edu.norvafen.midwesttrading.xchange.accounting.NetPositionLimit;
import edu.norvafen.midwesttrading.xchange.accounting.RiskLimit;
import edu.norvafen.midwesttrading.xchange.accounting.RiskLimitContext;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.config.RiskLimitConfig;
import edu.norvafen.midwesttrading.xchange.config.RoundConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;
import edu.norvafen.midwesttrading.xchange.models.OrderSide;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;
import edu.norvafen.midwesttrading.xchange.models.events.AccountUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.FillEvent;
import edu.norvafen.midwesttrading.xchange.models.events.FreezeRequiredEvent;
import edu.norvafen.midwesttrading.xchange.models.events.GreekUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.LiquidationRequiredEvent;
import edu.norvafen.midwesttrading.xchange.models.events.MarketUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundStartedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.services.AccountingService;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;
import edu.norvafen.midwesttrading.xchange.util.TopoExecutor;
import edu.norvafen.midwesttrading.xchange.util.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AccountingServiceImpl implements AccountingService {
    private static final Logger log = LoggerFactory.getLogger(AccountingServiceImpl.class);

    /**
     * Used only to skip case manager accounts during risk limit checks.
     */
    private final ClientRegistryService competitorRegistry;

    private final ExchangeConfig exchangeConfig;
    /**
     * Supplies the current round index, which selects the round config at start and names the
     * output file at end.
     */
    private final TimelineStatus timelineStatus;
    /**
     * Every account mutation and read below is submitted here with the username as key; the thread
     * count comes from config.
     */
    private final TopoExecutor<String> topoExecutor;

    /**
     * Order(8) places this among the other RoundEndedEvent listeners; it needs the executor's
     * queued fill tasks finished before it reads accounts.
     */
    @EventListener
    @Order(8)
    public void onRoundEnded(RoundEndedEvent ev) throws InterruptedException, IOException, ExecutionException {
        synchronized (topoExecutor) {
            // Blocks while holding the executor's monitor until queued per-user tasks are done, so
            // every submitted fill is counted in the final PnL.
            topoExecutor.waitUntilEmpty();
        }
        // Final PnL is realized cash PnL plus position times mark for each nonzero position, e.g.
        // PnL -500 with 10 units marked at 52 gives -500 + 520 = 20; a short of -10 would give
        // -1020.
        Map<String, BigDecimal> endPnls = accounts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                    BigDecimal finalPnl = new BigDecimal(e.getValue().getPnl().toString());
                    Map<String, Integer> competitorPositions = e.getValue().getPositions();
                    for (String assetCode : competitorPositions.keySet()) {
                        // Registering the asset first guarantees curMids.get below never returns
                        // null, only a reference that may hold null.
                        curMids.putIfAbsent(assetCode, new AtomicReference<>(null));
                        if (competitorPositions.get(assetCode) == 0) {
                            continue;
                        }
                        BigDecimal curMid = curMids.get(assetCode).get();

                        if (curMid == null) {
                            // The round-end price is a string parsed to BigDecimal and is used
                            // only when no market update has set a mark for this asset.
                            String providedMarkPrice = ev.getRequest().getRoundEndPricesMap().get(assetCode);
                            if (providedMarkPrice != null) {
                                curMid = new BigDecimal(providedMarkPrice);
                            }
                        }

                        // if the user has a position but neither a market event nor a provided
                        // round end price gives a mark price, the position is left out of the final pnl
                        if (curMid == null) {
                            continue;
                        }

                        // Bids lower PnL and raise the position, so holding a long adds back its
                        // marked value.
                        finalPnl = finalPnl.add(curMid.multiply(
                                new BigDecimal(competitorPositions.get(assetCode))
                        ));
                    }
                    return finalPnl;
                }));

        // The file is named after the current round index and overwritten, not appended. "%f"
        // prints each exact value with six decimals.
        BufferedWriter finalWriter = new BufferedWriter(new FileWriter(String.format("%s_final.txt", timelineStatus.getCurrentRound()), false));
        for (Map.Entry<String, BigDecimal> entry : endPnls.entrySet()) {
            finalWriter.write(String.format("%s: %f\n", entry.getKey(), entry.getValue()));
        }
        finalWriter.close();

        // reset all round state
        accounts.clear();
        curMids.clear();
        assetGreekMap.clear();
    }

    @EventListener
    public void onRoundStarted(RoundStartedEvent ev) {
        // The timeline maps the round index to a round name, and the name keys the round
        // configuration.
        String roundName = exchangeConfig.getTimeline().get(timelineStatus.getCurrentRound());
        RoundConfig round = exchangeConfig.getRounds().get(roundName);

        // Must be assigned before the limits are built, because greek limits look up their chain
        // in optionsChains.
        optionsChains = Util.constructOptionsChains(exchangeConfig, roundName);

        List<RiskLimitConfig> riskLimitConfig = round.getLimits();
        // The whole set is replaced each round, so limits from a previous round no longer apply.
        riskLimits = riskLimitConfig.stream().map(this::riskLimitConfigToRiskLimit).collect(Collectors.toSet());
    }

    /**
     * Username to account; an entry appears only after that user's first fill.
     */
    private ConcurrentHashMap<String, CompetitorAccount> accounts;
    private Set<RiskLimit> riskLimits;
    private final ApplicationEventPublisher eventPublisher;
    // round state

    private ConcurrentHashMap<String, AtomicReference<BigDecimal>> curMids = new ConcurrentHashMap<>();
    /**
     * Latest greeks per asset, merged from greek events and handed to each risk check through its
     * context.
     */
    private ConcurrentHashMap<String, GreekMap> assetGreekMap = new ConcurrentHashMap<>();
    /**
     * Options chains keyed by underlying, rebuilt at each round start.
     */
    private Map<String, OptionsChain> optionsChains;

    public AccountingServiceImpl(ExchangeConfig config,
                                 ApplicationEventPublisher eventPublisher,
                                 TimelineStatus timelineStatus,
                                 ClientRegistryService competitorRegistry) throws IOException {
        this.accounts = new ConcurrentHashMap<>();
        this.timelineStatus = timelineStatus;
        this.eventPublisher = eventPublisher;
        this.competitorRegistry = competitorRegistry;

        log.debug("Initializing accounting service...");

        topoExecutor = new TopoExecutor<>(
                Executors.newFixedThreadPool(config.getResources().getAccountingService().getNumThreads()),
                "accountingLoad");

        exchangeConfig = config;
    }
    // "HELPER" FUNCTIONS

    public RiskLimit riskLimitConfigToRiskLimit(RiskLimitConfig riskLimitConfig) {
        if (riskLimitConfig instanceof RiskLimitConfig.PositionLimitConfig) {
            RiskLimitConfig.PositionLimitConfig cfg = (RiskLimitConfig.PositionLimitConfig) riskLimitConfig;
            return new AssetPositionLimit(cfg.getAsset(), cfg.getLimit(), cfg.getGracePeriod(), cfg.getPenalty(), cfg.getLiquidationFactor());
        } else if (riskLimitConfig instanceof RiskLimitConfig.NetPositionLimitConfig) {
            RiskLimitConfig.NetPositionLimitConfig cfg = (RiskLimitConfig.NetPositionLimitConfig) riskLimitConfig;
            return new NetPositionLimit(cfg.getAssets(),
                    cfg.getAssetInfo(),
                    cfg.getLimit(),
                    cfg.getGracePeriod(),
                    cfg.getPenalty(),
                    cfg.getLiquidationFactor());
        } else if (riskLimitConfig instanceof RiskLimitConfig.GreekLimitConfig) {
            RiskLimitConfig.GreekLimitConfig cfg = (RiskLimitConfig.GreekLimitConfig) riskLimitConfig;
            GreekMap.Builder limits = new GreekMap.Builder();
            for (Map.Entry<GreekMap.Greek, Double> entry : cfg.getGreekLimits().entrySet()) {
                limits.add(entry.getKey(), entry.getValue()); // copy the configured limits into a GreekMap
            }
            return new GreekLimit(limits.build(),
                    optionsChains.get(cfg.getUnderlying()),
                    cfg.getGracePeriod(),
                    cfg.getPenalty(),
                    cfg.getLiquidationFactor());
        } else {
            throw new IllegalArgumentException("Unhandled risk limit config");
        }
    }

    @Override
    @EventListener
    public CompletableFuture<Void> processFills(FillEvent fillEvent) {
        log.debug("About to process a sequence of fills...");

        List<Fill> fills = fillEvent.getFills();

        ArrayList<CompletableFuture<Void>> fillCompletionFutures = new ArrayList<>();
        for (Fill f : fills) {
            log.debug("-> Processing fill: {}", ReflectionToStringBuilder.toString(f));

            // Buying spends cash, so bids get sign -1 for PnL and +1 for position, and asks the
            // reverse.
            int orderSign = f.getOrderSide() == OrderSide.BID ? -1 : 1;

            // Sums price times quantity over the fill's trades, e.g. a bid with 3 @ 10 and 2 @ 11
            // gives -(30 + 22) = -52; an ask would give +52.
            BigDecimal deltaPnL = f.getTrades()
                    .entrySet()
                    .stream()
                    .map(e -> e.getKey().multiply(new BigDecimal(e.getValue())))
                    .reduce(BigDecimal.ZERO, BigDecimal::add)
                    .multiply(new BigDecimal(orderSign));
            // With the same bid of 5 filled units the position moves by +5; an ask moves it by -5.
            int deltaPosition = (f.getTotalFilledQty() * -orderSign);

            fillCompletionFutures.add(topoExecutor.execute(f.getUsername(), () -> {
                log.debug("Accounting Service TopoExecutor: processing a fill for {}", f.getUsername());
                log.debug("-> The fill: {}", ReflectionToStringBuilder.toString(f));

                // A new account starts at zero PnL with empty positions and violation maps.
                accounts.putIfAbsent(f.getUsername(),
                        new CompetitorAccount().setUsername(f.getUsername())
                                .setPnl(BigDecimal.ZERO)
                                .setPositions(new ConcurrentHashMap<>())
                                .setRiskViolations(new HashMap<>()));

                // update account: pnl
                CompetitorAccount account = accounts.get(f.getUsername());
                account.setPnl(account.getPnl().add(deltaPnL));
                log.debug("-> New PnL: {}", account.getPnl());

                // update account: positions
                account.getPositions().putIfAbsent(f.getAsset(), 0);
                // Read-then-put on the positions map, run inside this user's executor task like
                // every other change to the account.
                Integer curPosition = account.getPositions().get(f.getAsset());
                account.getPositions().put(f.getAsset(), curPosition + deltaPosition);
                log.debug("-> New Position: {} for {}", (curPosition + deltaPosition), f.getAsset());

                return null;
            }));
        }

        return CompletableFuture.allOf(fillCompletionFutures.toArray(new CompletableFuture[0]));
    }

    // polling for risk limits
    @Scheduled(fixedDelay = 200)
    public void computeRiskLimits() {

        for (String username : accounts.keySet()) {
            CompetitorAccount account = accounts.get(username);
            topoExecutor.execute(username, () -> {
                // case manager accounts are not checked against risk limits
                if (!competitorRegistry.isCaseManagerBeta(username).get()) {
                    RiskLimitContext ctx = new RiskLimitContext(assetGreekMap);
                    for (RiskLimit riskLimit : riskLimits) {
                        try {
                            // A violation is signalled by a RiskLimitExceededException; a normal
                            // return means the limit holds.
                            riskLimit.satisfiesRiskLimit(account, ctx);

                            // if no exception was thrown, that means the risk limit wasn't violated.
                            // in that case, we need to reset the risk limit violation timer if it exists
                            // for that risk limit
                            account.getRiskViolations().computeIfPresent(riskLimit, (a, b) -> null);
                        } catch (RiskLimitExceededException e) {
                            // we need to handle grace period
                            log.debug("-> Risk limit broken with message: {}", e.getMessage());
                            Map<RiskLimit, Long> violations = account.getRiskViolations();
                            long currTime = Instant.now().toEpochMilli();
                            // Only the first violation time is stored and later polls keep it,
                            // e.g. grace 5000 ms first seen at t=1000 triggers the penalty at the
                            // poll with t>=6000.
                            violations.putIfAbsent(riskLimit, currTime);
                            Long violTime = violations.get(riskLimit);
                            // The penalty event is published again on every poll while the
                            // violation lasts past the grace period, because the stored time is
                            // not cleared here.
                            if (currTime - violTime >= riskLimit.getGracePeriod()) {
                                // Penalty types other than AUTOLIQ and FREEZE publish nothing.
                                if (riskLimit.getPenalty() == PenaltyType.AUTOLIQ) {
                                    log.debug("-> Auto liquidation triggered due to risk limit violation since: {}", violTime);
                                    eventPublisher.publishEvent(new LiquidationRequiredEvent(account, riskLimit, e));
                                } else if (riskLimit.getPenalty() == PenaltyType.FREEZE) {
                                    log.debug("-> Competitor account freeze triggered due to risk limit violation since: {}", violTime);
                                    eventPublisher.publishEvent(new FreezeRequiredEvent(account, riskLimit, e));
                                }
                            }
                        }
                    }
                }

                return null;
            });
        }
    }

    @Override
    public CompletableFuture<CompetitorAccount> getCompetitorAccount(String userName) {
        log.debug("Retrieving account for competitor: {}", userName);
        // Read through the executor under the user's key; an unknown user yields a null account.
        return topoExecutor.execute(userName, () -> accounts.get(userName));
    }

    @EventListener
    public void processMarketEvent(MarketUpdateEvent ev) {
        for (BookUpdate bookUpdate : ev.getBookUpdates()) {
            curMids.putIfAbsent(bookUpdate.getAsset(), new AtomicReference<>(null));
            // Mark is the mid when present, else the first ask price, else the first bid price,
            // e.g. no mid and asks starting at 101 gives 101.
            BigDecimal markPrice = bookUpdate.getMid();

            if (markPrice == null) {
                if (bookUpdate.getAsks().size() > 0) {
                    markPrice = bookUpdate.getAsks().get(0).getPx();
                } else if (bookUpdate.getBids().size() > 0) {
                    markPrice = bookUpdate.getBids().get(0).getPx();
                }
            }

            // With no mid and an empty book this stores null, erasing the earlier mark, so round
            // end falls back to provided prices for that asset.
            curMids.get(bookUpdate.getAsset()).set(markPrice);
        }
    }

    @EventListener
    public void processGreekEvent(GreekUpdateEvent ev) {
        // Overwrites greeks only for assets in this event; others keep their last values.
        assetGreekMap.putAll(ev.getAssetGreekMap());
    }

    @Scheduled(fixedDelay = 1000)
    public void logPnL() throws IOException {
        // Each entry carries realized PnL and mark-to-market PnL, computed as at round end but
        // with no fallback price.
        Map<String, AccountUpdateEvent.AccountData> m2mPnls = accounts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                                          e -> {
                                              AccountUpdateEvent.AccountData data = new AccountUpdateEvent.AccountData();
                                              data.setRealizedPnL(e.getValue().getPnl());
                                              BigDecimal m2mPnl = new BigDecimal(e.getValue().getPnl().toString());
                                              Map<String, Integer> competitorPositions = e.getValue().getPositions();
                                              for (String assetCode : competitorPositions.keySet()) {
                                                  curMids.putIfAbsent(assetCode, new AtomicReference<>(null));
                                                  if (competitorPositions.get(assetCode) == 0) {
                                                      continue;
                                                  }
                                                  BigDecimal curMid = curMids.get(assetCode).get();
                                                  if (curMid == null) {
                                                      // One nonzero position without a mark makes the
                                                      // whole mark-to-market value null rather than
                                                      // partial.
                                                      m2mPnl = null;
                                                      break;
                                                  }
                                                  m2mPnl = m2mPnl.add(curMid.multiply(
                                                          new BigDecimal(competitorPositions.get(assetCode))
                                                  ));
                                              }
                                              data.setM2mPnl(m2mPnl);
                                              return data;
                                          }));
        // Published every second after the previous run returns, covering only users with an
        // account.
        eventPublisher.publishEvent(new AccountUpdateEvent().setAccounts(m2mPnls));
    }
}
