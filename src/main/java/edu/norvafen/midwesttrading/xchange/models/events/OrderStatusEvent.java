package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.CompetitorProtos;
import edu.norvafen.midwesttrading.xchange.DataFeedProtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Outcome of a place, modify or cancel, sent to the competitor in the credentials.
 */
@Data
@Accessors(chain = true)
public class OrderStatusEvent {

	private CompetitorProtos.CompetitorCredentials credentials;
	private DataFeedProtos.OrderStatusResponse.Status status;
	private DataFeedProtos.OrderStatusResponse.Type type;
	private String message;
	private String orderId;
	private String assetCode;
	private String timestampProcessed;

}
