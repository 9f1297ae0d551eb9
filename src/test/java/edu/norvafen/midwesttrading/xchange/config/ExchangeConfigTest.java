/*
 * Loads exchange configuration YAML through ExchangeConfig.fromFile. It checks the config file in
 * the working directory and a minimal inline config, then breaks the inline config one field at a
 * time to see each validation message. Invalid content is refused with InvalidInputException,
 * while a missing file surfaces as IOException.
 */
package edu.norvafen.midwesttrading.xchange.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExchangeConfigTest {

  /**
   * The smallest config that passes: one asset ABC on a 0 to 10 grid of 0.5 ticks, one round
   * trading it with a position limit of 3, and a timeline naming that round.
   */
  static final String VALID = String.join("\n",
      "assets:",
      "  ABC: {bookSize: {minPrice: '0', maxPrice: '10', tickSize: '0.5'}, fillAlgorithm: FIFO, orderSizeLimit: 5}",
      "rounds:",
      "  one: {assets: [ABC], limits: [{type: ASSET_POSITION, asset: ABC, limit: 3}]}",
      "timeline: [one]",
      "resources: {python: python3}",
      "");

  @TempDir
  Path dir;

  /**
   * Writes to the same file name in the per-test temp directory, so each call replaces the
   * previous content.
   */
  ExchangeConfig load(String yaml) throws Exception {
    Path file = dir.resolve("config.yaml");
    Files.writeString(file, yaml);
    return ExchangeConfig.fromFile(file.toString());
  }

  @Test
  void theShippedConfigLoadsWithItsOptionsAndLimits() throws Exception {
    // A relative path, resolved against the working directory the tests run in.
    ExchangeConfig config = ExchangeConfig.fromFile("config.yaml");

    assertThat(config.getTimeline()).containsExactly("practice", "final");
    assertThat(config.getAssets().get("ABCC").getCodes()).containsExactly("ABC90C", "ABC100C", "ABC110C");
    assertThat(config.getRounds().get("practice").getLimits()).hasExactlyElementsOfTypes(
        RiskLimitConfig.PositionLimitConfig.class, RiskLimitConfig.NetPositionLimitConfig.class,
        RiskLimitConfig.GreekLimitConfig.class);
    // Case-manager args are expected back as strings, here wait = "10".
    assertThat(config.getRounds().get("practice").getCaseManagers().get(0).getArgs()).containsEntry("wait", "10");
  }

  @Test
  void anInvalidConfigIsRefusedWithItsValidationMessage() throws Exception {
    assertThat(load(VALID).getAssets()).containsOnlyKeys("ABC");

    assertRefused(VALID.replace("ABC: {", "Abc: {"), "must consist of only capital letters");
    // A 0.3 tick does not fit a whole number of times into the 0 to 10 range.
    assertRefused(VALID.replace("tickSize: '0.5'", "tickSize: '0.3'"), "must divide the tick size");
    // A tick of 4 gives 10.00 / 4 = 2.5 ticks, so the check fails even when the price is written
    // at a different decimal scale.
    assertRefused(VALID.replace("maxPrice: '10'", "maxPrice: '10.00'").replace("tickSize: '0.5'", "tickSize: '4'"),
        "must divide the tick size");
    // A round may only trade assets declared under assets.
    assertRefused(VALID.replace("assets: [ABC]", "assets: [XYZ]"), "must be specified in 'assets'");
    assertRefused(VALID.replace("limit: 3", "limit: 0"), "Risk limits must be positive");
    assertRefused(VALID.replace("timeline: [one]", "timeline: [two]"), "No such round declared: 'two'");
    // Declaring ABC as a call option without strikes is refused.
    assertRefused(VALID.replace("FIFO,", "FIFO, type: CALL_OPTION, underlying: ABC,"), "Strikes must be specified");
    // The interpreter named under resources is expected to start; an unknown command is refused.
    assertRefused(VALID.replace("python: python3", "python: no-such-python"), "Unable to start python");
    assertThatThrownBy(() -> ExchangeConfig.fromFile(dir.resolve("missing.yaml").toString()))
        .isInstanceOf(IOException.class).hasMessageContaining("does not exist");
  }

  void assertRefused(String yaml, String message) {
    assertThatThrownBy(() -> load(yaml)).isInstanceOf(InvalidInputException.class).hasMessageContaining(message);
  }
}
