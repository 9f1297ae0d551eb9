package edu.norvafen.midwesttrading.xchange.util;

import edu.norvafen.midwesttrading.xchange.config.AssetConfig;
import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.config.RoundConfig;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Util {

  public static <T extends Exception> void throwIf(boolean condition, T exception) throws T {
    if (condition) throw exception;
  }

  /**
   * Uppercase asset code, then an integer for the strike price, then C or P.
   */
  public static boolean isOptionBetaV1(String code) {
    return code.matches("[A-Z]+[0-9]+[CP]");
  }

  /**
   * Same format as isOptionBetaV1.
   * However, the asset code must exist in the config. For example, if
   * config does not have X, X100C is not valid.
   */
  public static boolean isOptionBetaV2(String code, Map<String, AssetConfig> assetConfigMap) {
    if (isOptionBetaV1(code)) {
      var asset = code.split("[0-9]")[0];
      for (var cc : assetConfigMap.keySet()) {
        if (asset.equals(cc)) return true;
      }
    }
    return false;
  }

  /**
   * Removes all numbers from the code.
   */
  public static String parseAssetConfigName(String code) {
    return code.replaceAll("[0-9]", "");
  }

  public static int parseStrike(String code) {
    if (code.replaceAll("\\D", " ").trim().split("\\s+").length != 1) {
      throw new IllegalArgumentException("Options asset code must only have one number inside");
    }
    return Integer.parseInt(code.replaceAll("\\D", ""));
  }

  public static Map<String, OptionsChain> constructOptionsChains(ExchangeConfig config, String roundName) {
    var underlyingToOptions = new HashMap<String, List<Option>>();

    RoundConfig roundConfig = config.getRounds().get(roundName);

    for (var assetName : roundConfig.getAssets()) {
      AssetConfig assetConfig = config.getAssets().get(assetName);

      if (assetConfig.isOption()) {
        List<BigDecimal> strikes = assetConfig.getStrikes();
        for (var strike : strikes) {
          var code = AssetConfig.generateOptionCode(assetConfig.getUnderlying(), strike, assetConfig.getSideCode());
          var optionType = assetConfig.getType() == AssetConfig.AssetType.CALL_OPTION ? Option.Type.CALL : Option.Type.PUT;
          underlyingToOptions.computeIfAbsent(assetConfig.getUnderlying(), k -> new ArrayList<>())
              .add(new Option(code, optionType, strike));
        }
      }
    }

    /* convert each entry into an OptionsChain -- each chain will contain a list of options */
    return underlyingToOptions.entrySet()
        .stream()
        .map(e -> new OptionsChain(e.getValue(), e.getKey()))
        .collect(Collectors.toMap(OptionsChain :: getUnderlying, Function.identity()));
  }
}
