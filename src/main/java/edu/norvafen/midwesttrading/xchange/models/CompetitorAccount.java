package edu.norvafen.midwesttrading.xchange.models;

import edu.norvafen.midwesttrading.xchange.accounting.RiskLimit;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Realized P&L and positions of one competitor, and when each risk limit it breaks was first seen
 * broken (epoch ms).
 */
@Data
@Accessors(chain = true)
public class CompetitorAccount {
  private String username;
  private BigDecimal pnl;
  private Map<String, Integer> positions;
  private Map<RiskLimit, Long> riskViolations;
}
