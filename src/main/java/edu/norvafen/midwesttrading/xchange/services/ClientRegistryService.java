/*
 * Declares the registry of competitor bots: registering competitors and case managers, checking
 * credentials for the case-manager role or active status, and deactivating by id. It also parks
 * competitors that await the case start, together with their response streams, releases them later
 * and counts connected bots. The checks return CompletableFutures, so callers decide whether to
 * block, as RoundManagerServiceImpl does with isCaseManager.
 */
package edu.norvafen.midwesttrading.xchange.services;

import edu.norvafen.midwesttrading.xchange.CompRegistryProtos;
import edu.norvafen.midwesttrading.xchange.CompetitorProtos;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletableFuture;

import org.springframework.lang.NonNull;

public interface ClientRegistryService {

  CompletableFuture<CompRegistryProtos.RegisterCompetitorResponse> register(@NonNull CompetitorProtos.CompetitorCredentials credentials);

  CompetitorProtos.CompetitorCredentials registerNewCaseManager() throws IllegalArgumentException;

  CompletableFuture<Boolean> isCaseManagerBeta(String competitorId);

  CompletableFuture<Boolean> isCaseManager(@NonNull CompetitorProtos.CompetitorCredentials credentials);

  void removeCaseManagers();

  CompletableFuture<Boolean> isActive(@NonNull CompetitorProtos.CompetitorCredentials credentials);

  CompletableFuture<Void> deactivate(@NonNull String competitorId);

  void addWaitingCompetitor(CompetitorProtos.CompetitorCredentials credentials, StreamObserver<CompRegistryProtos.AwaitCaseStartResponse> response);

  void startWaitingCompetitors();

  int numConnectedBots();
}
