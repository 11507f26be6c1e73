package com.talromex.eap.log;

/**
 * Stand-in for the maker's logging framework (not served anywhere): writes the error and its
 * stack trace to standard error.
 */
public class ServiceLog
{

    public static void error(final String message, final Throwable t)
    {
        System.err.println(message);
        t.printStackTrace();
    }
}
