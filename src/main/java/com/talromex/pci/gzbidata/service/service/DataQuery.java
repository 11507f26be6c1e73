/*
 * Sends XML data queries over HTTP POST and turns the XML reply into a list of row maps.
 * requestData looks up an InterfaceInfo by id in the ServiceInfo, builds the parameter map and
 * condition, and calls request. request posts CommonUtil's XML, converts the response to JSON with
 * json-lib and hands it to CommonUtil.parseRecords. When the interface names a related service,
 * releReslut runs a second requestData with the key values of the first rows and merges the
 * matching related rows into them. Failures come back as an extra map with an "error" key rather
 * than as an exception.
 */
package com.talromex.pci.gzbidata.service.service;

import com.talromex.pci.gzbidata.service.bean.InterfaceInfo;
import com.talromex.pci.gzbidata.service.bean.ServiceInfo;
import com.talromex.pci.gzbidata.service.log.LogFactory;
import com.talromex.pci.gzbidata.service.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import net.sf.json.xml.XMLSerializer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class DataQuery
{

    /**
     * One HttpClient per instance, reused across requests, with the 1000 ms connection timeout set
     * in the constructor.
     */
    private HttpClient client = new HttpClient();

    private ServiceInfo serviceInfo;

    public DataQuery(final ServiceInfo serviceInfo)
    {
        this.client.setConnectionTimeout(1000);
        this.serviceInfo = serviceInfo;
    }

    public List<Map<String, Object>> request(final String requestUrl, final Map<String, Object> param)
    {
        // Returns null on a non-200 status or on any exception, and requestData turns that into an
        // error entry; the finally block releases the connection in every path.
        final PostMethod myPost = new PostMethod(requestUrl);
        BufferedInputStream bis = null;
        try
        {
            final String queryXml = CommonUtil.getDataXml(param);
            System.out.println(queryXml);
            LogFactory.getLog().info("queryXml::" + queryXml);
            myPost.setRequestHeader("Content-type", "text/xml");
            myPost.setRequestHeader("charset", "utf-8");
            myPost.setRequestEntity(new StringRequestEntity(queryXml, "text/xml", "utf-8"));
            final int statusCode = this.client.executeMethod(myPost);
            LogFactory.getLog().info("statusCode::" + statusCode);
            if (statusCode == 200)
            {
                bis = new BufferedInputStream(myPost.getResponseBodyAsStream());
                final byte[] bytes = new byte[1024];
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int count = 0;
                // Copies the body in 1024-byte chunks and decodes it as UTF-8 only once, so
                // multi-byte characters are never split at a chunk boundary.
                while ((count = bis.read(bytes)) != -1)
                {
                    bos.write(bytes, 0, count);
                }
                final byte[] strByte = bos.toByteArray();
                final String responseString = new String(strByte, 0, strByte.length, "utf-8");
                LogFactory.getLog().info("result:::" + responseString);
                final XMLSerializer xmlSerializer = new XMLSerializer();
                // The JSON text of the converted XML is what parseRecords receives.
                final String resultJson = xmlSerializer.read(responseString).toString();
                bis.close();
                return CommonUtil.parseRecords(resultJson);
            }
            else
            {
                return null;
            }

        }
        catch (final Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                myPost.releaseConnection();
                if (bis != null)
                {
                    bis.close();
                }
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

    }
    
    /**
     * 查询
     * @param id
     * @param value
     * @param recordNum
     * @param executeSfzh
     * @param executeName
     * @param orgCode
     * @return
     */
    public List<Map<String, Object>> requestData(final int id, final Object value, final long recordNum,
            final String executeSfzh, final String executeName, final String orgCode)
    {
        // Both long overloads share this logic; this one fixes TimeOut at 30000, while the other
        // passes the caller's value.
        final Map<String, Object> param = new HashMap<String, Object>();
        InterfaceInfo interInfo = null;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try
        {
            // The id is the key into the configured services; an id with no entry ends in an
            // exception that the catch turns into an error entry.
            interInfo = serviceInfo.getServices().get(id); 
            param.put("SenderID", serviceInfo.getSenderId());
            param.put("SFZH", executeSfzh);
            param.put("NAME", executeName);
            param.put("ORGCODE", orgCode);
            param.put("REQUESTNAME", interInfo.getName());
            // 查询条件拼接
            String query = interInfo.getConditionCol();
            // For "like", value must be an ArrayList<String>, and each element replaces the next
            // "?" in order. For example, "A = '?' and B = '?'" with ["x","y"] gives "A = 'x' and B
            // = 'y'". quoteReplacement keeps "$" and "\" in values literal, and elements beyond
            // the last "?" leave the query unchanged.
            if (interInfo.getQueryType().equals("like"))
            {
                ArrayList<String> colValues = (ArrayList<String>) value;
                for (String colValue : colValues)
                {
                    query = query.replaceFirst("\\?", Matcher.quoteReplacement(colValue));
                }
            }
            else
            {
                // Any other type appends an IN list: column "ID" with value "a','b" gives "ID in
                // ('a','b')". releReslut builds its value in this shape.
                query += (" in " + "('" + value.toString() + "')");
            }
            param.put("TimeOut", 30000);
            param.put("RequiredItems", interInfo.getQueryCol());
            param.put("MaxResultCount", recordNum);
            param.put("Order", interInfo.getOrderCol());
            param.put("Condition", query);
            LogFactory.getLog().info("查询条件::" + query);
            result = request(interInfo.getDataRequestUrl(), param);
            // The list is reset and an exception thrown, so a null reply goes through the catch
            // and the returned list holds only the error map.
            if (result == null)
            {
                result = new ArrayList<Map<String, Object>>();
                throw new IOException("数据服务请求失败::" + interInfo.getDataRequestUrl());
            }
            // Enrichment runs only when rows came back and a related service is configured; it
            // changes the rows in place.
            if (result.size() > 0 && interInfo.getRelyService() != null)
            {
                LogFactory.getLog().error("关联查询开始！！");
                releReslut(interInfo, result, recordNum);
            }
        }
        catch (final Exception e)
        {
            // If the exception comes after rows were received, for example from releReslut, the
            // error map is appended after those rows. Callers must therefore check the last
            // element for an "error" key.
            final HashMap error = new HashMap();
            error.put("error", "获取参数异常" + e.getMessage());
            result.add(error);
            LogFactory.getLog().error("获取参数异常！！！" + e.getMessage());
        }
        return result;
    }
    //查询 带超时时间
    public List<Map<String, Object>> requestData(final int id, final Object value, final long recordNum,
            final String executeSfzh, final String executeName, final String orgCode,long timeOut)
    {
        final Map<String, Object> param = new HashMap<String, Object>();
        InterfaceInfo interInfo = null;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        try
        {
            interInfo = serviceInfo.getServices().get(id); 
            param.put("SenderID", serviceInfo.getSenderId());
            param.put("SFZH", executeSfzh);
            param.put("NAME", executeName);
            param.put("ORGCODE", orgCode);
            param.put("REQUESTNAME", interInfo.getName());
            // 查询条件拼接
            String query = interInfo.getConditionCol();
            if (interInfo.getQueryType().equals("like"))
            {
                ArrayList<String> colValues = (ArrayList<String>) value;
                for (String colValue : colValues)
                {
                    query = query.replaceFirst("\\?", Matcher.quoteReplacement(colValue));
                }
            }
            else
            {
                query += (" in " + "('" + value.toString() + "')");
            }
            param.put("TimeOut", timeOut);
            param.put("RequiredItems", interInfo.getQueryCol());
            param.put("MaxResultCount", recordNum);
            param.put("Order", interInfo.getOrderCol());
            param.put("Condition", query);
            LogFactory.getLog().info("查询条件::" + query);
            result = request(interInfo.getDataRequestUrl(), param);
            if (result == null)
            {
                result = new ArrayList<Map<String, Object>>();
                throw new IOException("数据服务请求失败::" + interInfo.getDataRequestUrl());
            }
            if (result.size() > 0 && interInfo.getRelyService() != null)
            {
                LogFactory.getLog().error("关联查询开始！！");
                releReslut(interInfo, result, recordNum);
            }
        }
        catch (final Exception e)
        {
            final HashMap error = new HashMap();
            error.put("error", "获取参数异常" + e.getMessage());
            result.add(error);
            LogFactory.getLog().error("获取参数异常！！！" + e.getMessage());
        }
        return result;
    }
    //使用配置中的身份证号查询
    public List<Map<String, Object>> requestData(final int id, final Object value, final long recordNum)
    {
        // Fills the identity fields from ServiceInfo's configured sfzh, with a fixed "jd" for name
        // and org code.
        return requestData(id, value, recordNum, this.serviceInfo.getSfzh(), "jd","jd");
    }
    
    public List<Map<String, Object>> requestData(final int id, final Object value, final long recordNum, long timeOut)
    {
        return requestData(id, value, recordNum, this.serviceInfo.getSfzh(), "jd", "jd", timeOut);  
    }
    
    public void releReslut(final InterfaceInfo interInfo, final List<Map<String, Object>> result,final long recordNum)
    {
        // Splits rely_col into the column read from these rows and the column matched in the
        // related rows.
        String serviceCol = interInfo.getRely_col().split("=")[0];
        String releServiceCol = interInfo.getRely_col().split("=")[1];
        StringBuffer conditionValue = new StringBuffer();
        if(result.size() == 0)
        {
            conditionValue.append(result.get(0).get(serviceCol).toString());
        }
        else
        {
            // Joins the key values into the inner part of a quoted list. Rows a, b, c give
            // "a','b','c", which requestData wraps as "in ('a','b','c')"; a single row a gives
            // "a','a".
            conditionValue.append(result.get(0).get(serviceCol).toString()+"',");
            for(int i=1;i<result.size()-1;i++)
            {
                conditionValue.append("'"+result.get(i).get(serviceCol).toString()+"',");
            }
            conditionValue.append("'"+result.get(result.size()-1).get(serviceCol).toString());
        }
        // Uses the overload with the configured identity. If the related interface has its own
        // related service, this recursion enriches those rows too.
        List<Map<String, Object>> resultRely = this.requestData(Integer.parseInt(interInfo.getRelyService()), conditionValue.toString(), recordNum);
        for (Map<String, Object> relyKv : resultRely)
        {
            Object relyValue = relyKv.get(releServiceCol);
            for(int i=0;i<result.size();i++){
            	// Every main row whose key equals the related key receives all related columns
            	// except the join column. relyValue is read before the removal, so later main rows
            	// still match.
            	if (result.get(i).get(serviceCol).equals(relyValue))
                {
                    relyKv.remove(releServiceCol);
                    result.get(i).putAll(relyKv);
                  }
            }
        }
    }

}
