package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The round has stopped; listeners clear their round state as the request says.
 */
@Data
@AllArgsConstructor
@Accessors(chain = true)
public class RoundEndedEvent {

	RoundManagerProtos.EndRoundRequest request;

}
