package edu.norvafen.midwesttrading.xchange.models.events;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Notice to a competitor that the exchange placed a market order against its excess position.
 */
@Data
@Accessors(chain = true)
public class LiquidationEvent {

	private String username;
	private String message;
	private String orderId;
	private String assetCode;
	private Long timestampInitiated;

}
