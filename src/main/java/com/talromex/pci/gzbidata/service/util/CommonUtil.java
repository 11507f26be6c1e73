/*
 * Bridges an XML service configuration and a remote data service. parseServiceInfo turns the
 * config file into a ServiceInfo, checkServiceInfo compares its configured columns against
 * metadata fetched through ResourceQuery, and init runs these two in that order, returning null on
 * any failure. getDataXml builds a request XML, drawing every field through getValueDefault, and
 * parseRecords turns a JSON response into one map per record, keyed by column name. main ties
 * these together into a command-line query through DataQuery. No state is shared; every method is
 * static.
 */
package com.talromex.pci.gzbidata.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talromex.pci.gzbidata.service.bean.InterfaceInfo;
import com.talromex.pci.gzbidata.service.bean.ServiceInfo;
import com.talromex.pci.gzbidata.service.log.LogFactory;
import com.talromex.pci.gzbidata.service.service.DataQuery;
import com.talromex.pci.gzbidata.service.service.ResourceQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.xml.XMLSerializer;

import org.w3c.dom.Document;

public class CommonUtil {

	/**
	 * 功能描述：将返回的json解析成 List<Map<String,Object>> records.
	 * 
	 * @param responseJson
	 *            返回的json
	 * 
	 * @return List<Map<String, Object>>
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> parseRecords(String responseJson) {
		// Expects the shape {"Method":{"Items":[...]}}. If Method or Items is missing, a
		// NullPointerException is thrown here or at the loop.
		JSONObject jsonObject = JSONObject.parseObject(responseJson);
		JSONObject subJson = (JSONObject) jsonObject.get("Method");
		JSONArray subJsonArray = (JSONArray) subJson.get("Items");

		// Filled from the ResultInfo item and then read by position, so ResultInfo must come
		// before Result in Items. The k-th value of a row is stored under the k-th column name.
		List<String> colNames = new ArrayList<String>();

		List<Map<String, Object>> recordsList = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < subJsonArray.size(); i++) {
			Map map = JSON.parseObject(String.valueOf(subJsonArray.get(i)), Map.class);

			// Items with any other Name are ignored. Example: Data ["A","B"] followed by Records
			// [["1","2"],["3","4"]] yields {A=1,B=2} and {A=3,B=4}.
			if (map.get("Name").toString().equals("ResultInfo")) {
				Map colMap = (Map) map.get("Value");

				JSONArray colStrs = (JSONArray) colMap.get("Data");
				for (int j = 0; j < colStrs.size(); j++) {
					colNames.add(String.valueOf(colStrs.get(j)));
				}

			}
			if (map.get("Name").toString().equals("Result")) {
				Map colMap = (Map) map.get("Value");

				// Records is either an object holding one Record array, giving a single row, or an
				// array of value arrays, giving one row each. Both branches add one map per row to
				// recordsList.
				if (colMap.get("Records") instanceof JSONObject) {
					JSONObject recordJson = (JSONObject) colMap.get("Records");
					Map<String, Object> record = new HashMap<String, Object>();

					JSONArray values = (JSONArray) recordJson.get("Record");
					for (int k = 0; k < values.size(); k++) {
						record.put(colNames.get(k), values.get(k));
						LogFactory.getLog().info("keyvalue::" + colNames.get(k) + "  " + values.get(k) + "");
					}
					recordsList.add(record);

				} else if (colMap.get("Records") instanceof JSONArray) {
					JSONArray records = (JSONArray) colMap.get("Records");

					for (int j = 0; j < records.size(); j++) {
						Map<String, Object> record = new HashMap<String, Object>();
						JSONArray values = (JSONArray) records.get(j);
						for (int k = 0; k < values.size(); k++) {
							record.put(colNames.get(k), values.get(k));
						}
						LogFactory.getLog().info("record::" + JSONObject.toJSONString(map));

						recordsList.add(record);
					}
				}
			}

		}
		return recordsList;

	}

	/**
	 * Builds the request XML; every value comes through getValueDefault, so the documented
	 * defaults apply, and the text values are escaped.
	 */
	public static String getDataXml(Map<String, Object> param) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<Request> \n");
		sb.append("<SenderID>" + DomUtils.escape(getValueDefault(param, "SenderID")) + "</SenderID> \n");
		sb.append("<SFZH>" + DomUtils.escape(getValueDefault(param, "SFZH")) + "</SFZH> \n");
		sb.append("<NAME>" + DomUtils.escape(getValueDefault(param, "NAME")) + "</NAME> \n");

