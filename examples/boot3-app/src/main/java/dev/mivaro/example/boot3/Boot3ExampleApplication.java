/*
 * Starts a Spring Boot 3 application, whose component scanning and auto-configuration begin at
 * this package.
 */
package dev.mivaro.example.boot3;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Boot3ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(Boot3ExampleApplication.class, args);
  }
}
