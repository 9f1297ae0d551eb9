/*
 * Exercises three risk-limit kinds against a CompetitorAccount's positions: an absolute limit on
 * one asset, a net limit over a named group of assets, and a per-chain greek limit. A check passes
 * by returning normally and fails by throwing an exception for that limit kind whose message
 * describes the breach. A RiskLimitContext carries the per-asset GreekMaps that the greek limit
 * reads; the position limits are checked here with an empty one.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import edu.norvafen.midwesttrading.xchange.exceptions.AssetRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.GreekRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.exceptions.NetPosRiskLimitExceededException;
import edu.norvafen.midwesttrading.xchange.models.CompetitorAccount;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RiskLimitsTest {

  /**
   * Positions are a plain map from code to quantity, where a negative quantity is a short
   * position.
   */
  static CompetitorAccount account(Map<String, Integer> positions) {
    return new CompetitorAccount().setUsername("u").setPositions(positions);
  }

  /**
   * An empty greeks context, which is enough for limits that only read positions.
   */
  static final RiskLimitContext NO_GREEKS = new RiskLimitContext(Map.of());

  @Test
  void assetPositionLimitHoldsTheAbsolutePositionOfItsAsset() {
    AssetPositionLimit limit = new AssetPositionLimit("ABC", 10, 0, PenaltyType.AUTOLIQ, 1.0);

    // A position equal to the limit passes, and XYZ at 99 is ignored because this limit watches
    // only ABC.
    assertThatCode(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", 10, "XYZ", 99)), NO_GREEKS))
        .doesNotThrowAnyException();
    // An account with no positions at all passes.
    assertThatCode(() -> limit.satisfiesRiskLimit(account(Map.of()), NO_GREEKS)).doesNotThrowAnyException();
    // Short 11 fails because the limit compares the absolute value: |-11| = 11 > 10.
    assertThatThrownBy(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", -11)), NO_GREEKS))
        .isInstanceOf(AssetRiskLimitExceededException.class)
        .hasMessageContaining("had position -11 which is over absolute limit 10");
  }

  @Test
  void netPositionLimitLetsLongsAndShortsOffset() {
    NetPositionLimit limit = new NetPositionLimit(List.of("ABC", "XYZ"), "stocks", 10, 0, PenaltyType.FREEZE, 0);

    // The net position is 15 + (-6) = 9, within 10 even though ABC alone is above it. DEF is
    // outside the group and is ignored.
    assertThatCode(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", 15, "XYZ", -6, "DEF", 50)), NO_GREEKS))
        .doesNotThrowAnyException();
    // The net position is 8 + 3 = 11, which breaks the limit of 10 although neither position does
    // alone. The message uses the group label.
    assertThatThrownBy(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", 8, "XYZ", 3)), NO_GREEKS))
        .isInstanceOf(NetPosRiskLimitExceededException.class)
        .hasMessageContaining("in stocks (had net position 11");
  }

  @Test
  void greekLimitSumsTheChainAndNamesTheWorstGreek() {
    OptionsChain chain = new OptionsChain(List.of(new Option("ABC100C", Option.Type.CALL, new BigDecimal(100))), "ABC");
    // Only delta and gamma are limited, at 10 and 1.
    GreekMap limits = new GreekMap.Builder().add(GreekMap.Greek.DELTA, 10).add(GreekMap.Greek.GAMMA, 1).build();
    GreekLimit limit = new GreekLimit(limits, chain, 0, PenaltyType.AUTOLIQ, 1.0);
    // Each share contributes the stock's delta; each call contributes delta 0.5 and gamma 0.1.
    RiskLimitContext greeks = new RiskLimitContext(Map.of(
        "ABC", GreekMap.constructStockGreekMap(Set.of(GreekMap.Greek.DELTA)),
        "ABC100C", new GreekMap.Builder().add(GreekMap.Greek.DELTA, 0.5).add(GreekMap.Greek.GAMMA, 0.1).build()));

    // delta 4 + 0.5 * 10 = 9 and gamma 1 are within the limits
    assertThatCode(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", 4, "ABC100C", 10)), greeks))
        .doesNotThrowAnyException();
    // delta -12 is 20% over, gamma -1.4 is 40% over
    assertThatThrownBy(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", -5, "ABC100C", -14)), greeks))
        .isInstanceOf(GreekRiskLimitExceededException.class)
        .hasMessageContaining("Exceeded the gamma limit in options chain ABC");
    // without greeks for a held asset the limit cannot be judged
    assertThatCode(() -> limit.satisfiesRiskLimit(account(Map.of("ABC", 500)), NO_GREEKS)).doesNotThrowAnyException();
  }
}
