package edu.norvafen.midwesttrading.xchange;

import edu.norvafen.midwesttrading.xchange.config.ExchangeConfig;
import edu.norvafen.midwesttrading.xchange.exceptions.InvalidInputException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the exchange: {@code java -jar <jar> --config=<yaml>}.
 */
@SpringBootApplication
@EnableScheduling
public class ExchangeApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExchangeApplication.class, args);
  }

  /**
   * The configuration every service takes; one that fails validation stops the start.
   */
  @Bean
  public ExchangeConfig exchangeConfig(@Value("${config:config.yaml}") String fileName)
      throws IOException, InvalidInputException {
    return ExchangeConfig.fromFile(fileName);
  }
}
