package edu.norvafen.midwesttrading.xchange.models.events;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A change in who is registered or waiting for the case; CLEAR carries no user name.
 */
@Data
@Accessors(chain = true)
public class RegistrationEvent {

	private RegistrationEventType eventType;
	private String userName;

	public enum RegistrationEventType {
		REGISTER, DEREGISTER, CLEAR, AWAIT_CASE_START, RELEASED
	}

}
