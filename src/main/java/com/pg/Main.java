package com.pg;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the service: the Spring context with its Quartz scheduler, whose threads keep the process running.
 */
public class Main {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
