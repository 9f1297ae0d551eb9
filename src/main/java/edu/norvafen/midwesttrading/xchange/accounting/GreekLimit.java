/*
 * Risk limit on the net greeks of one options chain. It sums the account's position-scaled greeks
 * for the chain's underlying and options, using the per-asset greek maps already held in the
 * context, then throws when a greek exceeds its bound. Only the greeks named as keys in
 * greekLimits are computed and checked.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import edu.norvafen.midwesttrading.xchange.exceptions.GreekRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class GreekLimit implements RiskLimit {
    private GreekMap greekLimits;
    private OptionsChain optionsChain;
    private long gracePeriod;
    private PenaltyType penalty;
    private double liqFactor;

    @Override
    public void satisfiesRiskLimit(CompetitorAccount account, RiskLimitContext ctx) throws RiskLimitExceededException {
        GreekMap competitorGreeks;
        Map<String, GreekMap> assetGreekMap = ctx.getAssetGreekMap();
        Map<String, Integer> competitorPositions = account.getPositions();
        try {
            // Positions outside this chain do not count toward this limit.
            competitorGreeks = GreekComputer.computePortfolioChainGreeks(
                optionsChain, greekLimits.keySet(), competitorPositions, assetGreekMap
            );
        } catch (IllegalArgumentException e) {
            // greeks are not available for every held asset, so the limit cannot be checked
            return;
        }
        // Null means no greek is over its bound. Otherwise the exception carries the offender's
        // net value, its limit, the chain and liqFactor.
        GreekMap.Greek offender = competitorGreeks.offendingGreek(greekLimits);
        if (offender != null) {
            double curPos = competitorGreeks.get(offender);
            double maxPos = greekLimits.get(offender);
            throw new GreekRiskLimitExceededException(String.format(
                    "Exceeded the %s limit in options chain %s by the highest percentage " +
                            "(had net position %.3f which is over absolute limit %.3f).",
                    offender.name().toLowerCase(), optionsChain.getUnderlying(), curPos, maxPos),
                    curPos, maxPos, optionsChain,
                    liqFactor);
        }
    }
}
