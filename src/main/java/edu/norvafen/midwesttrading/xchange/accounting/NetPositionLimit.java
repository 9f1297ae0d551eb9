/*
 * Checks that an account's signed position summed over a configured list of assets stays within an
 * absolute bound. When the bound is broken it throws a NetPosRiskLimitExceededException carrying
 * the net position, the limit and liqFactor. Lombok's @Data generates getGracePeriod and
 * getPenalty, which satisfy the RiskLimit interface.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import edu.norvafen.midwesttrading.xchange.exceptions.NetPosRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class NetPositionLimit implements RiskLimit {
    private List<String> assets;
    String assetInfo;
    private int maxNetPos;
    private long gracePeriod;
    private PenaltyType penalty;
    private double liqFactor;

    @Override
    public void satisfiesRiskLimit(CompetitorAccount account, RiskLimitContext ctx) throws RiskLimitExceededException {
        // Positions keep their sign, so long and short holdings in the listed assets offset each
        // other; assets the account holds nothing in add zero. For example, +7 and -3 net to 4.
        int totPos = 0;
        for (String assetName : assets) {
            if (account.getPositions().containsKey(assetName))
                totPos += account.getPositions().get(assetName);
        }
        // The bound is inclusive: with maxNetPos 5, a net of -5 passes and -6 throws.
        if (Math.abs(totPos) > maxNetPos) {
            throw new NetPosRiskLimitExceededException(String.format(
                    "Exceeded net position limit in %s (had net position %d which is over absolute limit %d)",
                    assetInfo,
                    totPos,
                    maxNetPos
            ), totPos, maxNetPos, liqFactor);
        }
    }
}
