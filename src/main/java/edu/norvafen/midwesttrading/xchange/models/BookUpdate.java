package edu.norvafen.midwesttrading.xchange.models;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Snapshot of one book: bids best first, asks best first, and the mid, which is null unless both
 * sides have orders.
 */
@Data
@Accessors(chain = true)
public class BookUpdate {
  private String asset;
  private List<Level> bids;
  private List<Level> asks;
  private BigDecimal mid;
  private Long timestamp;

  @Data
  @Accessors(chain = true)
  public static class Level {
    private BigDecimal px;
    private Integer qty;
  }
}
