/*
 * Declares the outbound feed to competitor streams: a listener is added with its gRPC response
 * observer and removed by competitor id. Market updates and competition events take no competitor
 * id, so they name no recipient. Fill, PnL, order-status, liquidation and freeze messages each
 * name one competitor. Every method returns a CompletableFuture<Void> that only signals
 * completion.
 */
package edu.norvafen.midwesttrading.xchange.services;

import edu.norvafen.midwesttrading.xchange.DataFeedProtos;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletableFuture;

import org.springframework.lang.NonNull;

public interface DataFeedService {
  CompletableFuture<Void> addListener(@NonNull DataFeedProtos.StreamExchangeUpdatesRequest request,
      @NonNull StreamObserver<DataFeedProtos.ExchangeUpdate> responseObserver);

  CompletableFuture<Void> removeListener(@NonNull String competitorId);

  CompletableFuture<Void> sendMarketUpdate(@NonNull DataFeedProtos.MarketUpdate update);

  CompletableFuture<Void> sendFillUpdate(@NonNull String competitorId, @NonNull DataFeedProtos.FillUpdate update);

  CompletableFuture<Void> sendPnlUpdate(@NonNull String competitorId, @NonNull DataFeedProtos.PnlUpdate update);

  CompletableFuture<Void> sendOrderStatusResponse(@NonNull String competitorId, @NonNull DataFeedProtos.OrderStatusResponse response);

  CompletableFuture<Void> sendCompetitionEvent(@NonNull DataFeedProtos.CompetitionEvent event);

  CompletableFuture<Void> sendLiquidationEvent(@NonNull String competitorId, @NonNull DataFeedProtos.LiquidationEvent event);

  CompletableFuture<Void> sendFreezeEvent(@NonNull String competitorId, @NonNull DataFeedProtos.FreezeEvent event);
}
