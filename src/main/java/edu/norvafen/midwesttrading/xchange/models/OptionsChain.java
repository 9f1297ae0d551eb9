package edu.norvafen.midwesttrading.xchange.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The options traded on one underlying.
 */
@Data
@AllArgsConstructor
public class OptionsChain {
  private List<Option> options;
  private String underlying;
}
