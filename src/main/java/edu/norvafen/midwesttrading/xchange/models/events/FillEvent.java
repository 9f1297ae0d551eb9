/*
 * Spring ApplicationEvent carrying a Fill list; the constructor stores the given list reference as
 * is, and Lombok generates only a getter.
 */
package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.models.Fill;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class FillEvent extends ApplicationEvent {

	List<Fill> fills;

	public FillEvent(Object source, List<Fill> fills) {
		super(source);
		this.fills = fills;
	}

}
