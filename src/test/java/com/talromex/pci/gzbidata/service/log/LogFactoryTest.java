/*
 * Checks that LogFactory writes under the folder in the EAP_HOME system property: it points
 * EAP_HOME at a fresh temporary folder, logs one line, restores the property and reads
 * logs/gzbigdata-service.log there.
 */
package com.talromex.pci.gzbidata.service.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class LogFactoryTest
{

    @Test
    public void logGoesToTheFileUnderEapHome() throws Exception
    {
        final Path home = Files.createTempDirectory("eap");
        final String before = System.getProperty("EAP_HOME");
        System.setProperty("EAP_HOME", home.toString());
        try
        {
            LogFactory.getLog().info("log line");
        }
        finally
        {
            System.setProperty("EAP_HOME", before);
        }
        final String log = new String(Files.readAllBytes(home.resolve("logs" + File.separator + "gzbigdata-service.log")),
                StandardCharsets.UTF_8);
        // matches must cover the whole text, so the file may hold only this one timestamped INFO
        // line.
        assertTrue(log.matches("\\d{4}-\\d\\d-\\d\\d [\\d:,]+ INFO log line\\s*"));
    }
}
