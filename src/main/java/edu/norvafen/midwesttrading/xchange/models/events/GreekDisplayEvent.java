/*
 * Bundles GreekMap values keyed by string, mid values as strings, and the set of required Greek
 * kinds, all passed together through the all-args constructor in field order.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.models.GreekMap;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class GreekDisplayEvent {

	private Map<String, GreekMap> currentAssetGreeks;
	private Map<String, String> currentMids;
	private Set<GreekMap.Greek> requiredGreeks;

}
