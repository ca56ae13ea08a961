package com.ellefen.cloudservice.spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Enables auto-configuration and scans this package and its subpackages for components.
 */
@SpringBootApplication
public class SpringBootstrapApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpringBootstrapApplication.class, args);
	}
}
