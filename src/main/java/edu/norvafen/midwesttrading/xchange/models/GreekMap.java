package edu.norvafen.midwesttrading.xchange.models;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
Class for holding numeric values and performing operations on groups of finance measurements, e.g.:
- delta, gamma, vega, rho, theta of some option or portfolio of options
- delta, vega, gamma of an option contract
*/

public class GreekMap {

  public enum Greek {
    DELTA, VEGA, GAMMA, RHO, THETA;
  }

  // helper to build a map from application-specific info like qty
  public static class Builder{
    /**
     * Greeks that were never added have no key, so get() returns null for them.
     */
    private Map<Greek,Double> greekVals;
    public Builder(){
      greekVals = new HashMap<>();
    }
    /*
    puts greek in map with zero if absent
    then adds val to existing val
    */
    public Builder add(Greek gk, double val){
      // Seeds 0 so the add below always finds a key and sums with the old value.
      greekVals.putIfAbsent(gk, 0.);
      greekVals.computeIfPresent(gk, (k,v) -> v + val);
      return this;
    }

    /**
     * Overwrites any value already built, unlike add, which sums.
     */
    public Builder zero(Set<Greek> emptyGreeks){
      for (Greek g : emptyGreeks)
        greekVals.put(g, 0.);
      return this;
    }

    /*
    scale some map then add the scaled map to the map under construction
    */
    public Builder addScaledMap(GreekMap gm, double scale){
      for (Greek gk : gm.keySet()){
        // For example, a delta of 0.5 scaled by 10 adds 5 to this builder's delta.
        this.add(gk, gm.get(gk)*scale);
      }
      return this;
    }

    public GreekMap build(){
      return new GreekMap(greekVals);
    }
  }

  private final Map<Greek,Double> greekVals;
  /**
   * Copies the map, so later use of the builder does not change a built map.
   */
  private GreekMap(Map<Greek,Double> greeks){
    greekVals = new HashMap<>();
    greekVals.putAll(greeks);
  }

  public Set<Greek> keySet(){
    return greekVals.keySet();
  }

  public Double get (Greek greek){
    return greekVals.get(greek);
  }

  public Map<Greek,Double> getGreekVals(){
    // Gives an unmodifiable copy of the values.
    return ImmutableMap.copyOf(greekVals);
  }

  public static GreekMap constructStockGreekMap(Set<Greek> greeks){
    Builder greekMap = new Builder();
    // A stock has a delta of 1. Only DELTA gets an entry, and any other requested greek is left
    // out.
    if (greeks.contains(Greek.DELTA))
      greekMap.add(Greek.DELTA, 1.);
    return greekMap.build();
  }

  /*
  check to see if any greek is out-of-bounds
  if multiple conditions are met, the greek with the worst offence is returned
  return null otherwise
  */
  public Greek offendingGreek(GreekMap limits){
    // Both maps must hold exactly the same greeks, so every get below finds a value.
    if (!this.greekVals.keySet().equals(limits.keySet()))
      throw new IllegalArgumentException("Cannot compare against greek map with different required greeks");
    Greek offender = null;
    double maxOffense = 0.;
    for (Greek gk : this.greekVals.keySet()){
      // The sign is ignored, so short and long positions are judged the same way.
      double curPos = Math.abs(this.get(gk));
      double maxPos = limits.get(gk);
      // Excess as a fraction of the limit. For example, a position of -12 against a limit of 10
      // gives 0.2.
      double offPct = (curPos - maxPos)/maxPos;
      // The check is strict, so a position at or under its limit never counts. If nothing exceeds
      // a limit, the result is null.
      if (offPct > maxOffense){
        offender = gk;
        maxOffense = offPct;
      }
    }
    return offender;
  }

}
