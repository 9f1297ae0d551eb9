/*
 * Checks Black-Scholes pricing and greeks for a two-call chain on ABC. The option mids come from
 * bsPrice at 20% volatility, so the volatility implied back from them is known in advance.
 * computeChainGreeks turns mids, the chain and per-option parameters into a GreekMap per code, and
 * computePortfolioChainGreeks weights those maps by positions. The tests also check that a
 * dividend yield moves delta and price, and which exception each kind of missing input raises.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import edu.norvafen.midwesttrading.xchange.exceptions.CaseManagerException;
import edu.norvafen.midwesttrading.xchange.models.BSParameters;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.GreekMap.Greek;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class GreekComputerTest {

  final OptionsChain chain = new OptionsChain(List.of(
      new Option("ABC100C", Option.Type.CALL, new BigDecimal(100)),
      new Option("ABC110C", Option.Type.CALL, new BigDecimal(110))), "ABC");
  /**
   * Time, rate and dividend yield for each option code. JUnit creates a fresh test instance per
   * method, so the put and remove calls in one test do not reach another.
   */
  final ConcurrentHashMap<String, BSParameters> params = new ConcurrentHashMap<>(Map.of(
      "ABC100C", new BSParameters().setT(0.5).setR(0.05).setQ(0),
      "ABC110C", new BSParameters().setT(0.5).setR(0.05).setQ(0)));

  /** mids priced at 20% volatility */
  Map<String, BigDecimal> mids() {
    // The stock mid of 100 matches the spot passed to bsPrice, so pricing and implied volatility
    // see the same underlying.
    return Map.of(
        "ABC", new BigDecimal(100),
        "ABC100C", BigDecimal.valueOf(GreekComputer.bsPrice(true, 100, 100, 0.5, 0.05, 0.2, 0)),
        "ABC110C", BigDecimal.valueOf(GreekComputer.bsPrice(true, 100, 110, 0.5, 0.05, 0.2, 0)));
  }

  @Test
  void chainGreeksComeFromTheImpliedChainVolatility() throws Exception {
    Set<Greek> required = Set.of(Greek.DELTA, Greek.GAMMA, Greek.VEGA, Greek.THETA);
    Map<String, GreekMap> greeks = GreekComputer.computeChainGreeks(required, mids(), chain, params);

    // findVol inverts bsPrice. Given the 100-strike mid and the same S, K, T and r, it must land
    // within 0.001 of the 0.2 used to make that mid.
    assertThat(GreekComputer.findVol(mids().get("ABC100C").doubleValue(), true, 100, 100, 0.5, 0.05))
        .isCloseTo(0.2, within(0.001));
    // The underlying gets a map holding only delta 1.0, even though gamma, vega and theta were
    // requested.
    assertThat(greeks.get("ABC").getGreekVals()).containsOnly(Map.entry(Greek.DELTA, 1.0));
    // at the money with r = 5%: N(d1) with d1 = (0.05 + 0.02) * 0.5 / (0.2 * sqrt(0.5)) = 0.247
    assertThat(greeks.get("ABC100C").get(Greek.DELTA)).isCloseTo(0.598, within(0.002));
    // The 110 call is out of the money, so its delta is expected below the at-the-money value and
    // above 0.2.
    assertThat(greeks.get("ABC110C").get(Greek.DELTA)).isBetween(0.2, greeks.get("ABC100C").get(Greek.DELTA));
    // Gamma = n(d1) / (S v sqrt(T)) = 0.3868 / (100 * 0.2 * 0.7071) = 0.0273, with n(0.247) =
    // 0.3868.
    assertThat(greeks.get("ABC100C").get(Greek.GAMMA)).isCloseTo(0.0273, within(0.002));
    // Vega = S n(d1) sqrt(T) = 100 * 0.3868 * 0.7071 = 27.3, per unit of volatility.
    assertThat(greeks.get("ABC100C").get(Greek.VEGA)).isCloseTo(27.3, within(0.2));
    // time decay: -(S n(d1) v / (2 sqrt(T)) + r K exp(-rT) N(d2)) / 252
    assertThat(greeks.get("ABC100C").get(Greek.THETA)).isCloseTo(-0.0322, within(0.001));

    // The short 10 shares add -10 delta through the stock's delta of 1.0, and the 20 calls add 20
    // * 0.598 = 11.96, for about 1.96 in all.
    GreekMap portfolio = GreekComputer.computePortfolioChainGreeks(chain, required,
        Map.of("ABC", -10, "ABC100C", 20), greeks);
    assertThat(portfolio.get(Greek.DELTA)).isCloseTo(-10 + 20 * 0.598, within(0.05));
  }

  @Test
  void aDividendYieldEntersThePriceAndTheGreeks() throws Exception {
    // Overwrites both entries of this instance's map so the chain greeks below see q = 0.03.
    params.put("ABC100C", new BSParameters().setT(0.5).setR(0.05).setQ(0.03));
    params.put("ABC110C", new BSParameters().setT(0.5).setR(0.05).setQ(0.03));
    Map<String, GreekMap> greeks = GreekComputer.computeChainGreeks(Set.of(Greek.DELTA), mids(), chain, params);

    // d1 = (0.05 - 0.03 + 0.02) * 0.5 / (0.2 * sqrt(0.5)) = 0.141; delta = exp(-qT) N(d1)
    assertThat(greeks.get("ABC100C").get(Greek.DELTA)).isCloseTo(0.548, within(0.002));
    // bsPrice is also checked directly with q = 0.03, apart from the implied-volatility path.
    assertThat(GreekComputer.bsPrice(true, 100, 100, 0.5, 0.05, 0.2, 0.03)).isCloseTo(6.030, within(0.002));
  }

  @Test
  void missingMarketDataOrParametersStopTheComputation() {
    Set<Greek> required = Set.of(Greek.DELTA);
    // A stock mid without option mids is expected to fail with ArithmeticException, while an empty
    // mids map fails with IllegalStateException.
    assertThatThrownBy(() -> GreekComputer.computeChainGreeks(required, Map.of("ABC", new BigDecimal(100)), chain, params))
        .isInstanceOf(ArithmeticException.class);
    assertThatThrownBy(() -> GreekComputer.computeChainGreeks(required, Map.of(), chain, params))
        .isInstanceOf(IllegalStateException.class);
    // With one option's parameters removed, the chain computation raises CaseManagerException even
    // though a mid exists for that option.
    params.remove("ABC110C");
    assertThatThrownBy(() -> GreekComputer.computeChainGreeks(required, mids(), chain, params))
        .isInstanceOf(CaseManagerException.class);
    // Holding an option that has no entry in the greeks map is rejected with
    // IllegalArgumentException.
    assertThatThrownBy(() -> GreekComputer.computePortfolioChainGreeks(chain, required, Map.of("ABC110C", 1), Map.of()))
        .isInstanceOf(IllegalArgumentException.class);
  }
}
