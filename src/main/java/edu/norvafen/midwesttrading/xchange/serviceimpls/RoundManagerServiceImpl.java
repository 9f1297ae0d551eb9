/*
 * Serves the gRPC round-manager calls that let a case manager bot broadcast a message, end a
 * round, push Black-Scholes updates and start the case, plus an open count of connected bots.
 * Every call except the bot count first runs validateCaseManagerRequest. That check needs the
 * timeline to be running and the registry to confirm that the credentials belong to a case
 * manager. A rejected call gets a FAILURE reply and stops. An accepted call either replies SUCCESS
 * and then publishes a Spring application event, or, for starting the case, changes timeline and
 * registry state before it replies.
 */
package edu.norvafen.midwesttrading.xchange.serviceimpls;

import edu.norvafen.midwesttrading.xchange.CompetitorProtos;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos;
import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;
import edu.norvafen.midwesttrading.xchange.RoundManagerServiceGrpc;
import edu.norvafen.midwesttrading.xchange.exceptions.OperationNotPermittedException;
import edu.norvafen.midwesttrading.xchange.models.events.BlackScholesUpdateEvent;
import edu.norvafen.midwesttrading.xchange.models.events.RoundEndRequestedEvent;
import edu.norvafen.midwesttrading.xchange.orchestration.TimelineStatusImpl;
import edu.norvafen.midwesttrading.xchange.services.ClientRegistryService;
import edu.norvafen.midwesttrading.xchange.util.Util;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.ExecutionException;

import net.devh.boot.grpc.server.service.GrpcService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

@GrpcService
public class RoundManagerServiceImpl extends RoundManagerServiceGrpc.RoundManagerServiceImplBase {

  private static final Logger log = LoggerFactory.getLogger(RoundManagerServiceImpl.class);

  private final ApplicationEventPublisher eventPublisher;
  /**
   * Answers the case-manager check, releases waiting competitors when the case starts and supplies
   * the bot count.
   */
  private final ClientRegistryService competitorRegistry;
  /**
   * Read through isRunning during validation and written by startCase.
   */
  private final TimelineStatusImpl timelineStatus;

  @Override
  public void broadcastCompetitionEvent(RoundManagerProtos.BroadcastCompetitionEventRequest request, StreamObserver<RoundManagerProtos.BroadcastCompetitionEventResponse> responseObserver) {

    String errorMsg = validateCaseManagerRequest(request.getCompetitor());
    if ( errorMsg != null ) {
      // Only this reply carries the validation message; the other rejected calls send a bare
      // FAILURE status.
      responseObserver.onNext(RoundManagerProtos.BroadcastCompetitionEventResponse.newBuilder().setStatus(RoundManagerProtos.BroadcastCompetitionEventResponse.Status.FAILURE).setMessage(errorMsg).build());
      responseObserver.onCompleted();
      return;
    }

    // The reply is completed before the event is published, so the caller gets SUCCESS without
    // waiting on what listeners do with the broadcast.
    responseObserver.onNext(RoundManagerProtos.BroadcastCompetitionEventResponse.newBuilder().setStatus(RoundManagerProtos.BroadcastCompetitionEventResponse.Status.SUCCESS).build());
    responseObserver.onCompleted();
    // The protobuf message is published as a plain object, which Spring wraps as a payload event
    // for listeners typed on CompetitionEvent.
    eventPublisher.publishEvent(DataFeedProtos.CompetitionEvent.newBuilder().setEventType(DataFeedProtos.CompetitionEvent.EventType.MESSAGE).setMessage(request.getMessage()).build());
  }