		sb.append("<ORGCODE>" + DomUtils.escape(getValueDefault(param, "ORGCODE")) + "</ORGCODE> \n");
		sb.append("<Method> \n");

		sb.append("<Name>" + DomUtils.escape(getValueDefault(param, "REQUESTNAME")) + "</Name> \n");
		sb.append("<Security Algorithm=\"" + DomUtils.escape(getValueDefault(param, "Algorithm")) + "\" /> \n");
		sb.append("</Method> \n");
		sb.append("<Items> \n");
		sb.append("<Item> \n");
		sb.append("<Name>RequiredItems</Name> \n");
		sb.append("<Value Type=\"arrayof_string\"> \n");
		@SuppressWarnings("unchecked")
		ArrayList<String> fields = (ArrayList<String>) getValueDefault(param, "RequiredItems");
		for (String field : fields) {
			sb.append("<Data>" + DomUtils.escape(field) + "</Data>\n");
		}
		sb.append("</Value> \n");
		sb.append("</Item>\n");
		
		sb.append(" <Item> \n");
		sb.append("<Name>Condition</Name> \n");
		sb.append("<Value Type=\"string\"> \n");
		sb.append("<Data>" + DomUtils.escape(getValueDefault(param, "Condition")) + "</Data> \n");
		sb.append("</Value> \n");
		sb.append("</Item> \n");
		
		sb.append("<Item> \n");
		sb.append("<Name>StartPosition</Name> \n");
		sb.append("<Value Type=\"long\"> \n");
		// Numeric and boolean values are written unescaped. When they are absent or "", they fall
		// back to 0, 50, false and 3000 from getValueDefault.
		sb.append("<Data>" + getValueDefault(param, "StartPosition") + "</Data> \n");
		sb.append("</Value> \n");
		sb.append("</Item>\n");
		
		sb.append("<Item> \n");
		sb.append("<Name>MaxResultCount</Name> \n");
		sb.append("<Value Type=\"long\"> \n");
		sb.append("<Data>" + getValueDefault(param, "MaxResultCount") + "</Data> \n");
		sb.append("</Value> \n");
		sb.append("</Item> \n");
		
		sb.append("<Item>\n");
		sb.append("<Name>RequestResultCount</Name> \n");
		sb.append("<Value Type=\"boolean\"> \n");
		sb.append("<Data>" + getValueDefault(param, "RequestResultCount") + "</Data> \n");
		sb.append("</Value> \n");
		sb.append("</Item> \n");
		
		sb.append("<Item> \n");
		sb.append("<Name>TimeOut</Name> \n");
		sb.append("<Value Type=\"long\"> \n");
		sb.append("<Data>" + getValueDefault(param, "TimeOut") + "</Data> \n");
		sb.append("</Value> \n");
		sb.append("</Item> \n");

		// getValueDefault maps a missing Order to "", so the Order item is emitted only when a
		// non-empty order was given.
		if (!getValueDefault(param, "Order").equals("")) {
			sb.append("<Item> \n");
			sb.append("<Name>Order</Name>\n");
			sb.append("<Value Type=\"string\"> \n");
			sb.append("<Data>" + DomUtils.escape(getValueDefault(param, "Order")) + "</Data> \n");
			sb.append("</Value> \n");
			sb.append("</Item> \n");
		}

