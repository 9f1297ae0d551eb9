/*
 * Declares asynchronous order entry: placing and modifying take the acting competitor's id,
 * cancelling takes only the request, and each returns a completion-only future.
 */
package edu.norvafen.midwesttrading.xchange.services;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;

import java.util.concurrent.CompletableFuture;

public interface OrderManagerService {

  CompletableFuture<Void> placeOrder(String competitorId, OrderBookProtos.PlaceOrderRequest request);

  CompletableFuture<Void> modifyOrder(String competitorId, OrderBookProtos.ModifyOrderRequest request);

  CompletableFuture<Void> cancelOrder(OrderBookProtos.CancelOrderRequest request);
}
