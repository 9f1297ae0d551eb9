/*
 * Checked exception with a message, for actions that are not allowed.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message){
        super(message);
    }
}