  @Override
  public void endRound(RoundManagerProtos.EndRoundRequest request, StreamObserver<RoundManagerProtos.EndRoundResponse> responseObserver) {

    String errorMsg = validateCaseManagerRequest(request.getCompetitor());
    if ( errorMsg != null ) {
      responseObserver.onNext(RoundManagerProtos.EndRoundResponse.newBuilder().setStatus(RoundManagerProtos.EndRoundResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    responseObserver.onNext(RoundManagerProtos.EndRoundResponse.newBuilder().setStatus(RoundManagerProtos.EndRoundResponse.Status.SUCCESS).build());
    responseObserver.onCompleted();
    // The whole request, credentials included, travels inside the event to its listeners.
    eventPublisher.publishEvent(new RoundEndRequestedEvent(request));
  }

  @Override
  public void bSUpdate(RoundManagerProtos.BSUpdateRequest request, StreamObserver<RoundManagerProtos.BSUpdateResponse> responseObserver) {

    String errorMsg = validateCaseManagerRequest(request.getCompetitor());
    if ( errorMsg != null ) {
      responseObserver.onNext(RoundManagerProtos.BSUpdateResponse.newBuilder().setStatus(RoundManagerProtos.BSUpdateResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    responseObserver.onNext(RoundManagerProtos.BSUpdateResponse.newBuilder().setStatus(RoundManagerProtos.BSUpdateResponse.Status.SUCCESS).build());
    responseObserver.onCompleted();

    eventPublisher.publishEvent(new BlackScholesUpdateEvent(request));
  }

  @Override
  public void startCase(RoundManagerProtos.StartCaseRequest request, StreamObserver<RoundManagerProtos.StartCaseResponse> responseObserver) {

    String errorMsg = validateCaseManagerRequest(request.getCompetitor());
    if ( errorMsg != null ) {
      responseObserver.onNext(RoundManagerProtos.StartCaseResponse.newBuilder().setStatus(RoundManagerProtos.StartCaseResponse.Status.FAILURE).build());
      responseObserver.onCompleted();
      return;
    }

    // Unlike the other calls, state changes here happen before the SUCCESS reply, so the caller
    // hears back only after waiting competitors have been started.
    timelineStatus.setIsCase(true);
    competitorRegistry.startWaitingCompetitors();

    responseObserver.onNext(RoundManagerProtos.StartCaseResponse.newBuilder().setStatus(RoundManagerProtos.StartCaseResponse.Status.SUCCESS).build());
    responseObserver.onCompleted();
  }

  @Override
  public void numConnectedBotsUpdate(RoundManagerProtos.NumConnectedBotsRequest request, StreamObserver<RoundManagerProtos.NumConnectedBotsResponse> responseObserver) {

    // No validation here: any caller, case manager or not, gets the current count whether or not
    // the timeline is running.
    responseObserver.onNext(RoundManagerProtos.NumConnectedBotsResponse.newBuilder().setNum(competitorRegistry.numConnectedBots()).build());
    responseObserver.onCompleted();
  }

  /**
   * Validates a case manager request, and returns an error message if the request is invalid, or null if otherwise
   */
  private String validateCaseManagerRequest(CompetitorProtos.CompetitorCredentials creds) {
    // Checked first, so the registry is never queried while the timeline is not running.
    if ( !timelineStatus.isRunning() ) {
      log.error("Message received from rogue case manager...");
      return "The competition is not currently active. And you should be dead, silly!";
    }
    try {
      // get() blocks this gRPC thread until the registry's future completes; a failed future
      // surfaces as ExecutionException.
      boolean isCaseManager = competitorRegistry.isCaseManager(creds).get();
      // Turns a negative answer into an exception so the catch below maps it to the
      // not-a-case-manager message; the empty text of this exception is never shown.
      Util.throwIf(!isCaseManager, new OperationNotPermittedException(""));
      return null;
    } catch (InterruptedException | ExecutionException e) {
      return "Internal server error while detecting whether this bot is a case manager";
    } catch (OperationNotPermittedException e) {
      return "This bot is not a case manager, and therefore can't perform this operation";
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  /**
   * Spring supplies the three collaborators through this constructor, and they are kept in final
   * fields.
   */
  public RoundManagerServiceImpl(
      final ApplicationEventPublisher eventPublisher,
      final ClientRegistryService competitorRegistry,
      final TimelineStatusImpl timelineStatus)
  {
    this.eventPublisher = eventPublisher;
    this.competitorRegistry = competitorRegistry;
    this.timelineStatus = timelineStatus;
  }
}
