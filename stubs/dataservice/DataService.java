package dataservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the outside data service that this library queries over HTTP (POST of XML, UTF-8).
 * It listens on 127.0.0.1 only and loads each CSV file of a folder (file name = data resource id,
 * header row = column names) into an in-memory H2 database. GetDataResourceInfo is answered with
 * one Field per column of the named resource and its type; any other request is a data query on
 * the resource named by the last segment of the URL path: the RequiredItems columns where the
 * Condition holds, in Order (a column then + ascending or - descending), from StartPosition, at
 * most MaxResultCount rows. A failure, such as an unknown resource or column or a bad condition,
 * is answered with status 500 and its message.
 *
 * Start: java dataservice.DataService &lt;port&gt; &lt;data folder&gt;
 */
public class DataService
{

    private static Connection db;

    public static void main(final String[] args) throws Exception
    {
        db = DriverManager.getConnection("jdbc:h2:mem:dataservice");
        for (final File csv : new File(args[1]).listFiles((dir, name) -> name.endsWith(".csv")))
        {
            final List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            final String table = quote(csv.getName().substring(0, csv.getName().length() - 4));
            final StringBuilder columns = new StringBuilder();
            final StringBuilder marks = new StringBuilder();
            for (final String column : lines.get(0).split(","))
            {
                columns.append(", " + quote(column.trim()) + " VARCHAR");
                marks.append(", ?");
            }
            db.createStatement().execute("CREATE TABLE " + table + "(" + columns.substring(2) + ")");
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO " + table + " VALUES(" + marks.substring(2) + ")"))
            {
                for (final String line : lines.subList(1, lines.size()))
                {
                    final String[] values = line.split(",", -1);
                    for (int i = 0; i < values.length; i++)
                    {
                        ps.setString(i + 1, values[i]);
                    }
                    ps.execute();
                }
            }
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DataService::handle);
        server.start();
        System.out.println("data service on http://127.0.0.1:" + args[0] + "/ with " + args[1]);
    }

    private static void handle(final HttpExchange exchange) throws IOException
    {
        int status = 200;
        String reply;
        try
        {
            final Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody());
            final String name = request.getElementsByTagName("Name").item(0).getTextContent();
            final String path = exchange.getRequestURI().getPath();
            reply = "GetDataResourceInfo".equals(name) ? fields(item(request, "DataResourceID").get(0))
                    : query(path.substring(path.lastIndexOf('/') + 1), name, request);
        }
        catch (final Exception e)
        {
            status = 500;
            reply = String.valueOf(e.getMessage());
        }
        final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String fields(final String resourceId) throws SQLException
    {
        final StringBuilder sb = new StringBuilder("<Response><Fields>");
        int count = 0;
        try (PreparedStatement ps = db.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION"))
        {
            ps.setString(1, resourceId);
            final ResultSet rs = ps.executeQuery();
            for (; rs.next(); count++)
            {
                sb.append("<Field type=\"" + escape(rs.getString(2)) + "\">" + escape(rs.getString(1)) + "</Field>");
            }
        }
        if (count == 0)
        {
            throw new SQLException("unknown data resource " + resourceId);
        }
        return sb.append("</Fields></Response>").toString();
    }

    private static String query(final String resourceId, final String name, final Document request) throws SQLException
    {
        final List<String> columns = item(request, "RequiredItems");
        final StringBuilder sql = new StringBuilder("SELECT ");
        final StringBuilder sb = new StringBuilder("<Response><Method><Name>" + escape(name) + "</Name><Items>"
                + "<Item><Name>ResultInfo</Name><Value Type=\"arrayof_string\">");
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(quote(columns.get(i)));
            sb.append("<Data>" + escape(columns.get(i)) + "</Data>");
        }
        sql.append(" FROM " + quote(resourceId) + " WHERE " + item(request, "Condition").get(0));
        for (final String order : item(request, "Order"))
        {
            sql.append(" ORDER BY " + quote(order.substring(0, order.length() - 1)) + (order.endsWith("-") ? " DESC" : ""));
        }
        sql.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
        sb.append("</Value></Item><Item><Name>Result</Name><Value><Records>");
        try (PreparedStatement ps = db.prepareStatement(sql.toString()))
        {
            ps.setLong(1, Long.parseLong(item(request, "StartPosition").get(0)));
            ps.setLong(2, Long.parseLong(item(request, "MaxResultCount").get(0)));
            final ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                sb.append("<Record>");
                for (int i = 1; i <= columns.size(); i++)
                {
                    sb.append("<Data>" + escape(rs.getString(i)) + "</Data>");
                }
                sb.append("</Record>");
            }
        }
        return sb.append("</Records></Value></Item></Items></Method></Response>").toString();
    }

    /** The Data values of the request's Item with this Name. */
    private static List<String> item(final Document request, final String name)
    {
        final List<String> values = new ArrayList<String>();
        final NodeList items = request.getElementsByTagName("Item");
        for (int i = 0; i < items.getLength(); i++)
        {
            final Element item = (Element) items.item(i);
            if (item.getElementsByTagName("Name").item(0).getTextContent().equals(name))
            {
                final NodeList data = item.getElementsByTagName("Data");
                for (int j = 0; j < data.getLength(); j++)
                {
                    values.add(data.item(j).getTextContent().trim());
                }
            }
        }
        return values;
    }

    private static String quote(final String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String escape(final String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
