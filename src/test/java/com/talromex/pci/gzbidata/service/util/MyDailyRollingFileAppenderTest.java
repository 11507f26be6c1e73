/*
 * Checks that MyDailyRollingFileAppender, once activated on logs/gzbigdata-test.log, keeps the
 * same file name when the four-argument setFile runs again.
 */
package com.talromex.pci.gzbidata.service.util;

import static org.junit.Assert.assertEquals;

import org.apache.log4j.SimpleLayout;
import org.junit.Test;

public class MyDailyRollingFileAppenderTest {

	@Test
	public void rolloverReopensTheSameFile() throws Exception {
		MyDailyRollingFileAppender appender = new MyDailyRollingFileAppender();
		appender.setFile("logs/gzbigdata-test.log");
		appender.setLayout(new SimpleLayout());
		appender.activateOptions();
		String file = appender.getFile();
		// a daily rollover reopens the stored file name
		appender.setFile(file, true, false, 8192);
		assertEquals(file, appender.getFile());
		appender.close();
	}
}