		sb.append("</Items> \n");
		sb.append("</Request> \n");
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static Object getValueDefault(Map<String, Object> param, String itemName) {
		Object result = null;

		switch (itemName) {
		case "SenderID":
			result = param.get("SenderID") == null ? "" : param.get("SenderID");
			if (result.equals("")) {
				LogFactory.getLog().error("SenderID为空，SenderID值必须要填！！" + result);
			}
			break;
		case "SFZH":
			result = param.get("SFZH") == null ? "" : param.get("SFZH");
			if (result.equals("")) {
				LogFactory.getLog().error("SFZH为空，SFZH值必须要填，必须是正确身份证！！" + result);
			}
			break;

		case "NAME":
			result = param.get("NAME") == null ? "" : param.get("NAME");
			break;

		case "ORGCODE":
			result = param.get("ORGCODE") == null ? "" : param.get("ORGCODE");
			break;
		case "REQUESTNAME":
			result = param.get("REQUESTNAME") == null ? "" : param.get("REQUESTNAME");
			if (result.equals("")) {
				LogFactory.getLog().error("REQUESTNAME为空，REQUESTNAME值必须要填！！" + result);
			}
			break;
		case "Algorithm":
			result = param.get("Algorithm") == null ? "" : param.get("Algorithm");
			break;

		case "RequiredItems":
			// Unlike the other items, RequiredItems has no default and stays null when absent.
			result = param.get("RequiredItems") == null ? null : param.get("RequiredItems");
			if (result == null || result.equals("")) {
				LogFactory.getLog().error("RequiredItems为空，RequiredItems值必须要填！！" + result);
			}

			break;
		case "Condition":
			// A null or empty condition becomes the always-true condition 1=1.
			result = (param.get("Condition") == null || param.get("Condition").equals("")) ? "1=1"
					: param.get("Condition");
			break;
		case "StartPosition":
			result = (param.get("StartPosition") == null || param.get("StartPosition").equals("")) ? 0L
					: param.get("StartPosition");
			break;
		case "MaxResultCount":
			result = (param.get("MaxResultCount") == null || param.get("MaxResultCount").equals("")) ? 50L
					: param.get("MaxResultCount");
			break;
		case "RequestResultCount":
			result = (param.get("RequestResultCount") == null || param.get("RequestResultCount").equals(""))
					? false : param.get("RequestResultCount");
			break;
		case "TimeOut":
			result = (param.get("TimeOut") == null || param.get("TimeOut").equals("")) ? 3000L
					: param.get("TimeOut");
			break;
		case "Order":
			result = param.get("Order") == null ? "" : param.get("Order");
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 功能描述：将服务配置文件解析成ServiceInfo对象.
	 * 
	 * @return ServiceInfo
	 */

	@SuppressWarnings("unchecked")
	public static ServiceInfo parseServiceInfo(String serviceConfPath) {
		ServiceInfo serviceInfo = null;

		try {
			// The file is parsed into a DOM and serialized back to text. json-lib's XMLSerializer
			// then converts it to JSON for fastjson to read, and element text is read below from
			// the "#text" key.
			Document dom = DomUtils.loadXMLDocumentFromFile(serviceConfPath);
			String serviceConf = DomUtils.toStringFromDoc(dom);
			// Created only after the file has loaded. A load failure therefore returns null, while
			// a later parsing failure is caught below and returns this object partly filled.
			serviceInfo = new ServiceInfo();

			XMLSerializer xmlSerializer = new XMLSerializer();

			Object object = xmlSerializer.read(serviceConf);
			String result = object.toString();
			JSONObject jsonObject = JSONObject.parseObject(result);

			serviceInfo.setSenderId(jsonObject.get("SenderID").toString());
			serviceInfo.setDatasourceUrl(jsonObject.get("datasource_url").toString());
			serviceInfo.setSfzh(jsonObject.get("sfzh").toString());

			Map<Integer, InterfaceInfo> servicesMap = new HashMap<Integer, InterfaceInfo>();
			Map<Integer, String> idNameMap = new HashMap<Integer, String>();
			JSONArray services = (JSONArray) jsonObject.get("Services");
			for (int i = 0; i < services.size(); i++) {

				InterfaceInfo interInfo = new InterfaceInfo();
				Map map = JSON.parseObject(String.valueOf(services.get(i)), Map.class);

				// Services are keyed by the integer id, so a duplicate id replaces the earlier
				// service in both maps.
				int id = Integer.parseInt(map.get("id").toString());
				String interfaceName = map.get("name").toString();

				LogFactory.getLog().info("解析" + interfaceName);

				interInfo.setDataSourceId(map.get("datasourceId").toString());
				interInfo.setName(interfaceName);
				interInfo.setDataRequestUrl(map.get("data_url").toString());

				// query_type defaults to "term". checkServiceInfo skips the condition check for
				// "like".
				String queryType = map.get("query_type") == null ? "term" : map.get("query_type").toString();

				interInfo.setQueryType(queryType);
				
				// Both rely_service and rely_col must be present; otherwise neither is set.
				if (map.get("rely_service") != null && map.get("rely_col") != null) {
					interInfo.setRelyService(map.get("rely_service").toString());
					interInfo.setRely_col(map.get("rely_col").toString());
				}

				// condition_col is required and only its first element is used. order_col is
				// optional, and query_col keeps every element in order.
				JSONArray condition = (JSONArray) map.get("condition_col");
				Map conCol = JSON.parseObject(String.valueOf(condition.get(0)), Map.class);
				interInfo.setConditionCol(conCol.get("#text").toString());

				JSONArray order = (JSONArray) map.get("order_col");
				if (order != null) {
					Map orderCol = JSON.parseObject(String.valueOf(order.get(0)), Map.class);
					interInfo.setOrderCol(orderCol.get("#text").toString());
				}

				List<String> queryColList = new ArrayList<String>();
				JSONArray queryCol = (JSONArray) map.get("query_col");

				for (int j = 0; j < queryCol.size(); j++) {
					Map col = JSON.parseObject(String.valueOf(queryCol.get(j)), Map.class);
					queryColList.add(col.get("#text").toString());

				}

				interInfo.setQueryCol(queryColList);

				servicesMap.put(id, interInfo);
				idNameMap.put(id, interfaceName);

			}
			serviceInfo.setServices(servicesMap);
			serviceInfo.setIdNameMapping(idNameMap);

		} catch (Exception e) {

			LogFactory.getLog().error("解析服务配置错误！！配置有误！！" + "\n" + e.getMessage());

		}
		return serviceInfo;

	}

	/**
	 * 
	 * 功能描述：检查serviceInfo是否配置正确，如果有错，打印出错误信息.
	 * 
	 * @return boolean
	 */

	public static boolean checkServiceInfo(ServiceInfo serviceInfo) {
		// Each service's metadata is fetched separately, and getFields maps each column name to
		// its type.
		ResourceQuery drq = new ResourceQuery();
		boolean result = true;

		for (Map.Entry<Integer, InterfaceInfo> kv : serviceInfo.getServices().entrySet()) {
			boolean flag = false;
			LogFactory.getLog().info("检查interfaceName::" + kv.getKey());
			System.out.println("检查interfaceName::" + kv.getKey());
			Document doc = drq.request(serviceInfo.getDatasourceUrl(), serviceInfo.getSenderId(),
					kv.getValue().getDataSourceId(), "");

			// A failed metadata request ends the whole check with false at once, so the remaining
			// services are not checked.
			if (doc == null) {
				result = false;
				return result;
			}

			Map<String, String> colType = drq.getFields(doc);
			InterfaceInfo interInfo = kv.getValue();
			// Services with query type "like" skip the condition column check.
			if (!interInfo.getQueryType().equals("like")) {
				flag = colType.containsKey(interInfo.getConditionCol());
				if (!flag) {
					result = false;

					LogFactory.getLog().info(
							"配置有误！！" + kv.getKey() + "  condition_col::" + interInfo.getConditionCol() + "在元数据中不存在！！");

				}
			}

			if (interInfo.getOrderCol() != null) {
				// The configured order column loses its last character before the lookup, so
				// "ABCDE" is checked as "ABCD".
				flag = colType.containsKey(interInfo.getOrderCol().substring(0, interInfo.getOrderCol().length() - 1));

				if (!flag) {
					result = false;

					LogFactory.getLog().info("配置有误！！" + kv.getKey() + "  order_col::"
							+ interInfo.getOrderCol().substring(0, interInfo.getOrderCol().length() - 1) + "在元数据中不存在！！");
					System.out.println("配置有误！！" + kv.getKey() + "  order_col::"
							+ interInfo.getOrderCol().substring(0, interInfo.getOrderCol().length() - 1) + "在元数据中不存在！！");

				}
			}
			for (String s : interInfo.getQueryCol()) {
				flag = colType.containsKey(s);
				if (!flag) {
					result = false;
					System.out.println("配置有误！！" + kv.getKey() + "  query_col::" + s + "在元数据中不存在！！");
					LogFactory.getLog().info("配置有误！！" + kv.getKey() + "  query_col::" + s + "在元数据中不存在！！");
				}
			}

			// Lists the available columns to help correct the config. Because result is never
			// reset per service, this also runs for every service checked after the first failure.
			if (!result) {
				LogFactory.getLog().info("\n\ninterfaceName::" + kv.getKey());
				for (Map.Entry<String, String> colKv : colType.entrySet()) {
					LogFactory.getLog().info("colName:" + colKv.getKey() + "  type::" + colKv.getValue());
					System.out.println("colName:" + colKv.getKey() + "  type::" + colKv.getValue());
				}
			}

		}
		return result;
	}

	/**
	 * Returns a ServiceInfo only when it both parsed and passed every column check; otherwise
	 * returns null.
	 */
	public static ServiceInfo init(String fileName) {
		ServiceInfo serviceInfo = parseServiceInfo(fileName);
		boolean result = false;
		if (serviceInfo == null) {
			LogFactory.getLog().error(fileName + "配置异常！");
			System.out.println(fileName + "配置异常！");
			return serviceInfo;

		}
		result = checkServiceInfo(serviceInfo);

		if (!result) {
			LogFactory.getLog().error("配置异常！");
			System.out.println("配置异常");
			return null;
		}

		return serviceInfo;
	}

	public static void main(String args[]) {
		LogFactory.getLog().info("开始！！");

		// args[0] is the config path, args[1] the service id to query, and args[3] an integer
		// passed to requestData.
		String fileName = args[0];

		ServiceInfo serviceInfo = init(fileName);

		if (serviceInfo != null) {
			System.out.println(serviceInfo.getDatasourceUrl());
			System.out.println(serviceInfo.getSenderId());
			System.out.println(serviceInfo.getServices());

			DataQuery dq = new DataQuery(serviceInfo);

			// args[1] must be an id present in the config. Otherwise the known ids are logged and
			// nothing is queried.
			if (!serviceInfo.getIdNameMapping().containsKey(Integer.parseInt(args[1]))) {
				String ids = "";
				for (int id : serviceInfo.getIdNameMapping().keySet()) {
					// Each id is prepended, so ids visited as 1 then 2 give "2,1,".
					ids = id + "," + ids;

				}
				LogFactory.getLog().info("输入查询ID有误，配置文件中不包括 id::" + args[1] + "！！目前包括ID有：：" + ids);
			} else {
				// The query uses a single fixed condition value.
				ArrayList<String> colValues = new ArrayList<String>();
				colValues.add("霸王集团");
				List<Map<String, Object>> records = dq.requestData(Integer.parseInt(args[1]), colValues, Integer.parseInt(args[3]), 50000L);

				for (Map<String, Object> record : records) {
					for (Map.Entry<String, Object> kv : record.entrySet()) {
						System.out.println(kv.getKey() + "  " + kv.getValue());
						LogFactory.getLog().info(kv.getKey() + "  " + kv.getValue());
					}
				}
			}

		}

	}
}
