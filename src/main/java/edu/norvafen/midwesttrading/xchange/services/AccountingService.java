package edu.norvafen.midwesttrading.xchange.services;

import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.events.FillEvent;

import java.util.concurrent.CompletableFuture;

public interface AccountingService {

  /**
   * Processes fills for the specified orders.
   *
   * @param fillEvent the fills to process
   */
  CompletableFuture<Void> processFills(FillEvent fillEvent);

  /**
   * Gets a competitor account
   */
  CompletableFuture<CompetitorAccount> getCompetitorAccount(String competitorId);
}
