/*
 * Loads the exchange's YAML configuration into this object and its nested config objects, then
 * checks the whole tree before handing it back. fromFile parses through a shared YAML ObjectMapper
 * and then calls validate. validate checks assets first, then each round against the asset names,
 * then that the timeline names only declared rounds, and finally hands off to the logging and
 * resource sections. Keys missing from the file keep the field defaults, so an absent assets or
 * rounds section leaves an empty map that validate rejects.
 */
package edu.norvafen.midwesttrading.xchange.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for exchange configuration file
 *
 */
@Data
@Accessors(chain=true)
public class ExchangeConfig {

    private static final Logger log = LoggerFactory.getLogger(ExchangeConfig.class);

    /**
     * Mapping of assets to their information
     */
    Map<String,AssetConfig> assets = Map.of();

    /**
     * Mapping of round ID to its configuration, and making references to the asset names
     */
    Map<String,RoundConfig> rounds = Map.of();

    /**
     * Array of rounds, in the order they should be played!
     */
    List<String> timeline = List.of();

    /**
     * Logging configuration
     */
    LoggingConfig logging = new LoggingConfig();

    /**
     * Resource configuration
     */
    ResourceConfig resources = new ResourceConfig();

    // ================================================================
    // Object mechanics: loading, serializing, deserializing, etc.
    // ================================================================

    private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    /**
     * Read from given file
     * @param fileName File to parse YAML from
     * @return ExchangeConfig object
     */
    public static ExchangeConfig fromFile(String fileName) throws IOException, InvalidInputException {
        log.debug("Loading config information from {}...", fileName);
        File dataFile = new File(fileName);
        // A missing path fails early with a plain IOException, before the parser is reached.
        if (! dataFile.exists()) {
            log.error("No such file exists: {}", fileName);
            throw new IOException("Config file specified does not exist");
        }
        try {
            log.debug("-> Loading & validating configuration...");
            // Jackson fills fields by property name, and properties absent from the YAML keep
            // their initializer values; the mapper is static and shared by every load.
            ExchangeConfig config = mapper.readValue(dataFile, ExchangeConfig.class);
            // Validation runs before the object is logged or returned, so a config that fails any
            // check is never handed to the caller.
            config.validate();
            // The dump string is built before log.debug is called, so the reflection walk runs on
            // every load even when debug output is off.
            log.debug("-> Config object: {}", ReflectionToStringBuilder.toString(config, ToStringStyle.MULTI_LINE_STYLE));
            return config;
        }
        catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so this earlier clause
            // rethrows YAML syntax and mapping errors unchanged, with Jackson's location details,
            // instead of letting the next clause wrap them.
            throw e;
        }
        catch (IOException e) {
            // Other I/O failures are wrapped in an exception that adds the file name and keeps the
            // original as its cause.
            throw new IOException(String.format("Unable to read YAML configuration file named '%s'", fileName), e);
        }
    }

    /**
     * Validate the contents of this configuration thoroughly
     */
    public void validate() throws InvalidInputException {

        // Each check builds its exception object, including any String.format message, before
        // Util.throwIf is called, whether or not the condition holds.
        Util.throwIf(
                assets.size() < 1,
                new InvalidInputException("Must be at least one asset specified")
        );
        for (String asset : assets.keySet()) {
            Util.throwIf(
                    asset.isBlank(),
                    new InvalidInputException("Asset name must be at least one character")
            );
            // isBlank runs first so that an empty key gets its own message, because the pattern
            // alone accepts "" (* allows zero characters); for example "GOLD" passes while "Gold"
            // and "GOLD1" fail.
            Util.throwIf(
                    ! asset.matches("^[A-Z]*$"),
                    new InvalidInputException(String.format("Asset name '%s' must consist of only capital letters", asset))
            );
            assets.get(asset).validate();
        }

        Util.throwIf(
                rounds.size() < 1,
                new InvalidInputException("Must be at least one round specified")
        );
        for (String round : rounds.keySet()) {
            Util.throwIf(
                    round.isBlank(),
                    new InvalidInputException("Round name must be at least one character")
            );
            // Round names may contain spaces, so the isBlank check above is what rejects a key
            // such as "   ", which this pattern would accept; "Round 2" passes and "Round-2"
            // fails.
            Util.throwIf(
                    ! round.matches("^[A-Za-z0-9 ]*$"),
                    new InvalidInputException(String.format("Round name '%s' must consist of alphanumeric characters", round))
            );
            // Each round's validate receives the set of asset names, which were all checked in the
            // loop above.
            rounds.get(round).validate(assets.keySet());
        }

        // The timeline may be empty, may repeat a round and need not list every round; only
        // undeclared names fail, e.g. timeline [A, B] with rounds {A} fails on "B".
        for (String roundName : timeline) {
            Util.throwIf(
                    ! rounds.containsKey(roundName),
                    new InvalidInputException(String.format("No such round declared: '%s'", roundName))
            );
        }

        // Logging and resources are validated last; resource validation also launches the
        // configured Python command.
        logging.validate();
        resources.validate();
    }

}
