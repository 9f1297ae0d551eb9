/*
 * Holds a map from string keys to AccountData, each pairing realizedPnL and m2mPnl amounts; Lombok
 * setters return this for chaining.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccountUpdateEvent {

	private Map<String, AccountData> accounts;

	@Data
	@Accessors(chain = true)
	public static class AccountData {

		BigDecimal realizedPnL;
		BigDecimal m2mPnl;

	}

}
