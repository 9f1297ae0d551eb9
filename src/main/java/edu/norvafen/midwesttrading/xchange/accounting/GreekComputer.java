/*
 * Black–Scholes risk figures for an options chain. computeChainGreeks first derives one implied
 * volatility for the whole chain, a vega-weighted average of per-option vols that Newton iteration
 * finds from market mids. It then prices each option at that single vol and returns a per-code map
 * of greeks, with the underlying given stock greeks. computePortfolioChainGreeks folds those
 * per-asset maps into one net map by scaling each by the quantity held. Delta, gamma, rho and
 * theta are forward finite differences with step EPSILON, while vega uses the closed form.
 */
package edu.norvafen.midwesttrading.xchange.accounting;

import com.google.common.collect.ImmutableMap;

import edu.norvafen.midwesttrading.xchange.exceptions.CaseManagerException;
import edu.norvafen.midwesttrading.xchange.models.BSParameters;
import edu.norvafen.midwesttrading.xchange.models.GreekMap;
import edu.norvafen.midwesttrading.xchange.models.Option;
import edu.norvafen.midwesttrading.xchange.models.OptionsChain;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreekComputer {
    private static final Logger log = LoggerFactory.getLogger(GreekComputer.class);
    /**
     * Standard normal distribution (mean 0, sd 1), shared by every pricing call for its CDF and
     * density.
     */
    private static NormalDistribution N = new NormalDistribution();
    private static final double EPSILON = 0.0001;  // 1 bps for numerical derivatives
    /**
     * Coefficients written by find_vol_curve; null until it has run, and predict_vol throws before
     * then.
     */
    private double[] beta = null;

    /**
     * Only the chain's underlying and its options are summed, and positions in other assets are
     * ignored. Every held asset in the chain needs an entry in assetGreekMaps, otherwise
     * IllegalArgumentException is thrown. The builder starts at zero for each required greek, so
     * an account holding nothing in the chain gets an all-zero map.
     */
    public static GreekMap computePortfolioChainGreeks(
            OptionsChain optionsChain, Set<GreekMap.Greek> requiredGreeks, Map<String, Integer> competitorPositions,
            Map<String, GreekMap> assetGreekMaps) {
        // Get the Greek map for the underlying
        GreekMap.Builder portfolioGreeksBuilder = new GreekMap.Builder().zero(requiredGreeks);
        String und = optionsChain.getUnderlying();
        if (competitorPositions.containsKey(und)) {
            if (!assetGreekMaps.containsKey(und)) {
                throw new IllegalArgumentException("Have not computed asset greeks for all of competitors positions");
            }
            int pos = competitorPositions.get(und);
            GreekMap assetMap = assetGreekMaps.get(und);
            // Each unit held adds the asset's greeks once: holding -3 of an option with delta 0.4
            // contributes -1.2 to net delta.
            portfolioGreeksBuilder.addScaledMap(assetMap, pos);
        }
        // For each of the options in our options chain
        for (Option option : optionsChain.getOptions()) {
            if (competitorPositions.containsKey(option.getCode())) {
                if (!assetGreekMaps.containsKey(option.getCode())) {
                    throw new IllegalArgumentException("Have not computed asset greeks for all of competitors positions");
                }
                int pos = competitorPositions.get(option.getCode());
                GreekMap assetMap = assetGreekMaps.get(option.getCode());
                portfolioGreeksBuilder.addScaledMap(assetMap, pos);
            }
        }
        return portfolioGreeksBuilder.build();
    }

    /**
     * Compute greeks for all assets relevant to this risk limit.
     * @throws ArithmeticException Thrown if we do not have enough data to compute the greeks for this chain
     * @throws CaseManagerException Thrown if we are missing (T, r) parameters for an asset
     */
    public static ImmutableMap<String, GreekMap>
    computeChainGreeks(Set<GreekMap.Greek> requiredGreeks, Map<String,BigDecimal> curMids,
                       OptionsChain optionsChain, ConcurrentHashMap<String, BSParameters> assetParams)
            throws ArithmeticException, CaseManagerException {
        HashMap<String, GreekMap> chainGreeks = new HashMap<>();
        // Chain vol comes first. A missing underlying mid fails inside it with
        // IllegalStateException, and a chain with no usable option fails with ArithmeticException.
        double chainVol = computeChainVol(curMids, optionsChain, assetParams);
        BigDecimal sDecimal = curMids.get(optionsChain.getUnderlying());
        if (sDecimal == null) {
            throw new ArithmeticException("No mid value for underlying, so cannot compute greeks for chain");
        }
        double S = sDecimal.doubleValue();

        // Stock greeks are trivial
        chainGreeks.put(optionsChain.getUnderlying(), GreekMap.constructStockGreekMap(requiredGreeks));
        for (Option option : optionsChain.getOptions()) {
            double K = option.getStrike().doubleValue();
            BSParameters params = assetParams.get(option.getCode());
            // Unlike computeChainVol, which skips options lacking parameters, a missing entry here
            // fails the whole chain, since every option needs greeks.
            if (params == null) { throw new CaseManagerException("Case Manager failed to provide T/r/q"); }
            double T = params.getT();
            double r = params.getR();
            double q = params.getQ();
            // Every option is priced at the single chain vol, not at its own implied vol.
            GreekMap result = computeOptionGreeks(requiredGreeks, option.getType() == Option.Type.CALL, S, K, T, r, chainVol, q);
            // A delta magnitude above 5000 only logs the inputs; the result is still stored.
            if (Math.abs(result.get(GreekMap.Greek.DELTA)) > 5000) {
                log.error("Underlying: {}, Strike: {}, T to exp: {}, chainVol: {}", S, K, T, chainVol);
            }
            chainGreeks.put(option.getCode(), result);
        }
        return ImmutableMap.copyOf(chainGreeks);
    }

    /**
     * Vega-weighted mean of implied vols over options that have a mid, parameters, a converged vol
     * and a vega in [0, 300). Each vol is capped at 2 before weighting. Example: vols 0.2 and 2.5
     * with vegas 10 and 30 give (0.2*10 + 2*30)/40 = 1.55.
     */
    private static double computeChainVol(
            Map<String,BigDecimal> curMids, OptionsChain optionsChain, ConcurrentHashMap<String, BSParameters> assetParams) {
        if (curMids.get(optionsChain.getUnderlying()) == null) {
            throw new IllegalStateException("Cannot compute greeks for options chain if underlying market mid is null");
        }
        double S = curMids.get(optionsChain.getUnderlying()).doubleValue();
        double vega_sum = 0;
        double vol_sum = 0;

        for (Option option : optionsChain.getOptions()) {
            if (curMids.get(option.getCode()) != null) {
                double K = option.getStrike().doubleValue();
                double curMid = curMids.get(option.getCode()).doubleValue();
                BSParameters params = assetParams.get(option.getCode());
                // skip this one if we dont have params (e.g missing r)
                if (params == null) { continue; }
                double T = params.getT();
                double r = params.getR();

                // The dividend yield in params is not read here, so both the vol solve and its
                // vega use q = 0.
                Double v_option_nullable = findVol(curMid, option.getType() == Option.Type.CALL, S, K, T, r);
                if (v_option_nullable == null) {
                    continue;
                }
                double v_option = v_option_nullable;
                double vega = bsVega(option.getType() == Option.Type.CALL, S, K, T, r, v_option, 0);

                if (Double.isNaN(vega) || vega >= 300 || vega < 0) {
                    continue;
                }

                vega_sum += vega;
                vol_sum += Math.min(2, v_option) * vega;
            }
        }
        // Zero total weight means no option contributed, so there is no average to return.
        if (vega_sum == 0) {
            throw new ArithmeticException(String.format(
                    "Unable to compute chain volatility for options chain: %s", optionsChain.getUnderlying()));
        }
        return vol_sum / vega_sum;
    }

    /**
     *
     * @param q Continuously compounded dividend
     * @return Returns a GreekMap with required greeks in it
     */
    private static GreekMap computeOptionGreeks(
            Set<GreekMap.Greek> requiredGreeks, boolean isCall, double S, double K, double T, double r, double v, double q) {
        // Every required greek starts at zero in the builder before its value is added.
        GreekMap.Builder greekMapBuilder = new GreekMap.Builder().zero(requiredGreeks);
        // A vega-only request skips the price and delta evaluations that the other greeks share.
        if (requiredGreeks.equals(Set.of(GreekMap.Greek.VEGA))) {
            greekMapBuilder.add(GreekMap.Greek.VEGA, bsVega(isCall, S, K, T, r, v, q));
            return greekMapBuilder.build();
        }

        // Price and delta are computed once and passed to gamma, theta and rho so they reuse them
        // instead of repricing. Delta is computed even when it is not requested.
        double price = bsPrice(isCall, S, K, T, r, v, q);
        double delta = bsDelta(isCall, S, K, T, r, v, q, price);

        for (GreekMap.Greek gk : requiredGreeks) {
            double val;
            switch (gk) {
                case DELTA:
                    val = delta;
                    break;
                case VEGA:
                    val = bsVega(isCall, S, K, T, r, v, q);
                    break;
                case GAMMA:
                    val = bsGamma(isCall, S, K, T, r, v, q, price, delta);
                    break;
                case THETA:
                    val = bsTheta(isCall, S, K, T, r, v, q, price);
                    break;
                case RHO:
                    val = bsRho(isCall, S, K, T, r, v, q, price);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled greek type");
            }
            greekMapBuilder.add(gk, val);
        }
        return greekMapBuilder.build();
    }


    /**
     * Closed-form price with continuous dividend yield q. T must be positive and v nonzero,
     * otherwise d1 is not finite. Example: S = K, r = q = 0, T = 1, v = 0.2 gives d1 = 0.1 and d2
     * = -0.1, so the call is S*(0.5398 - 0.4602), about 0.0797*S.
     */
    static double bsPrice(boolean isCall, double S, double K, double T, double r, double v, double q) {
        double d1 = (Math.log(S/K) + (r-q+(v*v)/2)*T) / (v*Math.sqrt(T));
        double d2 = d1 - v*Math.sqrt(T);
        double price;
        if (isCall) {
            price = (S*Math.exp(-q*T)*N.cumulativeProbability(d1)) - (K*Math.exp(-r*T)*N.cumulativeProbability(d2));
        } else {
            price = (K*Math.exp(-r*T)*N.cumulativeProbability(-d2)) - (S*Math.exp(-q*T)*N.cumulativeProbability(-d1));
        }
        return price;
    }

    /**
     * The formula is the same for calls and puts, so isCall does not change the result.
     */
    static double bsVega(boolean isCall, double S, double K, double T, double r, double v, double q) {
        double d1 = (Math.log(S/K) + (r-q+(v*v)/2)*T) / (v*Math.sqrt(T));
        return S * Math.exp(-q*T) * Math.sqrt(T) * N.density(d1);
    }

    static double bsDelta(boolean isCall, double S, double K, double T, double r, double v, double q, double mod_price) {
        // Zero means "not supplied" and triggers a reprice; a true zero price is recomputed the
        // same way. The bumped price uses the same q as the base price.
        if (mod_price == 0) {
            mod_price = bsPrice(isCall, S, K, T, r, v, q);
        }
        return (bsPrice(isCall, S+EPSILON, K, T, r, v, q)-mod_price)/EPSILON;
    }

    /**
     * Difference of deltas: delta at S + EPSILON minus the base delta, over EPSILON. As in
     * bsDelta, zero for mod_delta or mod_price means not supplied.
     */
    static double bsGamma(boolean isCall, double S, double K, double T, double r, double v, double q, double mod_price, double mod_delta) {
        if (mod_delta == 0) {
            if (mod_price == 0) {
                mod_price = bsPrice(isCall, S, K, T, r, v, q);
            }
            mod_delta = bsDelta(isCall, S, K, T, r, v, q, mod_price);
        }
        // Passing 0 makes bsDelta reprice at the bumped spot rather than reuse the base price.
        return (bsDelta(isCall, S+EPSILON, K, T, r, v, q, 0)-mod_delta)/EPSILON;
    }

    /**
     * Price change for a 0.0001 rise in r, divided by that step to give a per-unit-rate
     * sensitivity.
     */
    static double bsRho(boolean isCall, double S, double K, double T, double r, double v, double q, double mod_price) {
        if (mod_price == 0 ) {
            mod_price = bsPrice(isCall, S, K, T, r, v, q);
        }
        return (bsPrice(isCall, S, K, T, r+EPSILON, v, q)-mod_price)/EPSILON;
    }

    static double bsTheta(boolean isCall, double S, double K, double T, double r, double v, double q, double mod_price) {
        if (mod_price == 0 ) {
            mod_price = bsPrice(isCall, S, K, T, r, v, q);
        }
        // Theta is the change as time to expiry shrinks, so the T-bumped difference is negated,
        // then divided by 252.
        return -((bsPrice(isCall, S, K, T+EPSILON, r, v, q)-mod_price)/EPSILON)/252;
    }


    /**
     * Newton–Raphson on sigma from 0.30, always with q = 0. It returns null if sigma leaves (0, 5)
     * or turns NaN, if vega is zero, or after 200 steps without the price coming within 0.001 of
     * target_value. Callers skip the option on null.
     */
    static Double findVol(double target_value, boolean isCall, double S, double K, double T, double r) {
        final int MAX_ITERATIONS = 200;
        final double PRECISION = 0.001;

        double sigma = 0.30;

        for (int i = 0; i < MAX_ITERATIONS; i++) {
            if (sigma <= 0 || sigma >= 5 || Double.isNaN(sigma)) { return null; }
            double price = bsPrice(isCall, S, K, T, r, sigma, 0);
            double vega = bsVega(isCall, S, K, T, r, sigma, 0);
            if (vega == 0) {
                return null;
            }
            double diff = target_value - price;  // our root
            if (Math.abs(diff) < PRECISION) {
                return sigma;
            }
            // Example step: a model price 0.05 below target with vega 25 raises sigma by 0.002.
            sigma = sigma + diff / vega;  // f(x) / f'(x)
        }
        // value wasn't found, return a failure code (can't rely on NaN)
        return null;
    }

    /**
     * Stores OLS coefficients in beta with targets vol - strike², so predict_vol must run after
     * it. vol_levels and strikes must have the same length and match by index.
     */
    private void find_vol_curve(double[] vol_levels, double[] strikes) {
        double[] y = new double[vol_levels.length];
        double[][] x = new double[2][vol_levels.length];
        for (int i = 0 ; i < vol_levels.length; i++) {
            y[i] = vol_levels[i] - strikes[i]*strikes[i];
            x[0][i] = 1;
            x[1][i] = strikes[i];
        }
        OLSMultipleLinearRegression LR = new OLSMultipleLinearRegression();
        LR.newSampleData(y, x);
        beta = LR.estimateRegressionParameters();
    }

    private double predict_vol(double strike) {
        if (beta == null) {
            throw new IllegalStateException("Must estimate volatility curve first via find_vol_curve");
        }
        // Adds strike² back onto the fitted linear part, mirroring the subtraction in
        // find_vol_curve.
        return  beta[0] + beta[1] * strike + strike*strike;
    }
}
