/*
 * Holds one round's assets, risk limits and case-manager programs, and validates them together.
 * validate first checks that each round asset was declared in the config's asset set. It then
 * gives the round's asset list to each limit and checks that each case manager names a program.
 * Because each list defaults to empty, an omitted section validates trivially.
 */
package edu.norvafen.midwesttrading.xchange.config;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.util.Util;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;
import java.util.Set;

@Data
@Accessors(chain = true)
public class RoundConfig {

  public void validate(Set<String> specifiedAssets) throws InvalidInputException {
    for (String asset : assets) {
      Util.throwIf(!specifiedAssets.contains(asset),
          new InvalidInputException("Asset in the round must be specified in 'assets' section of config"));
    }

    for (RiskLimitConfig riskLimit : this.limits) {
      // The round's list is passed, not specifiedAssets, so a limit on a declared asset that this
      // round doesn't trade is rejected.
      riskLimit.validate(assets);
    }

    for (CaseManagerConfig caseManager : this.caseManagers) {
      caseManager.validate();
    }
  }

  List<String> assets = List.of();
  List<RiskLimitConfig> limits = List.of();
  List<CaseManagerConfig> caseManagers = List.of();

  @Data
  @Accessors(chain = true)
  public static class CaseManagerConfig {

    void validate() throws InvalidInputException {
      // A blank name such as "  " is rejected as well as a null one.
      Util.throwIf(program == null || program.isBlank(),
          new InvalidInputException("case manager must have an associated program"));
    }

    String program;
    /**
     * Defaults to an empty immutable map when the config gives no arguments.
     */
    Map<String, String> args = Map.of();
  }
}
