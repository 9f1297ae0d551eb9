/*
 * The two penalty kinds: AUTOLIQ and FREEZE.
 */
package edu.norvafen.midwesttrading.xchange.models;

public enum PenaltyType {
  AUTOLIQ, FREEZE;
}
