package edu.norvafen.midwesttrading.xchange.ordermanagement;

import edu.norvafen.midwesttrading.xchange.models.Fill;
import edu.norvafen.midwesttrading.xchange.models.InternalOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Price level that fills the top order first, then allocates pro rata, then FIFO for the remainder
 */
public class ProRataPriceLevel extends FifoPriceLevel {

    /**
     * The side stays null until an order is added. totalSize is the sum of resting qty.
     */
    public ProRataPriceLevel() {
        this.side = null;
        this.ordersInPriority = new LinkedList<>();
        this.orderIdToOrder = new HashMap<>();
        this.totalSize = 0;
    }

    @Override
    public ArrayList<Fill> match(InternalOrder order) {
        // An empty level has no side and cannot be matched.
        if (order.getSide() == side || (side == null)) {
            throw new IllegalArgumentException("Matching can only happen between and order and a level with opposite side");
        }

        ArrayList<Fill> prVictimFills = new ArrayList<>();

        ////////////////////////
        // ALLOCATE TOP ORDER //
        String[] ordersInPriorityCopy = ordersInPriority.toArray(new String[ordersInPriority.size()]);
        InternalOrder topOrder = orderIdToOrder.get(ordersInPriority.peek());

        int fillAmount;
        // The top order gets filled first. If it rests 30 and the aggressor brings 50, the top is
        // filled completely and 20 goes to pro rata.
        if (topOrder.getQty() <= order.getQty()) {
            fillAmount = topOrder.getQty();
            // get rid of this order, we've filled it completely
            orderIdToOrder.remove(ordersInPriority.poll());
        }
        else {
            // the top order alone can absorb the whole aggressor qty
            fillAmount = order.getQty();
        }

        totalSize -= fillAmount;
        topOrder.reduceQty(fillAmount);
        order.reduceQty(fillAmount);

        prVictimFills.add(Fill.fromFilledOrder(topOrder, fillAmount));

        ////////////////////////////////
        // ALLOCATE REMAINING ORDERS //
        if (totalSize == 0) {
            side = null;
            return prVictimFills;
        }

        // conservative proportion allocation
        double prProp = Math.min(1, (double) order.getQty() / totalSize);
        for (int i = 0; i < ordersInPriority.size(); i++) {
            InternalOrder nextOrder = orderIdToOrder.get(ordersInPriority.get(i));
            fillAmount = (int) Math.floor(nextOrder.getQty() * prProp);
            // if the floored fillAmount is 0 then don't even consider this order
            if (fillAmount == 0) {
                continue;
            }
            // if we filled the entire order, remove it
            if (nextOrder.getQty() == fillAmount) {
                // After remove(i), stepping i back keeps the loop on the order that shifted into
                // slot i.
                orderIdToOrder.remove(ordersInPriority.remove(i));
                i--;
            }
            else if (nextOrder.getQty() < fillAmount) {
                throw new RuntimeException("there's an error with how you're doing prorata");
            }

            totalSize -= fillAmount;
            nextOrder.reduceQty(fillAmount);
            order.reduceQty(fillAmount); // qty always guaranteed to stay nonneg since fills the most issued in prorata

            prVictimFills.add(Fill.fromFilledOrder(nextOrder, fillAmount));
        }

        ////////////////////////////////
        // ALLOCATE REMAINING FIFOPRO //
        ArrayList<Fill> fifoFills = super.match(order);
        if (fifoFills.size() == 0) {
            return prVictimFills;
        } else if (prVictimFills.size() == 0) {
            return fifoFills;
        }
        else {
            // merge fill arrays
            int fifoCtr = 0;
            int prCtr = 0;
            Fill pf = prVictimFills.get(prCtr);
            Fill ff = fifoFills.get(fifoCtr);
            ArrayList<Fill> victimFills = new ArrayList<>();
            for (String orderId : ordersInPriorityCopy) {
                if (orderId.equals(pf.getOrderId()) && orderId.equals(ff.getOrderId())) {
                    pf.merge(ff);
                    victimFills.add(pf);
                    prCtr++;
                    fifoCtr++;
                }
                else if (orderId.equals(pf.getOrderId())) {
                    victimFills.add(pf);
                    prCtr++;
                }
                else if (orderId.equals(ff.getOrderId())) {
                    victimFills.add(ff);
                    fifoCtr++;
                }
                else {
                    continue;
                }
                // if we've exhausted one of the list of victim fills don't bother continuing: just add remaining items in other list
                if (prCtr == prVictimFills.size()) {
                    victimFills.addAll(fifoFills.subList(fifoCtr, fifoFills.size()));
                    break;
                }
                else if (fifoCtr == fifoFills.size()) {
                    victimFills.addAll(prVictimFills.subList(prCtr, prVictimFills.size()));
                    break;
                }
                pf = prVictimFills.get(prCtr);
                ff = fifoFills.get(fifoCtr);
            }
            return victimFills;
        }
    }
}
