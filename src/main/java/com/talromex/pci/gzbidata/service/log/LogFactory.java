/*
 * Builds a log4j logger named "gzbigdata-service" that writes to a size-rolling file under
 * EAP_HOME/logs, and hands it out to the service classes through getLog.
 */
package com.talromex.pci.gzbidata.service.log;

import com.talromex.eap.log.ContextFileAppendLayout;
import com.talromex.eap.log.ServiceLog;

import java.io.File;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * 日志工厂
 */
public class LogFactory
{

    /**
     * Declared final and null, so getLog always takes the initLog branch.
     */
    private static final Logger logger = null;

    /**
     * 获取log
     * 
     * @return
     */
    public static Logger getLog()
    {
        if (logger == null)
        {
            // Each call asks for 3 backups of at most 50 MB (1024 * 1024 * 50 bytes) at DEBUG
            // level. log4j returns the same named logger every time, and initLog clears its
            // appenders first so they do not pile up.
            return initLog("gzbigdata-service", 3, 1024 * 1024 * 50L, Level.DEBUG);
        }
        return logger;
    }

    /**
     * 初始化日志工厂
     * 
     * @param logPath
     * @param backup
     * @param maxFileSize
     * @param level
     * @return
     */
    private static Logger initLog(final String logPath, final int backup, final long maxFileSize, final Level level)
    {

        Logger serviceLog = null;
        try
        {
            serviceLog = Logger.getLogger(logPath);
            serviceLog.removeAllAppenders();
            Layout layout = new ContextFileAppendLayout();
            // With EAP_HOME unset, the path is ../logs/gzbigdata-service.log, relative to the
            // working directory.
            final String logFilePath = System.getProperty("EAP_HOME", "..") + File.separator + "logs" + File.separator
                    + logPath + ".log";
            final RollingFileAppender appender = new RollingFileAppender(layout, logFilePath, true);
            appender.setMaxBackupIndex(backup);
            appender.setMaximumFileSize(maxFileSize);
            serviceLog.addAppender(appender);
            serviceLog.setLevel(level);
            // Turning off additivity keeps these messages out of the root logger's appenders.
            serviceLog.setAdditivity(false);
        }
        catch (final Exception e)
        {
            ServiceLog.error("LogFactory.initLog >> 创建日志文件失败 error:" + e.getMessage(), e);
        }
        // Returns null if Logger.getLogger itself threw; otherwise returns the logger as far as it
        // was configured.
        return serviceLog;
    }

}
