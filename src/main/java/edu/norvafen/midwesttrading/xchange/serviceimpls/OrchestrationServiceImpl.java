/*
 * Runs a sequence of rounds. On context refresh it starts the current round by launching one
 * Python child process per configured case manager, each with freshly registered credentials. On
 * each RoundEndRequestedEvent it kills those processes, publishes RoundEndedEvent, and then either
 * starts the next timeline entry or shuts the application down. State shared between handlers is
 * the round counter, which indexes the timeline list, and the username-to-process map, which
 * startRound fills and cleanUp empties.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndRequestedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundStartedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatusImpl;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class OrchestrationServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(OrchestrationServiceImpl.class);
    private final ExchangeConfig exchangeConfig;
    private final ApplicationEventPublisher eventPublisher;
    private final ApplicationContext appContext;
    private final ClientRegistryService competitorRegistry;
    private final TimelineStatusImpl timelineStatus;
    /**
     * Zero-based index into the timeline list; only endRound advances it.
     */
    private final AtomicInteger currentRound;
    /**
     * Keyed by registry username so cleanUp can find and kill every process startRound launched.
     */
    private Map<String, Process> caseManagers;

    /**
     * Passed to each case manager as --port; defaults to 9090 when the property is unset.
     */
    @Value("${grpc.server.port:9090}")
    private String port;

    /**
     * Each refresh event starts the current round again, launching another set of processes.
     */
    @EventListener
    public void onApplicationStarted(final ContextRefreshedEvent startedEvent) {
        startRound();
    }

    public void startRound() {
        log.info(String.format("--- STARTING ROUND %d ---", currentRound.get()));
        // The timeline entry is a key into the rounds map; an index past the timeline's end makes
        // List.get throw.
        var curRoundName = exchangeConfig.getTimeline().get(currentRound.get());
        // Status flags are set and RoundStartedEvent is published before any process launches.
        timelineStatus.setIsRunning(true);
        timelineStatus.setCurRound(currentRound.get());
        eventPublisher.publishEvent(new RoundStartedEvent());

        var caseManagerConfigs = exchangeConfig.getRounds().get(curRoundName).getCaseManagers();
        var pythonExecutable = exchangeConfig.getResources().getPython();

        for (var caseManager : caseManagerConfigs) {
            // These credentials also name the output file and the map key.
            var creds = competitorRegistry.registerNewCaseManager();
            var base_args = new String[] {
                    pythonExecutable, "-m", caseManager.getProgram(),
                    "--username", creds.getUsername(), "--password", creds.getPassword(),
                    "--port", port
            };
            // Each entry becomes two tokens, so an entry seed=7 becomes "--seed", "7".
            var extra_args = caseManager.getArgs().entrySet().stream()
                    .map(entry -> List.of(("--" + entry.getKey()), entry.getValue()))
                    .flatMap(Collection::stream).toArray(String[]::new);
            // Yields a command such as python -m prog --username u --password p --port 9090 --seed
            // 7.
            var pb = new ProcessBuilder(Stream.of(base_args, extra_args)
                    .flatMap(Stream::of).toArray(String[]::new));
            // Merges stderr into stdout so both land in username-output.txt in the working
            // directory.
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(String.format("%s-output.txt", creds.getUsername())));
            Process p;
            try {
                p = pb.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed launch aborts the loop, and processes already started stay in the map
                // until cleanUp.
                throw new RuntimeException(String.format("Unable to start case manager for round %s: %s",
                        curRoundName, caseManager.getProgram()));
            }
            caseManagers.put(creds.getUsername(), p);
        }
    }

    /**
     * Also runs when the container shuts down, so children are not left running.
     */
    @PreDestroy
    public void cleanUp() {
        for (var caseManagerUsername : caseManagers.keySet()) {
            var p = caseManagers.get(caseManagerUsername);
            // Does not wait for the process to exit.
            p.destroyForcibly();
        }
        caseManagers.clear();
        competitorRegistry.removeCaseManagers();
    }

    @EventListener
    public void endRound(RoundEndRequestedEvent ev) {
        cleanUp();
        timelineStatus.setIsRunning(false);
        timelineStatus.setIsCase(false);
        eventPublisher.publishEvent(new RoundEndedEvent(ev.getRequest()));
        // Increment then compare: with three timeline entries, ending round 2 yields 3, which is
        // not below 3, so the app exits.
        if (currentRound.incrementAndGet() < exchangeConfig.getTimeline().size()) {
            startRound();
        } else {
            log.info("Final round completed. Server exiting...");
            // SpringApplication.exit closes the context, which runs cleanUp again, and returns the
            // generator's code 0.
            System.exit(SpringApplication.exit(appContext, () -> 0));
        }
    }

    public OrchestrationServiceImpl(final ExchangeConfig exchangeConfig,
                                    final ApplicationEventPublisher eventPublisher,
                                    final ApplicationContext appContext,
                                    final ClientRegistryService competitorRegistry,
                                    final TimelineStatusImpl timelineStatus) {
        this.exchangeConfig = exchangeConfig;
        this.eventPublisher = eventPublisher;
        this.appContext = appContext;
        // Rounds start at index 0.
        this.currentRound = new AtomicInteger(0);
        this.caseManagers = new ConcurrentHashMap<>();
        this.competitorRegistry = competitorRegistry;
        this.timelineStatus = timelineStatus;
    }
}
