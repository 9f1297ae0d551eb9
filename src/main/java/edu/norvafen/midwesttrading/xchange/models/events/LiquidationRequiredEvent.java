package edu.norvafen.midwesttrading.xchange.models.events;

import edu.norvafen.midwesttrading.xchange.accounting.RiskLimit;
import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An AUTOLIQ limit broken past its grace period; the exception says by how much.
 */
@Data
@AllArgsConstructor
@Accessors(chain = true)
public class LiquidationRequiredEvent {

	private CompetitorAccount account;
	private RiskLimit riskLimit;
	private RiskLimitExceededException exception;

}
