/*
 * Exposes the exchange's gRPC endpoints for competitor registration, the live update stream, order
 * placement, modification and cancellation, and waiting for the case to start. Each call is
 * checked against the shared TimelineStatus before it does any work: registration and streaming
 * need isRunning, while order calls need isCase. Most calls then confirm through the client
 * registry that the competitor is active, blocking on the returned future. Order outcomes go to
 * the order manager, and failures are published as OrderStatusEvents through Spring's event
 * publisher. The direct gRPC reply mostly carries only an ID and a timestamp.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import com.google.protobuf.TextFormat;

import edu.norvafen.midwesttrading.xchange.CompRegistryProtos;
import edu.norvafen.midwesttrading.xchange.CompetitorProtos;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos;
import edu.norvafen.midwesttrading.xchange.ExchangeServiceGrpc;
import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.exceptions.CompetitorNotFoundException;
import edu.norvafen.midwesttrading.xchange.models.events.OrderStatusEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatus;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;
import edu.norvafen.midwesttrading.xchange.services.DataFeedService;
import edu.norvafen.midwesttrading.xchange.services.OrderManagerService;
import edu.norvafen.midwesttrading.xchange.util.Metrics;

import io.azam.ulidj.ULID;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.concurrent.ExecutionException;

import net.devh.boot.grpc.server.service.GrpcService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

@GrpcService
public class ExchangeServiceImpl extends ExchangeServiceGrpc.ExchangeServiceImplBase {

  /**
   * One TimelineStatus is shared by every RPC here, so whether a call is accepted depends on the
   * competition phase at the moment it arrives.
   */
  private static final Logger log = LoggerFactory.getLogger(ExchangeServiceImpl.class);
  private final ClientRegistryService competitorRegistry;
  private final DataFeedService dataFeedService;
  private final OrderManagerService orderManagerService;
  private final ApplicationEventPublisher eventPublisher;
  private final TimelineStatus timelineStatus;

  @Override
  public void registerCompetitor(
      final CompRegistryProtos.RegisterCompetitorRequest request,
      final StreamObserver<CompRegistryProtos.RegisterCompetitorResponse> responseObserver) {
    // The counter is bumped before the timeline gate, so rejected requests are counted as well.
    Metrics.increment("requestCount");

    // Registration is allowed while the competition is running, even outside a case; the check is
    // isRunning, not isCase.
    if (!timelineStatus.isRunning()) {
      responseObserver.onNext(
          CompRegistryProtos.RegisterCompetitorResponse.newBuilder()
              .setStatus(CompRegistryProtos.RegisterCompetitorResponse.Status.FAILURE)
              .setMessage("The competition is not currently active")
              .build());
      responseObserver.onCompleted();
      return;
    }

    final CompetitorProtos.CompetitorCredentials creds = request.getCompetitor();

    try {
      // Blocks this gRPC thread until the registry's future finishes, and forwards whatever
      // response the registry built.
      responseObserver.onNext(competitorRegistry.register(creds).get());
    } catch (InterruptedException | ExecutionException e) {
      responseObserver.onNext(
          CompRegistryProtos.RegisterCompetitorResponse.newBuilder()
              .setStatus(CompRegistryProtos.RegisterCompetitorResponse.Status.FAILURE)
              .setMessage("Internal Server Error")
              .build());
      // Even after this early return, the finally block still calls onCompleted, so the stream is
      // closed exactly once on both the success and failure paths.
      return;
    } finally {
      responseObserver.onCompleted();
    }
  }

  @Override
  public void streamExchangeUpdates(
      final DataFeedProtos.StreamExchangeUpdatesRequest request,
      final StreamObserver<DataFeedProtos.ExchangeUpdate> responseObserver) {
    Metrics.increment("requestCount");

    // When the competition is not running, the caller gets one ROUND_ENDED competition event and
    // the stream is closed at once.
    if (!timelineStatus.isRunning()) {
      responseObserver.onNext(
        DataFeedProtos.ExchangeUpdate.newBuilder()
            .setCompetitionEvent(
                DataFeedProtos.CompetitionEvent.newBuilder()
                    .setEventType(DataFeedProtos.CompetitionEvent.EventType.ROUND_ENDED)
                    .setMessage("Round is not currently active -- you can't register to receive updates"))
            .build());
      responseObserver.onCompleted();
      return;
    }

    try {
      confirmCompetitorActive(request.getCompetitor());
      // On success the observer is not completed here; it is handed to
      // dataFeedService.addListener.
      dataFeedService.addListener(request, responseObserver);
    } catch (InterruptedException | ExecutionException e) {
      log.error("There was an internal error!");
      e.printStackTrace();
      responseObserver.onNext(
          DataFeedProtos.ExchangeUpdate.newBuilder()
              .setExchangeEvent(
                  DataFeedProtos.ExchangeEvent.newBuilder()
                      .setEventType(DataFeedProtos.ExchangeEvent.EventType.INTERNAL_ERROR)
                      .setMessage("An internal error has occurred."))
              .build());
      responseObserver.onCompleted();
    } catch (CompetitorNotFoundException e) {
      responseObserver.onNext(
          DataFeedProtos.ExchangeUpdate.newBuilder()
              .setExchangeEvent(
                  DataFeedProtos.ExchangeEvent.newBuilder()
                      .setEventType(DataFeedProtos.ExchangeEvent.EventType.COMPETITOR_DEACTIVATED)
                      .setMessage(
                          "You have been deactivated and can no longer receive exchange updates"))
              .build());
      responseObserver.onCompleted();
    }
  }

  @Override
  public void placeOrder(
      final OrderBookProtos.PlaceOrderRequest request,
      final StreamObserver<OrderBookProtos.PlaceOrderResponse> responseObserver) {
    Metrics.increment("requestCount");

    // Order calls need the case itself to be active, which is checked with isCase rather than
    // isRunning; outside the case the reply carries only a FAILURE status.
    if (!timelineStatus.isCase()) {
      responseObserver.onNext(OrderBookProtos.PlaceOrderResponse.newBuilder().setStatus(OrderBookProtos.PlaceOrderResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    // The ID is generated before validation, so the same ID appears in the failure events below
    // and in the reply sent from finally.
    final String orderId = ULID.random();

    try {
      confirmCompetitorActive(request.getCompetitor());

      // Whether the order was accepted is not reported in this reply; it is left to
      // OrderStatusEvents, as the failure branches below show.
      orderManagerService.placeOrder(orderId, request);
    } catch (InterruptedException | ExecutionException e) {
      log.error("There was an internal error!");
      e.printStackTrace();
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.PLACE)
              .setMessage("An internal error has occurred")
              .setOrderId(orderId)
              .setAssetCode(request.getOrder().getAsset())
              .setTimestampProcessed(""));
      // Returning here still runs finally, so the client receives the order ID and timestamp even
      // though a FAILURE_OTHER event was published for that same ID.
      return;
    } catch (CompetitorNotFoundException e) {
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.PLACE)
              .setMessage("This competitor is not an active participant in this round")
              .setOrderId(orderId)
              .setAssetCode(request.getOrder().getAsset())
              .setTimestampProcessed(""));
      return;
    } finally {
      // The reply sets no status field; its timestamp is the current epoch time in milliseconds
      // written as a decimal string.
      responseObserver.onNext(
          OrderBookProtos.PlaceOrderResponse.newBuilder()
              .setTimestamp(String.valueOf(Instant.now().toEpochMilli()))
              .setOrderId(orderId)
              .build());
      responseObserver.onCompleted();
    }
  }

  @Override
  public void modifyOrder(
      final OrderBookProtos.ModifyOrderRequest request,
      final StreamObserver<OrderBookProtos.ModifyOrderResponse> responseObserver) {
    Metrics.increment("requestCount");

    if (!timelineStatus.isCase()) {
      responseObserver.onNext(OrderBookProtos.ModifyOrderResponse.newBuilder().setStatus(OrderBookProtos.ModifyOrderResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    // A modify gets a fresh ID for the replacement order, and the asset in failure events is taken
    // from the new order, not the one being replaced.
    final String newOrderId = ULID.random();

    try {
      confirmCompetitorActive(request.getCompetitor());

      // As with placeOrder, the outcome travels through events, and the finally block replies with
      // the new ID on every path.
      orderManagerService.modifyOrder(newOrderId, request);
    } catch (InterruptedException | ExecutionException e) {
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
              .setMessage("An internal error has occurred")
              .setOrderId(newOrderId)
              .setAssetCode(request.getNewOrder().getAsset())
              .setTimestampProcessed(""));
      return;
    } catch (CompetitorNotFoundException e) {
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.MODIFY)
              .setMessage("This competitor is not an active participant in this round")
              .setOrderId(newOrderId)
              .setAssetCode(request.getNewOrder().getAsset())
              .setTimestampProcessed(""));
      return;
    } finally {
      responseObserver.onNext(
          OrderBookProtos.ModifyOrderResponse.newBuilder()
              .setTimestamp(String.valueOf(Instant.now().toEpochMilli()))
              .setOrderId(newOrderId)
              .build());
      responseObserver.onCompleted();
    }
  }

  @Override
  public void cancelOrder(
      final OrderBookProtos.CancelOrderRequest request,
      final StreamObserver<OrderBookProtos.CancelOrderResponse> responseObserver) {
    Metrics.increment("requestCount");

    // Outside the case, the reply carries only a FAILURE status and no order status event is
    // published.
    if (!timelineStatus.isCase()) {
      responseObserver.onNext(OrderBookProtos.CancelOrderResponse.newBuilder().setStatus(OrderBookProtos.CancelOrderResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    try {
      // Cancellation keeps the caller's existing order ID and asset; it does not generate a new
      // one.
      confirmCompetitorActive(request.getCompetitor());

      orderManagerService.cancelOrder(request);

      // SUCCESS is sent only if both the active check and the cancel call returned without one of
      // the caught exceptions.
      responseObserver.onNext(
          OrderBookProtos.CancelOrderResponse.newBuilder().setStatus(OrderBookProtos.CancelOrderResponse.Status.SUCCESS).build());
    } catch (InterruptedException | ExecutionException e) {
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.CANCEL)
              .setMessage("An internal error has occurred")
              .setOrderId(request.getOrderId())
              .setAssetCode(request.getAsset())
              .setTimestampProcessed(""));
      // Unlike place and modify, a failed cancel is reported twice: as a FAILURE_OTHER event and
      // as a FAILURE gRPC reply with a message.
      responseObserver.onNext(
          OrderBookProtos.CancelOrderResponse.newBuilder()
              .setStatus(OrderBookProtos.CancelOrderResponse.Status.FAILURE)
              .setMessage("Internal Server Error")
              .build());
      return;
    } catch (CompetitorNotFoundException e) {
      eventPublisher.publishEvent(
          new OrderStatusEvent()
              .setCredentials(request.getCompetitor())
              .setStatus(DataFeedProtos.OrderStatusResponse.Status.FAILURE_OTHER)
              .setType(DataFeedProtos.OrderStatusResponse.Type.CANCEL)
              .setMessage("This competitor is not an active participant in this round")
              .setOrderId(request.getOrderId())
              .setAssetCode(request.getAsset())
              .setTimestampProcessed(""));
      responseObserver.onNext(
          OrderBookProtos.CancelOrderResponse.newBuilder()
              .setStatus(OrderBookProtos.CancelOrderResponse.Status.FAILURE)
              .setMessage("The competitor is not an active participant in the round")
              .build());
      return;
    } finally {
      // The single onCompleted for all three outcomes is here, after each branch has sent its one
      // onNext.
      responseObserver.onCompleted();
    }
  }

  @Override
  public void awaitCaseStart(
      CompRegistryProtos.AwaitCaseStartRequest request,
      StreamObserver<CompRegistryProtos.AwaitCaseStartResponse> responseObserver) {
    // This call does not touch the request counter or the timeline gate before the registration
    // check.
    log.debug("awaitCaseStart w/ request: {}", TextFormat.shortDebugString(request));
    try {
      confirmCompetitorActive(request.getCompetitor());
    } catch (Exception e) {
      responseObserver.onError(new Exception("Competitor is not registered"));
      return;
    }
    // If the case has already begun, an empty response is sent at once; otherwise the open
    // observer is handed to the registry, which will answer later.
    if (timelineStatus.isCase()) {
      responseObserver.onNext(CompRegistryProtos.AwaitCaseStartResponse.newBuilder().build());
      responseObserver.onCompleted();
    } else {
      competitorRegistry.addWaitingCompetitor(request.getCompetitor(), responseObserver);
    }
  }

  /**
   * Blocks on the registry's future, so a failed lookup surfaces as ExecutionException and an
   * interrupted wait as InterruptedException; an inactive result is turned into
   * CompetitorNotFoundException.
   */
  private void confirmCompetitorActive(final CompetitorProtos.CompetitorCredentials competitor)
      throws CompetitorNotFoundException, ExecutionException, InterruptedException {
    // Throw a CompetitorNotFoundException if the comp isn't active
    boolean isCompetitorActive = competitorRegistry.isActive(competitor).get();
    if (!isCompetitorActive) {
      throw new CompetitorNotFoundException();
    }
  }

  /**
   * Spring supplies all five collaborators through this constructor.
   */
  public ExchangeServiceImpl(
      final ClientRegistryService competitorRegistry,
      final DataFeedService dataFeedService,
      final OrderManagerService orderManagerService,
      final ApplicationEventPublisher eventPublisher,
      final TimelineStatus timelineStatus) {
    this.competitorRegistry = competitorRegistry;
    this.dataFeedService = dataFeedService;
    this.orderManagerService = orderManagerService;
    this.eventPublisher = eventPublisher;
    this.timelineStatus = timelineStatus;
  }
}
