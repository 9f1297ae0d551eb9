/*
 * Message-only base class that the asset, greek and net-position limit exceptions extend.
 */
package edu.norvafen.midwesttrading.xchange.exceptions;

public class RiskLimitExceededException extends Exception{
    public RiskLimitExceededException(String message) {
        super(message);
    }
}
