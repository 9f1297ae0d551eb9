/*
 * Order kinds used in the models, converted from the protobuf order type by makeOrderType.
 */
package edu.norvafen.midwesttrading.xchange.models;

import edu.norvafen.midwesttrading.xchange.OrderBookProtos;

public enum OrderType {
    MARKET, LIMIT, IOC;
    public static OrderType makeOrderType(OrderBookProtos.Order.OrderType o){
        switch (o){
            case LIMIT: return LIMIT;
            case MARKET: return MARKET;
            case IOC: return IOC;
        }
        // Reached only for a protobuf constant that none of the three cases matches.
        throw new IllegalArgumentException("Unhandled order type");
    }
}
