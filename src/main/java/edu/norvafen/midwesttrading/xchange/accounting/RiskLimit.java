/*
 * A risk rule checked against a competitor account and shared context, where a breach is signalled
 * by throwing; each rule also exposes a grace period and a penalty type.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;

public interface RiskLimit {
    public void satisfiesRiskLimit(CompetitorAccount account, RiskLimitContext ctx) throws RiskLimitExceededException;

    public long getGracePeriod();
    public PenaltyType getPenalty();
}
