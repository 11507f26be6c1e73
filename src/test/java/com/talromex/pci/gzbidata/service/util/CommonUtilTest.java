/*
 * Checks two CommonUtil helpers without a server: parseRecords turns a JSON reply into one map per
 * row keyed by the ResultInfo column names, and getDataXml builds the request XML with defaults
 * and escaping.
 */
package com.talromex.pci.gzbidata.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class CommonUtilTest {

	/**
	 * This JSON prefix runs up to the Records value and names the columns A and B; each case
	 * appends its rows and the closing brackets.
	 */
	private static final String HEAD = "{\"Method\":{\"Items\":[{\"Name\":\"ResultInfo\",\"Value\":{\"Data\":[\"A\",\"B\"]}},"
			+ "{\"Name\":\"Result\",\"Value\":{\"Records\":";

	@Test
	public void parseRecordsReadsOneRowAndSeveralRows() {
		List<Map<String, Object>> one = CommonUtil.parseRecords(HEAD + "{\"Record\":[\"1\",\"2\"]}}}]}}");
		assertEquals(1, one.size());
		assertEquals("1", one.get(0).get("A"));
		assertEquals("2", one.get(0).get("B"));

		// A single row comes as an object holding one Record array, several rows as an array of
		// arrays, and both must give maps.
		List<Map<String, Object>> several = CommonUtil.parseRecords(HEAD + "[[\"1\",\"2\"],[\"3\",\"4\"]]}}]}}");
		assertEquals(2, several.size());
		assertEquals("4", several.get(1).get("B"));
	}

	@Test
	public void getDataXmlAppliesDefaultsLeavesOutAnEmptyOrderAndEscapesValues() throws Exception {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("RequiredItems", new ArrayList<String>(Arrays.asList("A")));
		String xml = CommonUtil.getDataXml(param);
		// With only RequiredItems given, the condition falls back to 1=1, MaxResultCount to 50 and
		// TimeOut to 3000.
		assertTrue(xml.contains("<Data>1=1</Data>"));
		assertTrue(xml.contains("<Name>MaxResultCount</Name> \n<Value Type=\"long\"> \n<Data>50</Data>"));
		assertTrue(xml.contains("<Name>TimeOut</Name> \n<Value Type=\"long\"> \n<Data>3000</Data>"));
		assertFalse(xml.contains("<Name>Order</Name>"));

		param.put("Order", "A+");
		assertTrue(CommonUtil.getDataXml(param).contains("<Data>A+</Data>"));

		param.put("Condition", "DWMC like '%A&B<C>%'");
		Document doc = DomUtils.parseXMLDocument(CommonUtil.getDataXml(param));
		// Parsing the XML back proves that &, < and > in the condition were escaped; the test
		// expects the condition as the second Data element.
		assertEquals("DWMC like '%A&B<C>%'", doc.getElementsByTagName("Data").item(1).getTextContent());
	}
}
