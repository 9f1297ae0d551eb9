package edu.norvafen.midwesttrading.xchange.config;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Logging section of the exchange configuration. It holds no settings yet, so it is always valid.
 */
@Data
@Accessors(chain=true)
public class LoggingConfig {

    public void validate() throws InvalidInputException {
    }

}
