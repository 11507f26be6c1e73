/*
 * Puts log4j daily-rolling log files under the EAP_HOME directory, or under /tmp/ when that
 * variable is unset.
 */
package com.talromex.pci.gzbidata.service.util;

import java.io.File;

import org.apache.log4j.DailyRollingFileAppender;

public class MyDailyRollingFileAppender extends DailyRollingFileAppender {
	@Override
	public void setFile(String fileName) {
		String path = System.getenv("EAP_HOME") == null ? "/tmp/" : System.getenv("EAP_HOME");
		String filepath = path + File.separator + fileName;
		super.setFile(filepath);
	}

}
