/*
 * Keeps live option Greeks for the current round, driven by Spring events. Round start loads the
 * Greeks named in the round's Greek limits and that round's option chains. Market updates store
 * the latest mid per asset and queue one Greek computation per chain on a TopoExecutor keyed by
 * the underlying. Black-Scholes parameter updates are only stored and take effect at the next
 * market update. A scheduled task publishes a snapshot of the Greeks with each entry's underlying
 * mid every 100 ms, and round end drains the executor before clearing all per-round state.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import com.google.common.collect.ImmutableMap;

import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;
import edu.norvafen.midwesttrading.xchange.accounting.GreekComputer;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.config.RiskLimitConfig;
import edu.norvafen.midwesttrading.xchange.config.RoundConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.CaseManagerException;
import edu.norvafen.midwesttrading.xchange.models.BSParameters;
import edu.norvafen.midwesttrading.xchange.models.BookUpdate;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;
import edu.norvafen.midwesttrading.xchange.models.events.BlackScholesUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.GreekDisplayEvent;
import edu.norvafen.midwesttrading.xchange.models.events.GreekUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.MarketUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundStartedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.util.TopoExecutor;
import edu.norvafen.midwesttrading.xchange.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class GreekServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(GreekServiceImpl.class);
    /**
     * Pool size comes from config.resources.greekService.numThreads; the name "greekLoad" is
     * passed along with the pool.
     */
    private final TopoExecutor<String> topoExecutor;
    private final ApplicationEventPublisher eventPublisher;
    private final ExchangeConfig exchangeConfig;
    private final TimelineStatus timelineStatus;
    @EventListener
    @Order(7)
    public void onRoundEnded(RoundEndedEvent ev) throws InterruptedException, ExecutionException {
        // Waiting for the executor to empty before the clears keeps an in-flight task from writing
        // into currentGreeks after the round's state is wiped.
        synchronized (topoExecutor) {
            topoExecutor.waitUntilEmpty();
        }

        requiredGreeks.clear();
        optionsChains.clear();
        curMids.clear();
        bsParameters.clear();
        currentGreeks.clear();
    }

    @EventListener
    public void onRoundStarted(RoundStartedEvent ev) {
        // The current round index selects a round name from the timeline, and that name selects
        // the RoundConfig.
        String roundName = exchangeConfig.getTimeline().get(timelineStatus.getCurrentRound());
        RoundConfig roundConfig = exchangeConfig.getRounds().get(roundName);

        for (RiskLimitConfig riskLimitConfig : roundConfig.getLimits()) {
            // Only Greek limits contribute; because this is a set, a Greek named by several limits
            // is stored once.
            if (riskLimitConfig instanceof RiskLimitConfig.GreekLimitConfig) {
                RiskLimitConfig.GreekLimitConfig cfg = (RiskLimitConfig.GreekLimitConfig) riskLimitConfig;
                requiredGreeks.addAll(cfg.getGreekLimits().keySet());
            }
        }

        // The chains map is replaced as a whole with a concurrent copy, not merged into the
        // previous contents.
        optionsChains = new ConcurrentHashMap<>(Util.constructOptionsChains(exchangeConfig, roundName));
    }

    /**
     * Holds the Greeks to compute and display; it is filled at round start and emptied at round
     * end.
     */
    private Set<GreekMap.Greek> requiredGreeks = new HashSet<>();

    private Map<String, OptionsChain> optionsChains = new ConcurrentHashMap<>();
    /**
     * These maps are keyed by asset code (underlying or option) and are written from event threads
     * and executor tasks.
     */
    private ConcurrentHashMap<String, BigDecimal> curMids = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BSParameters> bsParameters = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, GreekMap> currentGreeks = new ConcurrentHashMap<>();

    public GreekServiceImpl(final ExchangeConfig config,
                            final TimelineStatus timelineStatus,
                            final ApplicationEventPublisher eventPublisher) throws IOException {
        this.eventPublisher = eventPublisher;
        this.exchangeConfig = config;
        this.timelineStatus = timelineStatus;

        this.topoExecutor = new TopoExecutor<>(Executors.newFixedThreadPool(config.getResources().getGreekService().getNumThreads()), "greekLoad");
    }

    @EventListener
    public void processMarketEvent(MarketUpdateEvent ev) {
        for (BookUpdate bookUpdate : ev.getBookUpdates()) {
            // The remapping ignores the old value, so this behaves as a put; if one event has two
            // updates for the same asset, the later mid wins.
            curMids.compute(bookUpdate.getAsset(), (k,v) -> bookUpdate.getMid());
        }

        // Every chain is recomputed, not only the chains whose underlying moved in this event.
        recomputeGreeks();
    }

    @EventListener
    public void processBSUpdateEvent(BlackScholesUpdateEvent ev) {
        Map<String, RoundManagerProtos.BSUpdateRequest.BSParameters> paramMap = ev.getReq().getParametersMap();
        for (Map.Entry<String, RoundManagerProtos.BSUpdateRequest.BSParameters> e : paramMap.entrySet()) {
            // Only T, r and q are copied; each key's entry replaces any earlier one, and no
            // recomputation is triggered here.
            BSParameters params = new BSParameters()
                    .setT(e.getValue().getT())
                    .setR(e.getValue().getR())
                    .setQ(e.getValue().getQ());

            bsParameters.put(e.getKey(), params);
        }
    }

    private void recomputeGreeks() {
        for (OptionsChain optionsChain : optionsChains.values()) {
            // Each chain is queued under its underlying code, so computations for the same
            // underlying share one key in the executor.
            topoExecutor.execute(optionsChain.getUnderlying(), () -> {
                try {
                    ImmutableMap<String, GreekMap> chainGreeks = GreekComputer.computeChainGreeks(requiredGreeks, curMids, optionsChain, bsParameters);
                    // The event is published before currentGreeks is updated, so a display tick
                    // can briefly show older values than listeners have already seen.
                    eventPublisher.publishEvent(new GreekUpdateEvent(chainGreeks));
                    currentGreeks.putAll(chainGreeks);
                } catch (ArithmeticException | IllegalStateException e) {
                    // Publish zeroed greeks if we failed to compute greeks

                    Map<String, GreekMap> emptyGreeks = optionsChain.getOptions().stream().collect(
                            Collectors.toMap(
                                    Option::getCode,
                                    option -> new GreekMap.Builder()
                                            .zero(requiredGreeks)
                                            .build()));
                    // After an arithmetic or state failure, every option in the chain gets a map
                    // of zeros for the required Greeks, which overwrites its previous values in
                    // currentGreeks.
                    eventPublisher.publishEvent(new GreekUpdateEvent(emptyGreeks));
                    currentGreeks.putAll(emptyGreeks);
                } catch (CaseManagerException e) {
                    log.error("ERROR WITH CASE MANAGER");
                    log.error(e.getMessage());
                }
                return null;
            });
        }
    }

    /**
     * fixedDelay counts 100 ms from the end of one run to the start of the next, so slow runs do
     * not overlap.
     */
    @Scheduled(fixedDelay = 100)
    public void updateGreeksDisplay() {
        final HashMap<String, String> assetToUnderlyingMid = new HashMap<>();
        // A fixed copy taken once means the published map cannot change while listeners read it,
        // even as tasks keep writing.
        final ImmutableMap<String, GreekMap> immutableGreeks = ImmutableMap.copyOf(currentGreeks);

        // Set Underlying Mids
        for (Map.Entry<String, OptionsChain> chain : optionsChains.entrySet()) {
            String asset = chain.getKey();
            BigDecimal curMid = this.curMids.get(asset);

            // An underlying without a mid contributes no entries, so its options are missing from
            // this map and later get "" from getOrDefault.
            if (curMid == null) {
                // skip assets without a known mid
                continue;
            }

            assetToUnderlyingMid.put(asset, curMid.toString());
            for (Option option : chain.getValue().getOptions()) {
                // Each option maps to its underlying's mid; for example, a chain whose underlying
                // mid is 101.5 maps the underlying and every option code to "101.5".
                assetToUnderlyingMid.put(option.getCode(), curMid.toString());
            }
        }

        // Notify GreekDisplayHandler with latest Greeks
        this.eventPublisher.publishEvent(
                new GreekDisplayEvent(
                        immutableGreeks,
                        immutableGreeks
                                .keySet()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                asset -> asset,
                                                asset -> assetToUnderlyingMid.getOrDefault(asset, "")
                                        )
                                ),
                        requiredGreeks
                )
        );
    }

}
