/*
 * Checked exception carrying a message, for rejected or malformed input.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class InvalidInputException extends Exception {
    public InvalidInputException(String message){
        super(message);
    }
}
