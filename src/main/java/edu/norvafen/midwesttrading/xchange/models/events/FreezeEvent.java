package edu.norvafen.midwesttrading.xchange.models.events;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Notice to a competitor that its account has been frozen.
 */
@Data
@Accessors(chain = true)
public class FreezeEvent {

	private String username;
	private String message;
	private Long timestamp;

}
