/*
 * Wraps a list of BookUpdate entries, supplied via the all-args constructor; Lombok setters return
 * this for chaining.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.models.BookUpdate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class MarketUpdateEvent {

	List<BookUpdate> bookUpdates;

}
