/*
 * Runs the configuration reader and the queries end to end against a local HTTP data service on
 * port 8089, which serves the stubs/data CSV files, using conf/services.xml. Each test builds its
 * own ServiceInfo through CommonUtil.init, so a change such as a redirected URL stays within that
 * test. The expected records come from the sample data rows.
 */
package com.talromex.pci.gzbidata.service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talromex.pci.gzbidata.service.bean.InterfaceInfo;
import com.talromex.pci.gzbidata.service.bean.ServiceInfo;
import com.talromex.pci.gzbidata.service.util.CommonUtil;

import dataservice.DataService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example configuration, queried against the data-service stand-in on the sample data.
 */
public class DataServiceTest
{

    private static final String CONF = "conf/services.xml";

    private static final String INFO_URL = "http://127.0.0.1:8089/EZSPservice/GetDataResourceInfo";

    @BeforeClass
    public static void startDataService() throws Exception
    {
        // main must run only once per JVM, because its in-memory tables and its port would already
        // be taken; @BeforeClass gives that.
        DataService.main(new String[] {"8089", "stubs/data"});
    }

    private static ArrayList<String> company()
    {
        return new ArrayList<String>(Arrays.asList("霸王集团"));
    }

    /**
     * Collects what run prints to System.out as UTF-8 text. The finally block puts the old stream
     * back, so a failing run does not leave later output redirected.
     */
    private static String printed(final Runnable run)
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try
        {
            run.run();
        }
        finally
        {
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void initReadsAndChecksTheConfiguration()
    {
        final ServiceInfo serviceInfo = CommonUtil.init(CONF);
        final InterfaceInfo like = serviceInfo.getServices().get(25);
        assertEquals("DWMC like '%?%'", like.getConditionCol());
        // A trailing - on the order column means descending, which is how the data service reads
        // Order.
        assertEquals("CLRQ-", like.getOrderCol());
        assertEquals(Arrays.asList("ZCH", "DWMC", "FDDBR", "CLRQ"), like.getQueryCol());
        assertEquals("ZCH=QYZCH", like.getRely_col());
        assertEquals("term", serviceInfo.getServices().get(26).getQueryType());
    }

    @Test
    public void initRefusesAQueryColumnMissingFromTheMetadata() throws Exception
    {
        final Path conf = Files.createTempFile("services", ".xml");
        // The configuration is copied with the query column FDDBR renamed to FDDBX, a name the
        // metadata lacks, and init is expected to answer null rather than throw.
        Files.write(conf, new String(Files.readAllBytes(Paths.get(CONF)), StandardCharsets.UTF_8)
                .replace(">FDDBR<", ">FDDBX<").getBytes(StandardCharsets.UTF_8));
        assertNull(CommonUtil.init(conf.toString()));
    }

    @Test
    public void likeServiceReturnsMatchingRecordsInOrderUpToTheLimit()
    {
        // Three records match the company; the limit of 2 keeps the first two in the configured
        // order.
        final List<Map<String, Object>> records = new DataQuery(CommonUtil.init(CONF)).requestData(25, company(), 2);
        assertEquals(2, records.size());
        assertEquals("霸王集团遵义物流有限公司", records.get(0).get("DWMC"));
        assertEquals("霸王集团贵阳分公司", records.get(1).get("DWMC"));
    }

    @Test
    public void termServiceReturnsTheRowsOfTheValue()
    {
        final List<Map<String, Object>> records = new DataQuery(CommonUtil.init(CONF)).requestData(26, "520100000004",
                10, 3000L);
        assertEquals(1, records.size());
        assertEquals("赵强", records.get(0).get("GDMC"));
    }

    @Test
    public void relatedServiceColumnsAreMergedByTheJoinColumn()
    {
        // With a limit of 10 all three records come back. Columns of the related service are
        // merged only into a record whose join value has a matching related row, so the second
        // record has no GDMC key at all.
        final List<Map<String, Object>> records = new DataQuery(CommonUtil.init(CONF)).requestData(25, company(), 10);
        assertEquals(3, records.size());
        assertEquals("赵强", records.get(0).get("GDMC"));
        assertFalse(records.get(1).containsKey("GDMC"));
        assertEquals("霸王投资控股有限公司", records.get(2).get("GDMC"));
        assertEquals("3000", records.get(2).get("CZE"));
    }

    @Test
    public void aFailedRequestGivesNullAndAnErrorRecord()
    {
        final ServiceInfo serviceInfo = CommonUtil.init(CONF);
        // The last path segment names an unknown resource, so the data service answers status 500.
        final String url = "http://127.0.0.1:8089/EZSPservice/NOSUCH";
        serviceInfo.getServices().get(26).setDataRequestUrl(url);
        final DataQuery query = new DataQuery(serviceInfo);
        final Map<String, Object> param = new HashMap<String, Object>();
        param.put("RequiredItems", new ArrayList<String>(Arrays.asList("ZCH")));
        // request gives null on that failure, while requestData turns it into a single record with
        // an error key instead of throwing.
        assertNull(query.request(url, param));
        final List<Map<String, Object>> records = query.requestData(26, "520100000004", 10, 3000L);
        assertEquals(1, records.size());
        assertTrue(records.get(0).containsKey("error"));
    }

    @Test
    public void resourceFieldsComeWithTheirTypes()
    {
        final ResourceQuery query = new ResourceQuery();
        final Map<String, String> fields = query.getFields(query.request(INFO_URL, "GSGD"));
        assertEquals(3, fields.size());
        // The types are H2's INFORMATION_SCHEMA names, so a VARCHAR column reads as CHARACTER
        // VARYING.
        assertEquals("CHARACTER VARYING", fields.get("QYZCH"));
    }

    @Test
    public void commonUtilMainQueriesTheServiceIdGiven()
    {
        // The second argument picks service 26, so its term condition is printed with the company
        // list in its toString form, and the like condition of service 25 must not appear.
        final String out = printed(() -> CommonUtil.main(new String[] {CONF, "26", "-", "5"}));
        assertTrue(out.contains("QYZCH in ('[霸王集团]')"));
        assertFalse(out.contains("DWMC like"));
    }

    @Test
    public void resourceQueryMainPrintsTheColumnsFromTheSetUrl()
    {
        // ResourceQuery.main takes the metadata URL from this system property, which stays set
        // after the test.
        System.setProperty("datasource_url", INFO_URL);
        assertTrue(printed(() -> ResourceQuery.main(new String[] {"-", "GSDJ"})).contains("DWMC   CHARACTER VARYING"));
    }
}
