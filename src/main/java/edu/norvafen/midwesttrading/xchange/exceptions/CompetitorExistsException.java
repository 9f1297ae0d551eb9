/*
 * Checked exception with a message, for adding a competitor that already exists.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class CompetitorExistsException extends Exception{
    public CompetitorExistsException(String message){
        super(message);
    }
}
