/*
 * Holds thread-pool sizes for the exchange's services and the Python command, and checks them.
 * validate runs each nested config's range check in turn. It then runs the Python command with
 * --version and requires exit code 0 and a reported version beginning "Python 3". Each nested
 * class owns one thread count with a default and inclusive bounds, and the first failing check
 * throws InvalidInputException and skips the rest. Because of the process launch, validation
 * depends on the host environment and is not just a check of the loaded values.
 */
package edu.norvafen.midwesttrading.xchange.config;

import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;
import edu.norvafen.midwesttrading.xchange.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource configuration, for setting thread pools or other configurable
 * resources used throughout the exchange
 *
 */
@Data
@Accessors(chain=true)
public class ResourceConfig {

    private static final Logger log = LoggerFactory.getLogger(ResourceConfig.class);

    // ================================================================
    // Resources
    // ================================================================

    private CompetitorRegistryConfig competitorRegistry = new CompetitorRegistryConfig();
    private OrderManagerConfig orderManager             = new OrderManagerConfig();
    private DataFeedConfig dataFeed                     = new DataFeedConfig();
    private AccountingServiceConfig accountingService   = new AccountingServiceConfig();
    private GreekServiceConfig greekService             = new GreekServiceConfig();
    /**
     * Command name or path for the interpreter; a bare name such as the default is resolved by the
     * operating system when the process starts.
     */
    private String python                               = "python";

    // ================================================================
    // Validation for all resources
    // ================================================================

    public void validate() throws InvalidInputException {
        // Thread counts are checked before any process is started, so a bad count fails without
        // launching Python.
        competitorRegistry.validate();
        orderManager.validate();
        dataFeed.validate();
        accountingService.validate();
        greekService.validate();

        // Validate Python executable actually runs
        ProcessBuilder pb = new ProcessBuilder(python, "--version");
        try {
            // start throws IOException when the command cannot be run, and the catch below turns
            // it into an InvalidInputException that names the command.
            Process p = pb.start();
            // waitFor blocks until the process exits, and the exit code is checked before any
            // output is read.
            Util.throwIf(p.waitFor() != 0, new InvalidInputException("python --version did not terminate with 0 exit code"));
            BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first line is read, decoded with the platform default charset.
            String result = b.readLine();
            if (result == null) {
                // Standard error is read only when standard output produced no line, so a version
                // printed on either stream is accepted.
                BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                result = stderr.readLine();
            }
            // The match is a plain prefix test: any line beginning "Python 3" passes, while a line
            // beginning "Python 2", or no output on either stream, fails.
            Util.throwIf(result == null || ! result.startsWith("Python 3"), new InvalidInputException(
                    String.format("python runtime '%s' must be v3 or higher, but is not", python)));
        }
        catch (IOException | InterruptedException e) {
            // Start and wait failures are reported with the same exception type as the range
            // checks, carrying the command and the original exception text.
            throw new InvalidInputException(
                    String.format("Unable to start python named '%s' (%s)", python, e.toString()));
        }
    }

    // ================================================================
    // Sub-objects for each resource config
    // ================================================================

    @Data
    @Accessors(chain=true)
    static public class CompetitorRegistryConfig {
        /**
         * Inclusive range 1 to 20 with default 10; for example 0 and 21 are rejected and 20 is
         * accepted.
         */
        int numThreads = 10;
        public void validate() throws InvalidInputException {
            if (numThreads < 1 || numThreads > 20) {
                throw new InvalidInputException("Number of threads for Competitor Registry must be between 1 and 20");
            }
        }
    }

    @Data
    @Accessors(chain=true)
    static public class OrderManagerConfig {
        /**
         * Order manager has the widest range, 1 to 30 inclusive, with default 20.
         */
        int numThreads = 20;
        public void validate() throws InvalidInputException {
            if (numThreads < 1 || numThreads > 30) {
                throw new InvalidInputException("Number of threads for Order Manager must be between 1 and 30");
            }
        }
    }

    @Data
    @Accessors(chain=true)
    static public class DataFeedConfig {
        /**
         * Same 1 to 20 inclusive bound and default 10 as the competitor registry.
         */
        int numThreads = 10;
        public void validate() throws InvalidInputException {
            if (numThreads < 1 || numThreads > 20) {
                throw new InvalidInputException("Number of threads for Data Feed must be between 1 and 20");
            }
        }
    }

    @Data
    @Accessors(chain=true)
    static public class AccountingServiceConfig {
        /**
         * Inclusive range 1 to 10 with default 5; 11 is rejected.
         */
        int numThreads = 5;
        public void validate() throws InvalidInputException {
            if (numThreads < 1 || numThreads > 10) {
                throw new InvalidInputException("Number of threads for Accounting Service must be between 1 and 10");
            }
        }
    }

    @Data
    @Accessors(chain=true)
    static public class GreekServiceConfig {
        /**
         * Same 1 to 10 inclusive bound and default 5 as the accounting service.
         */
        int numThreads = 5;
        public void validate() throws InvalidInputException {
            if (numThreads < 1 || numThreads > 10) {
                throw new InvalidInputException("Number of threads for Greek Service must be between 1 and 10");
            }
        }
    }

} // end ResourceConfig
