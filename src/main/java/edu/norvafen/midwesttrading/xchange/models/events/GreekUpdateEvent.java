/*
 * Wraps a map from string keys to GreekMap values, built with the all-args constructor and changed
 * through chained Lombok setters.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.models.GreekMap;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class GreekUpdateEvent {

	Map<String, GreekMap> assetGreekMap;

}
