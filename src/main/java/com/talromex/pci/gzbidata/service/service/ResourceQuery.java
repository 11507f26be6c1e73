/*
 * Asks a data-resource service to describe one data resource, then reads that resource's field
 * names and types. getResourceXml builds the GetDataResourceInfo request body, and request posts
 * it and parses the reply into a DOM Document. getFields maps each Field element's text to its
 * type attribute. main chains these steps for a resource id given on the command line.
 */
package com.talromex.pci.gzbidata.service.service;

import com.talromex.pci.gzbidata.service.log.LogFactory;
import com.talromex.pci.gzbidata.service.util.DomUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ResourceQuery
{

    /**
     * One HttpClient per instance, with a 1000 ms connection timeout set in the constructor.
     */
    private HttpClient client = new HttpClient();

    public ResourceQuery()
    {
        this.client.setConnectionTimeout(1000);
    }

    public String getResourceXml(final String senderId, final String dataResourceId)
    {
        // The two-argument form sends an empty Security Algorithm attribute.
        return getResourceXml(senderId, dataResourceId, "");
    }

    public String getResourceXml(final String senderId, final String dataResourceId, final String algorithm)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<Request>\n");
        // The three caller values are inserted only after passing through DomUtils.escape; the
        // rest of the body is fixed text.
        sb.append("    <SenderID>" + DomUtils.escape(senderId) + "</SenderID>\n");
        sb.append("    <Method>\n");
        sb.append("        <Name>GetDataResourceInfo</Name>\n");
        sb.append("        <Security Algorithm=\"" + DomUtils.escape(algorithm) + "\"></Security>\n");
        sb.append("        <Items>\n");
        sb.append("            <Item>\n");
        sb.append("                <Name>DataResourceID</Name>\n");
        sb.append("                <Value Type=\"string\">\n");
        sb.append("                    <Data>" + DomUtils.escape(dataResourceId) + "</Data>\n");
        sb.append("                </Value>\n");
        sb.append("            </Item>\n");
        sb.append("        </Items>\n");
        sb.append("    </Method>\n");
        sb.append("</Request>");
        return sb.toString();
    }

    public Map<String, String> getFields(final Document doc)
    {
        final Map<String, String> cols = new HashMap<String, String>();
        // getElementsByTagName searches the whole document, so Field elements at any depth are
        // collected.
        final NodeList fields = doc.getElementsByTagName("Field");
        for (int i = 0; i < fields.getLength(); i++)
        {
            // Every Field needs a type attribute, since getNamedItem is read without a null check.
            // A repeated field name keeps the last type seen.
            cols.put(fields.item(i).getTextContent(), fields.item(i).getAttributes().getNamedItem("type").getNodeValue());
        }
        return cols;

    }

    public Document request(final String requestUrl, final String dataResourceId)
    {
        // Uses a fixed sender id string and an empty algorithm.
        return request(requestUrl, "SENDER_ID_PLACEHOLDER", dataResourceId, "");
    }

    public Document request(final String requestUrl, final String senderId, final String dataResourceId, final String algorithm)
    {
        final PostMethod myPost = new PostMethod(requestUrl);
        // Stays null when the status is not 200 or when any step throws, so callers receive null
        // in those cases.
        Document doc = null;
        try
        {
            final String queryXml = getResourceXml(senderId, dataResourceId, algorithm);
            myPost.setRequestHeader("Content-type", "text/xml");
            myPost.setRequestHeader("charset", "utf-8");
            myPost.setRequestEntity(new StringRequestEntity(queryXml, "text/xml", "utf-8"));
            final int statusCode = this.client.executeMethod(myPost);
            LogFactory.getLog().info(queryXml);
            LogFactory.getLog().info("resource::" + statusCode);
            if (statusCode == 200)
            {
                // Reads the whole body before decoding it as UTF-8, so multi-byte characters are
                // not split between 1024-byte chunks.
                final BufferedInputStream bis = new BufferedInputStream(myPost.getResponseBodyAsStream());
                final byte[] bytes = new byte[1024];
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int count = 0;
                while ((count = bis.read(bytes)) != -1)
                {
                    bos.write(bytes, 0, count);
                }
                final byte[] strByte = bos.toByteArray();
                final String responseString = new String(strByte, 0, strByte.length, "utf-8");
                LogFactory.getLog().info("responseString::" + responseString);
                doc = DomUtils.parseXMLDocument(responseString);
                bos.close();
                bis.close();
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        // Placed after the catch, so the connection is released on success, on a non-200 status
        // and on caught exceptions alike.
        myPost.releaseConnection();
        return doc;
    }

    public static void main(final String args[])
    {
        final String fileName = args[0];
        final ResourceQuery drq = new ResourceQuery();
        // args[1] is the data resource id; the endpoint comes from the datasource_url system
        // property and falls back to the built-in URL.
        final Document doc = drq.request(System.getProperty("datasource_url", "http://203.0.113.11/EZSPservice/GetDataResourceInfo"), args[1]);
        final Map<String, String> colType = drq.getFields(doc);
        for (final Map.Entry<String, String> kv : colType.entrySet())
        {
            System.out.println(kv.getKey() + "   " + kv.getValue());
        }
    }
}
