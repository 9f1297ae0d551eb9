/*
 * Defines the risk limits a round can apply: one asset's position, a net position over a group of
 * assets, or greek exposure on an underlying. Jackson reads the "type" property to choose which
 * subclass to build. Each subclass implements validate against the round's active assets, passing
 * each rule's condition and exception to Util.throwIf in a fixed order. The base class holds
 * gracePeriod and penalty, and liquidationFactor is checked only when penalty is AUTOLIQ.
 */
package edu.norvafen.midwesttrading.xchange.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.PenaltyType;
import edu.norvafen.midwesttrading.xchange.util.Util;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Map;

/**
 * The "type" value must be ASSET_POSITION, NET_POSITION or GREEK, and it selects the subclass
 * whose fields the rest of the JSON fills.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = RiskLimitConfig.PositionLimitConfig.class, name = "ASSET_POSITION"),
    @JsonSubTypes.Type(value = RiskLimitConfig.NetPositionLimitConfig.class, name = "NET_POSITION"),
    @JsonSubTypes.Type(value = RiskLimitConfig.GreekLimitConfig.class, name = "GREEK") })
@Getter
@Setter
public abstract class RiskLimitConfig {

  // activeAssets is the round's own asset list, so a limit may only refer to assets traded in that
  // round.
  public abstract void validate(List<String> activeAssets) throws InvalidInputException;
  // Defaults to 0 so that a config leaving it out still passes each subclass's >= 0 check.
  Long gracePeriod = 0L;

  @Data
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = true)
  public static class PositionLimitConfig extends RiskLimitConfig {

    String asset;
    Integer limit;
    /**
     * The default of 0 passes the AUTOLIQ check, while an explicit null fails it.
     */
    Double liquidationFactor = 0D;

    @Override
    public void validate(List<String> activeAssets) throws InvalidInputException {
      Util.throwIf(!activeAssets.contains(asset),
          new InvalidInputException("Asset specified for risk limit must be active in this round"));
      // The null test comes first so that limit <= 0 never unboxes a null; a limit of 0 is
      // rejected.
      Util.throwIf(limit == null || limit <= 0, new InvalidInputException("Risk limits must be positive"));
      // Under any penalty other than AUTOLIQ the factor is not checked, so a negative value is
      // accepted.
      Util.throwIf(penalty == PenaltyType.AUTOLIQ && (liquidationFactor == null || liquidationFactor < 0),
          new InvalidInputException("liquidation factor must be >= 0"));
      Util.throwIf(gracePeriod < 0, new InvalidInputException("Grace period must be >= 0"));
    }
  }

  @Data
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = true)
  public static class NetPositionLimitConfig extends RiskLimitConfig {

    List<String> assets;
    /**
     * Required free-text label for the group of assets this limit nets together.
     */
    String assetInfo;
    Integer limit;
    Double liquidationFactor = 0D;

    @Override
    public void validate(List<String> activeAssets) throws InvalidInputException {
      // Every listed asset must be active; an empty list passes this loop.
      for (String asset : assets) {
        Util.throwIf(!activeAssets.contains(asset),
            new InvalidInputException("Asset specified for risk limit must be active in this round"));
      }
      Util.throwIf(limit == null || limit <= 0, new InvalidInputException("Risk limits must be positive"));
      Util.throwIf(penalty == PenaltyType.AUTOLIQ && (liquidationFactor == null || liquidationFactor < 0),
          new InvalidInputException("liquidation factor must be >= 0"));
      Util.throwIf(assetInfo == null, new InvalidInputException("must provide description of what assets are " +
          "maintained in this limit"));
      Util.throwIf(gracePeriod < 0, new InvalidInputException("Grace period must be >= 0"));
    }
  }

  @Data
  @Accessors(chain = true)
  @EqualsAndHashCode(callSuper = true)
  public static class GreekLimitConfig extends RiskLimitConfig {

    String underlying;
    Map<GreekMap.Greek, Double> greekLimits;
    Double liquidationFactor = 0D;

    @Override
    public void validate(List<String> activeAssets) throws InvalidInputException {
      // The underlying must be active, but the greeks themselves are not matched against any asset
      // list.
      Util.throwIf(!activeAssets.contains(underlying),
          new InvalidInputException("Asset specified for risk limit must be active in this round"));
      Util.throwIf(penalty == PenaltyType.AUTOLIQ && (liquidationFactor == null || liquidationFactor < 0),
          new InvalidInputException("liquidation factor must be >= 0"));

      // Every greek limit must be non-negative
      for (GreekMap.Greek gk: greekLimits.keySet()) {
        Util.throwIf(greekLimits.get(gk) < 0,
            new InvalidInputException("rho must be positive"));
      }
      Util.throwIf(gracePeriod < 0, new InvalidInputException("Grace period must be >= 0"));
    }
  }

  // With AUTOLIQ as the default, the liquidation factor check applies unless the config names
  // another penalty.
  PenaltyType penalty = PenaltyType.AUTOLIQ;
}
