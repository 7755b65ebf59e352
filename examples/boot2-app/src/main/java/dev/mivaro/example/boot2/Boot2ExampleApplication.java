/*
 * Starts a Spring Boot 2 application, whose component scanning and auto-configuration begin at
 * this package.
 */
package dev.mivaro.example.boot2;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Boot2ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(Boot2ExampleApplication.class, args);
  }
}
