package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks the orchestration to end the current round, as a case manager or the web page requested.
 */
@Data
@AllArgsConstructor
@Accessors(chain = true)
public class RoundEndRequestedEvent {

	RoundManagerProtos.EndRoundRequest request;

}
