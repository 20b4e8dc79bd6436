package com.e1c.link.agent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;

public class StartupTriggeringPolicyForLogbackTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ch.qos.logback.classic.Logger start(LoggerContext context, File log) {
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setContext(context);
		appender.setFile(log.getPath());
		FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
		rolling.setContext(context);
		rolling.setParent(appender);
		rolling.setFileNamePattern(log.getPath() + ".%i");
		rolling.start();
		StartupTriggeringPolicyForLogback<ILoggingEvent> triggering = new StartupTriggeringPolicyForLogback<ILoggingEvent>();
		triggering.setContext(context);
		triggering.start();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern("%msg%n");
		encoder.start();
		appender.setEncoder(encoder);
		appender.setRollingPolicy(rolling);
		appender.setTriggeringPolicy(triggering);
		appender.start();
		ch.qos.logback.classic.Logger logger = context.getLogger("test");
		logger.addAppender(appender);
		return logger;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void rollsOverOnceAtStartUp() throws Exception {
		File log = new File(folder.getRoot(), "agent.log");

		LoggerContext first = new LoggerContext();
		ch.qos.logback.classic.Logger logger = start(first, log);
		logger.info("first run");
		logger.info("still first run");
		first.stop();
		assertFalse(new File(log.getPath() + ".1").exists());
		assertEquals("first run\nstill first run\n", read(log));

		LoggerContext second = new LoggerContext();
		logger = start(second, log);
		logger.info("second run");
		logger.info("still second run");
		second.stop();
		assertEquals("first run\nstill first run\n", read(new File(log.getPath() + ".1")));
		assertEquals("second run\nstill second run\n", read(log));
	}
}
