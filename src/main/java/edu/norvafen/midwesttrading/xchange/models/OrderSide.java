/*
 * The two sides an order can take: buying (BID) or selling (ASK).
 */
package edu.norvafen.midwesttrading.xchange.models;

public enum OrderSide {
    BID, ASK;
}
