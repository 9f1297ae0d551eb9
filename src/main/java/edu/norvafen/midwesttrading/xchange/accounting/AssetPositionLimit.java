/*
 * Position limit on one asset. It reads the account's current holding of the named asset and
 * throws when the absolute size exceeds the cap, so long and short holdings are bounded alike. An
 * asset the account does not hold passes.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import edu.norvafen.midwesttrading.xchange.exceptions.AssetRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.RiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class AssetPositionLimit implements RiskLimit {
    private String assetName;
    private int maxPos;
    private long gracePeriod;
    private PenaltyType penalty;
    private double liqFactor;

    @Override
    public void satisfiesRiskLimit(CompetitorAccount account, RiskLimitContext ctx) throws RiskLimitExceededException {
        // Example: with maxPos 100, a position of -150 throws because |-150| = 150 > 100, while
        // exactly 100 or -100 passes.
        Integer curPos = account.getPositions().get(assetName);
        // noinspection ConstantConditions
        if (curPos != null && Math.abs(account.getPositions().get(assetName)) > maxPos) {
            // breached limit (exceeded positive OR breach negative position)
            throw new AssetRiskLimitExceededException(String.format(
                    "Exceeded risk limit for asset: %s (had position %d which is over absolute limit %d)",
                    assetName, account.getPositions().get(assetName), maxPos), assetName, maxPos, liqFactor);
        }
    }
}
