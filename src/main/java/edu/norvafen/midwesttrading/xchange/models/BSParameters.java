/*
 * Holds T, r and q; Lombok generates accessors, with setters returning this.
 */
package edu.norvafen.midwesttrading.xchange.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BSParameters {
  private double T;
  private double r;
  private double q;
}
