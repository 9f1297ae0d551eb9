/*
 * Wraps a single RoundManagerProtos.BSUpdateRequest message, supplied through the all-args
 * constructor or replaced with a chained setter.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.RoundManagerProtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class BlackScholesUpdateEvent {

	RoundManagerProtos.BSUpdateRequest req;

}
