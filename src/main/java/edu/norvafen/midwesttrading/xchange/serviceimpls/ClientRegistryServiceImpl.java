/*
 * Keeps an in-memory registry of competitor accounts keyed by username, answers registration,
 * privilege and activity checks, and publishes a RegistrationEvent for each registry change. Most
 * per-user reads and writes are submitted to a TopoExecutor under the username as key, and
 * onRoundEnded waits for that executor to drain before it optionally clears the registry. Bots
 * awaiting case start park their gRPC response observers in a separate map until
 * startWaitingCompetitors answers and releases them all. Case-manager accounts are created with
 * counter-based names and random passwords and can be removed in bulk. A FreezeRequiredEvent
 * deactivates and freezes an account, which then blocks re-registration until the registry is
 * cleared.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.AwaitCaseStartResponse;
import edu.norvafen.midwesttrading.xchange.CompRegistryProtos.RegisterCompetitorResponse;
import edu.norvafen.midwesttrading.xchange.CompetitorProtos.CompetitorCredentials;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.CompetitorNotFoundException;
import edu.norvafen.midwesttrading.xchange.models.events.FreezeEvent;
import edu.norvafen.midwesttrading.xchange.models.events.FreezeRequiredEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RegistrationEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RegistrationEvent.RegistrationEventType;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndedEvent;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;
import edu.norvafen.midwesttrading.xchange.util.TopoExecutor;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class ClientRegistryServiceImpl implements ClientRegistryService {

    private static final Logger log = LoggerFactory.getLogger(ClientRegistryServiceImpl.class);

    /**
     * One shared SecureRandom supplies the randomness for every generated case-manager password.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @EventListener
    @Order(10)
    public void onRoundEnded(RoundEndedEvent ev) throws InterruptedException, ExecutionException {

        // let all pending per-competitor tasks finish before touching the registry
        synchronized(topoExecutor) {
            topoExecutor.waitUntilEmpty();
        }

        // Nothing in this method clears waitingBots or resets currentCaseManager, so case-manager
        // numbering keeps rising across rounds.
        if(!ev.getRequest().getKeepCompetitors()) {
            // Clearing drops frozen flags as well, so a frozen competitor can register again after
            // a round that does not keep competitors.
            this.registry.clear();

            this.eventPublisher.publishEvent(
                    new RegistrationEvent().setEventType(RegistrationEvent.RegistrationEventType.CLEAR));
        }
    }

    /**
     * Lombok generates accessors, and chain = true makes each setter return this, which the
     * chained construction below relies on. For boolean fields named isX, Lombok produces isX()
     * and setX(), which is why the code calls setActive and isFrozen.
     */
    @Data
    @Accessors(chain = true)
    private static class CompetitorData {
        private String username;
        private String password;
        private boolean isActive;
        private boolean isCaseManager;
        private boolean isFrozen;
    }

    /**
     * Incremented before use, so the first case manager is CASEMANAGER_1, the second
     * CASEMANAGER_2.
     */
    private AtomicInteger currentCaseManager = new AtomicInteger(0);
    private final TopoExecutor<String> topoExecutor;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Read both on caller threads (the pre-checks) and on executor threads (the tasks), hence a
     * concurrent map.
     */
    private final ConcurrentHashMap<String, CompetitorData> registry = new ConcurrentHashMap<>();
    /**
     * One observer per username; a second await from the same username replaces the first, and
     * only the replacement is answered by startWaitingCompetitors.
     */
    private final ConcurrentHashMap<String, StreamObserver<AwaitCaseStartResponse>> waitingBots = new ConcurrentHashMap<>();

    public ClientRegistryServiceImpl(ApplicationEventPublisher eventPublisher,
                                     ExchangeConfig config) {
        log.debug("Initializing Competitor Registry...");

        this.eventPublisher = eventPublisher;

        // Pool size comes from configuration; the string is only a label for this executor
        // instance.
        this.topoExecutor = new TopoExecutor<>(
                Executors.newFixedThreadPool(config.getResources()
                        .getCompetitorRegistry()
                        .getNumThreads()),
                "competitorRegistryLoad");
    }

    /**
     * Empty usernames or passwords are rejected synchronously with a completed FAILURE future,
     * without queuing a task. Otherwise the lookup and insert run as one task under the username
     * key.
     */
    @Override
    public CompletableFuture<RegisterCompetitorResponse> register(@NonNull CompetitorCredentials competitor) {
        log.debug("Registering a competitor: {}", competitor.getUsername());

        try {
            this.validateCredentials(competitor);
        } catch (IllegalArgumentException e) {
            log.debug("-> Credentials were invalid...");
            return CompletableFuture.completedFuture(
                    RegisterCompetitorResponse.newBuilder()
                            .setStatus(RegisterCompetitorResponse.Status.FAILURE)
                            .setMessage(e.getMessage())
                            .build());
        }

        return this.topoExecutor.execute(
                competitor.getUsername(),
                () -> {
                    log.debug("Competitor Registry TopoExecutor: Registering competitor {}",
                            competitor.getUsername());

                    // For an existing user the frozen check comes first, so a frozen account fails
                    // even with the right password. Example: with alice/pw1 stored, alice/pw1
                    // yields ALREADY_REGISTERED, alice/pw2 yields FAILURE "already exists".
                    // ALREADY_REGISTERED does not reset the active flag, so a deactivated
                    // competitor stays inactive.
                    if(this.registry.containsKey(competitor.getUsername())) {
                        log.debug(" -> Duplicate username'd competitor");
                        if(this.registry.get(competitor.getUsername()).isFrozen()) {

                            log.debug(" -> Competitor has been frozen");
                            return RegisterCompetitorResponse.newBuilder()
                                    .setStatus(RegisterCompetitorResponse.Status.FAILURE)
                                    .setMessage(String.format(
                                            "Competitor \"%s\" has been frozen by the exchange",
                                            competitor.getUsername()))
                                    .build();
                        } else if(this.registry.get(competitor.getUsername()).getPassword().equals(competitor.getPassword())) {
                            log.debug(" -> Successfully registered already");
                            return RegisterCompetitorResponse.newBuilder()
                                    .setStatus(RegisterCompetitorResponse.Status.ALREADY_REGISTERED)
                                    .setMessage("You have already successfully registered with these credentials")
                                    .build();
                        } else {
                            log.debug(" -> Wrong password; unsuccesful register");
                            return RegisterCompetitorResponse.newBuilder()
                                    .setStatus(RegisterCompetitorResponse.Status.FAILURE)
                                    .setMessage(String.format("Competitor \"%s\" already exists", competitor.getUsername()))
                                    .build();
                        }
                    } else {
                        // New competitors start active, unprivileged and unfrozen.
                        CompetitorData initialData = new CompetitorData()
                                .setUsername(competitor.getUsername())
                                .setPassword(competitor.getPassword())
                                .setActive(true)
                                .setCaseManager(false)
                                .setFrozen(false);

                        this.registry.put(competitor.getUsername(), initialData);

                        this.eventPublisher.publishEvent(
                                new RegistrationEvent()
                                        .setEventType(RegistrationEventType.REGISTER)
                                        .setUserName(competitor.getUsername()));

                        return RegisterCompetitorResponse.newBuilder()
                                .setStatus(RegisterCompetitorResponse.Status.SUCCESS)
                                .build();
                    }
                }
        );
    }

    /**
     * Runs on the caller's thread rather than through the executor, and returns the only copy of
     * the plaintext password to the caller.
     */
    @Override
    public CompetitorCredentials registerNewCaseManager() throws IllegalArgumentException {
        String username = String.format("CASEMANAGER_%d", this.currentCaseManager.incrementAndGet());
        // Produces 20 characters drawn from letters and digits only; start and end of 0 mean no
        // explicit character range.
        String password = RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);

        CompetitorData initialData = new CompetitorData().setUsername(username)
                .setPassword(password)
                .setActive(true)
                .setCaseManager(true)
                .setFrozen(false);

        this.registry.put(username, initialData);

        this.eventPublisher.publishEvent(
                new RegistrationEvent().setEventType(
                        RegistrationEvent.RegistrationEventType.REGISTER).setUserName(username));

        return CompetitorCredentials.newBuilder()
                .setUsername(username)
                .setPassword(password)
                .build();
    }

    /**
     * Checks only the case-manager flag by username, with no password or active check, unlike
     * isCaseManager below.
     */
    @Override
    public CompletableFuture<Boolean> isCaseManagerBeta(String username) {
        return this.topoExecutor.execute(username, () -> this.registry.containsKey(username)
                && this.registry.get(username).isCaseManager());
    }

    /**
     * True only when the password matches and the account is both active and a case manager.
     * Invalid credentials and unknown usernames short-circuit to a completed false.
     */
    @Override
    public CompletableFuture<Boolean> isCaseManager(@NonNull CompetitorCredentials competitor) {
        log.debug("Checking whether competitor is privileged: {}", competitor.getUsername());

        try {
            this.validateCredentials(competitor);
        } catch (IllegalArgumentException e) {
            log.debug(" -> Competitor is not privileged");
            return CompletableFuture.completedFuture(false);
        }

        if(!this.registry.containsKey(competitor.getUsername())) {
            log.debug(" -> Username not even in database yet");
            return CompletableFuture.completedFuture(false);
        }

        return this.topoExecutor.execute(
                competitor.getUsername(),
                () -> {
                    log.debug("Competitor Registry TopoExecutor: detecting whether competitor is privileged: {}",
                            competitor.getUsername());
                    // Checked again inside the task because a clear or removeCaseManagers may
                    // remove the entry between the outer check and this task running.
                    if(!this.registry.containsKey(competitor.getUsername())) {
                        return false;
                    }

                    CompetitorData data = this.registry.get(competitor.getUsername());

                    return data.getPassword().equals(competitor.getPassword())
                            && data.isActive()
                            && data.isCaseManager();
                });
    }

    /**
     * Runs directly on the map, not through the executor. Returning null from computeIfPresent
     * deletes the entry, and the DEREGISTER event is published from inside the remapping function,
     * while the map is updating that key.
     */
    @Override
    public void removeCaseManagers() {
        for(String k : this.registry.keySet()) {
            this.registry.computeIfPresent(k, (name, val) -> {
                if(val.isCaseManager()) {
                    this.eventPublisher.publishEvent(
                            new RegistrationEvent().setEventType(RegistrationEventType.DEREGISTER).setUserName(k));
                    return null;
                } else {
                    return val;
                }
            });
        }
    }

    /**
     * Requires a matching password and the active flag; frozen accounts are also deactivated and
     * so report false.
     */
    @Override
    public CompletableFuture<Boolean> isActive(@NonNull CompetitorCredentials competitor) {
        log.debug("Checking whether competitor is active: {}", competitor.getUsername());

        try {
            this.validateCredentials(competitor);
        } catch (IllegalArgumentException e) {
            log.debug(" -> Competitor is not active");
            return CompletableFuture.completedFuture(false);
        }

        if(!this.registry.containsKey(competitor.getUsername())) {
            log.debug(" -> Username not even in database yet");
            return CompletableFuture.completedFuture(false);
        }

        return this.topoExecutor.execute(
                competitor.getUsername(),
                () -> {
                    log.debug("Competitor Registry TopoExecutor: detecting whether competitor is active: {}",
                            competitor.getUsername());
                    return this.registry.containsKey(competitor.getUsername())
                            && this.registry.get(competitor.getUsername())
                            .getPassword()
                            .equals(competitor.getPassword())
                            && this.registry.get(competitor.getUsername()).isActive();
                });
    }

    /**
     * An empty name fails with IllegalArgumentException and an unknown name with
     * CompetitorNotFoundException, both as failed futures. Deactivation keeps the entry, so the
     * name stays taken and register with the same credentials returns ALREADY_REGISTERED.
     */
    @Override
    public CompletableFuture<Void> deactivate(@NonNull String competitorName) {
        log.debug("deactivating competitor: {}", competitorName);
        if(competitorName.length() == 0) {
            log.debug(" -> Competitor name is not valid");
            return CompletableFuture.failedFuture(new IllegalArgumentException("Competitor name must have length > 0"));
        } else if(!this.registry.containsKey(competitorName)) {
            log.debug(" -> Competitor name is not yet registered");
            return CompletableFuture.failedFuture(new CompetitorNotFoundException());
        }

        log.debug(" -> Deactivating competitor: {}", competitorName);

        return this.topoExecutor.execute(
                competitorName,
                () -> {
                    log.debug("Competitor Registry TopoExecutor: deactivating competitor: {}",
                            competitorName);
                    // Repeats the existence check because the entry can disappear after the outer
                    // check, before the task runs.
                    if(!this.registry.containsKey(competitorName)) {
                        throw new CompetitorNotFoundException();
                    }

                    this.registry.get(competitorName).setActive(false);

                    return null;
                }
        );
    }

    /**
     * Credentials are not validated here; the observer is stored under the username and answered
     * later by startWaitingCompetitors.
     */
    @Override
    public void addWaitingCompetitor(CompetitorCredentials competitor,
                                     StreamObserver<AwaitCaseStartResponse> responseObserver) {
        log.debug("Adding a competitor to case waitlist: {}", competitor.getUsername());

        this.waitingBots.put(competitor.getUsername(), responseObserver);
        this.eventPublisher.publishEvent(
                new RegistrationEvent()
                        .setEventType(RegistrationEvent.RegistrationEventType.AWAIT_CASE_START)
                        .setUserName(competitor.getUsername()));
    }

    @Override
    public void startWaitingCompetitors() {

        // Each observer is removed from the map before it is answered, so one call of this loop
        // answers it at most once and it is gone even if sending fails.
        for(String k : this.waitingBots.keySet()) {
            StreamObserver<AwaitCaseStartResponse> responseObserver = this.waitingBots.remove(k);

            try {
                responseObserver.onNext(AwaitCaseStartResponse.newBuilder().build());
                responseObserver.onCompleted();

                // RELEASED is published only when both onNext and onCompleted returned without
                // throwing.
                this.eventPublisher.publishEvent(
                        new RegistrationEvent()
                                .setEventType(RegistrationEvent.RegistrationEventType.RELEASED)
                                .setUserName(k));
            } catch (StatusRuntimeException e) {
                log.error("Disconnection occurred before competitor could be released");
            } catch(Exception e) {
                log.warn("Exception occurred while attempting to dequeue pending bot: ",e);
            }
        }
    }

    /**
     * Counts every entry that is neither a case manager nor frozen; deactivated accounts still
     * count. Example: three competitors with one frozen, plus CASEMANAGER_1, gives 2.
     */
    @Override
    public int numConnectedBots() {
        return (int) this.registry.values()
                .stream()
                .filter(n -> !n.isCaseManager && !n.isFrozen())
                .count();
    }

    /**
     * Checks only that both fields are non-empty. An empty username with an empty password gets
     * the combined message; otherwise the username is checked before the password.
     */
    private void validateCredentials(@NonNull CompetitorCredentials competitor) throws IllegalArgumentException {
        if(competitor.getUsername().length() == 0) {
            if(competitor.getPassword().length() == 0) {
                log.debug("Invalid Credentials: missing username and password");
                throw new IllegalArgumentException("Provided credentials lack a username and password");
            }

            log.debug("Invalid Credentials: missing username");
            throw new IllegalArgumentException("Provided credentials lack a username");
        } else if(competitor.getPassword().length() == 0) {
            log.debug("Invalid Credentials: missing password");
            throw new IllegalArgumentException("Provided credentials lack a password");
        }
    }

    /**
     * The freeze runs as a task under the competitor's key. Inside it, deactivate queues its own
     * task and its future is not awaited, so the active flag changes separately, while the frozen
     * flag is set directly here.
     */
    @EventListener
    public void processFreezeEvent(@NonNull FreezeRequiredEvent freezeRequiredEvent) {
        String competitorName = freezeRequiredEvent.getAccount().getUsername();


        this.topoExecutor.execute(
                competitorName,
                () -> {
    
                    log.debug("Competitor Registry TopoExecutor: freezing competitor: {}",
                            competitorName);
    
                    this.deactivate(competitorName);
                    this.registry.get(competitorName).setFrozen(true);
    
                    // The user-facing message starts with the triggering exception's message, and
                    // the timestamp is epoch milliseconds.
                    this.eventPublisher.publishEvent(
                            new FreezeEvent().setUsername(competitorName)
                                    .setMessage(String.format(
                                            "%s Initiating account freeze. You will not be able to reregister for the duration of the round.",
                                            freezeRequiredEvent.getException().getMessage()))
                                    .setTimestamp(Instant.now().toEpochMilli())
                    );
    
                    return null;
                }
        );
    }
}
