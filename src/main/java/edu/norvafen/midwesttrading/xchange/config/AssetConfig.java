/*
 * Holds one tradable asset's book and order settings, checks them in validate, and for options
 * expands the configured strikes into option codes. validate requires bookSize, fillAlgorithm and
 * orderSizeLimit, ties underlying and strikes to the option types, checks range form, and
 * delegates price and tick checks to BookSize. getStrikes turns either an explicit list or a
 * [start, end, step] range into decimals, and getCodes joins each strike with the underlying and a
 * C or P suffix.
 */
package edu.norvafen.midwesttrading.xchange.config;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import lombok.Data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static edu.norvafen.midwesttrading.xchange.util.Util.throwIf;

@Data
public class AssetConfig {
    AssetType type = AssetType.DEFAULT;

    BookSize bookSize;

    FillAlgorithm fillAlgorithm;

    Integer orderSizeLimit;

    List<OrderBookProtos.Order.OrderType> orderTypeRestrictions = List.of();

    // If this is an option, the underlying, otherwise null
    String underlying;

    // If this is an option, all strikes to be offered
    // If a range, the range should specified EXACTLY in the form [start_strike, end_strike, tick]
    List<String> strikes = List.of();

    boolean isRange = false;

    public void validate() throws InvalidInputException {
        throwIf(bookSize == null || fillAlgorithm == null || orderSizeLimit == null,
                new InvalidInputException("Asset spec must include bookSize, fillAlgorithm, and orderSizeLimit"));
        // XOR fails when exactly one side holds: an option with no underlying, or a DEFAULT asset
        // that has one.
        throwIf(
                underlying != null ^ (type == AssetType.CALL_OPTION || type == AssetType.PUT_OPTION),
                new InvalidInputException("Underlying must be specified exactly when assetType is an option")
        );

        throwIf((strikes.size() > 0) ^ (type == AssetType.CALL_OPTION || type == AssetType.PUT_OPTION),
                new InvalidInputException("Strikes must be specified exactly when assetType is an option"));

        // Every strike is parsed here before the range checks, so the BigDecimal constructions
        // below cannot throw NumberFormatException.
        try {
            for (String s: strikes)
                new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new InvalidInputException("All numbers in strike array must be valid decimals");
        }

        if (isRange) {
            // Start equal to end is allowed and gives one strike; the step must be positive so the
            // iteration in getStrikes moves toward end and stops.
            throwIf(strikes.size() != 3, new InvalidInputException("If strike range provided, must be of form [start, end, step]"));
            BigDecimal start = new BigDecimal(strikes.get(0));
            BigDecimal end = new BigDecimal(strikes.get(1));
            throwIf(start.compareTo(end) > 0, new InvalidInputException("end of strike range must be after beginning"));
            throwIf(new BigDecimal(strikes.get(2)).signum() <= 0, new InvalidInputException("step of strike range must be positive"));
        }

        bookSize.validate();
        throwIf(orderSizeLimit <= 0, new InvalidInputException("orderSizeLimit must be > 0"));
    }

    public List<BigDecimal> getStrikes() {
        if (isRange) {
            BigDecimal start = new BigDecimal(strikes.get(0));
            BigDecimal end = new BigDecimal(strikes.get(1));
            BigDecimal step = new BigDecimal(strikes.get(2));
            // end is included only when a step lands on it: start 100, end 110, step 4 gives 100,
            // 104, 108.
            return Stream
                    .iterate(start, i -> i.compareTo(end) <= 0 , i -> i.add(step))
                    .collect(Collectors.toList());
        }

        // An explicit list keeps its given order and any duplicates.
        return strikes.stream().map(BigDecimal::new).collect(Collectors.toList());
    }

    public List<String> getCodes() {
        return getStrikes().stream()
                .map(x -> generateOptionCode(underlying, x, getSideCode()))
                .collect(Collectors.toList());
    }

    public String getSideCode() {
        // Any type other than CALL_OPTION, DEFAULT included, maps to "P".
        return type == AssetType.CALL_OPTION ? "C" : "P";
    }

    public static String generateOptionCode(String underlying, BigDecimal strike, String sideCode) {
        // toString keeps the strike's scale, so 50 and 50.0 give different codes; underlying X,
        // strike 50.5 and side C give X50.5C.
        return String.format("%s%s%s", underlying, strike.toString(), sideCode);
    }

    public boolean isOption() {
        return type == AssetType.CALL_OPTION || type == AssetType.PUT_OPTION;
    }

    public enum AssetType {
        DEFAULT,
        CALL_OPTION,
        PUT_OPTION
    }

    public enum FillAlgorithm {
        FIFO,
        PRO_RATA
    }

    @Data
    public static class BookSize {
        String minPrice;
        String maxPrice;
        String tickSize;

        public void validate() throws InvalidInputException {
            BigDecimal minP, maxP, tick;
            try {
                minP = new BigDecimal(minPrice);
                maxP = new BigDecimal(maxPrice);
                tick = new BigDecimal(tickSize);
            } catch (NumberFormatException e) {
                throw new InvalidInputException(e.getMessage());
            }

            // Equal prices are rejected as well, so the span computed next is always positive.
            throwIf(minP.compareTo(maxP) >= 0, new InvalidInputException("min price must be less than max price"));

            BigDecimal bookSize = maxP.subtract(minP);

            try {
                // Scale 0 with UNNECESSARY throws unless the span is a whole number of ticks. For
                // example, 1 to 2 with tick 0.25 gives 4, and 0.3 fails. A zero tick also throws,
                // so it is rejected here.
                bookSize.divide(tick, 0, RoundingMode.UNNECESSARY);
            } catch (ArithmeticException e) {
                throw new InvalidInputException("Difference between min and max price must divide the tick size");
            }
        }
    }
}
