/*
 * Carries a string-keyed map of GreekMap values, passed to every RiskLimit check alongside the
 * account.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class RiskLimitContext {
    Map<String, GreekMap> assetGreekMap;
}
