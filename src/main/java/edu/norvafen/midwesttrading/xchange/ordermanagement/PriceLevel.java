/*
 * Contract for the orders resting at one price: adding, matching an opposite-side aggressor into
 * fills, removing or looking up by id, and the size queries the book reads.
 */
package edu.norvafen.midwesttrading.xchange.ordermanagement;

import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.InternalOrder;
import edu.norvafen.midwesttrading.xchange.models.OrderSide;

import java.util.ArrayList;

public interface PriceLevel {
    void add(InternalOrder o);
    ArrayList<Fill> match(InternalOrder aggOrder);
    InternalOrder remove(String orderId);
    boolean isEmpty();
    int getTotalSize();
    OrderSide getSide();
    int getOrderCount();
    InternalOrder getOrderById(String orderId);
}
