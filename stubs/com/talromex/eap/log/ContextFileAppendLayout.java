package com.talromex.eap.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for the maker's logging framework (not served anywhere): lays out one line per event
 * with its time, level and message.
 */
public class ContextFileAppendLayout extends Layout
{

    @Override
    public String format(final LoggingEvent event)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(event.getTimeStamp())) + " "
                + event.getLevel() + " " + event.getRenderedMessage() + LINE_SEP;
    }

    @Override
    public boolean ignoresThrowable()
    {
        return true;
    }

    @Override
    public void activateOptions()
    {
    }
}
