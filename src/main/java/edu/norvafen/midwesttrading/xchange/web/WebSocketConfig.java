/*
 * Sets up Spring's STOMP messaging for the operator page. Clients open one WebSocket endpoint;
 * frames they send to /app destinations go to the application's message handlers, and /topic
 * destinations are served by Spring's in-memory simple broker.
 */
package edu.norvafen.midwesttrading.xchange.web;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket for the operator's page: it subscribes to /topic/* and sends to /app/*.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

  @Override
  public void configureMessageBroker(MessageBrokerRegistry registry) {
    // The simple broker keeps subscriptions in memory and relays each message to the current
    // subscribers of a /topic destination.
    registry.enableSimpleBroker("/topic");
    registry.setApplicationDestinationPrefixes("/app");
  }

  @Override
  public void registerStompEndpoints(StompEndpointRegistry registry) {
    registry.addEndpoint("/exchange-websocket");
  }
}
