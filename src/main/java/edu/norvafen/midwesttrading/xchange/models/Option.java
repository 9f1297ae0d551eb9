/*
 * One listed option: its asset code, whether call or put, and its strike.
 */
package edu.norvafen.midwesttrading.xchange.models;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Option {
  private String code;
  private Type type;
  private BigDecimal strike;

  public enum Type {
    CALL, PUT
  }
}
