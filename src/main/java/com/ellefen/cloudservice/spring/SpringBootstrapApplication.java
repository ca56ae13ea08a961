package com.ellefen.cloudservice.spring;

import java.util.logging.LogManager;

import org.apache.juli.ClassLoaderLogManager;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Enables auto-configuration and scans this package and its subpackages for components.
 */
@SpringBootApplication
public class SpringBootstrapApplication {

	public static void main(String[] args) {
		// Tomcat's log manager, kept up until the server has stopped (as standalone Tomcat does), so
		// Environment's stop still reaches its log files.
		System.setProperty("java.util.logging.manager", ClassLoaderLogManager.class.getName());
		if (LogManager.getLogManager() instanceof ClassLoaderLogManager manager) {
			manager.setUseShutdownHook(false);
		}
		SpringApplication.run(SpringBootstrapApplication.class, args);
	}
}
