/*
 * Checked exception carrying only a message, defined for case manager failures.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class CaseManagerException extends Exception{
    public CaseManagerException(String message){
        super(message);
    }
}
