/*
 * Checked exception with no message, for a competitor lookup that fails.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class CompetitorNotFoundException extends Exception{
    public CompetitorNotFoundException(){
        super();
    }
}
