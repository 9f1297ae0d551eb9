/*
 * Empty class with no fields, so only its type carries meaning.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

public class RoundStartedEvent {
}
