/*
 * Stand-in for the retired Google Analytics Core Reporting API (v3) that utility.google.analytics_2
 * calls, with the OAuth token endpoint its service-account credential asks. It is no Google service:
 * it takes any signed token request, and answers data/ga queries from this machine's files, one CSV
 * file a profile (<data-dir>/<profile id>.csv; a header row of names such as ga:date (yyyyMMdd),
 * ga:pagePath, ga:sessions; then one row a hit or day). A query keeps the rows whose ga:date lies in
 * its range, groups them by the asked dimensions and sums the asked metrics.
 * At start it writes a service-account key file whose token_uri points here:
 *   java stubs.TAnalyticsServer <port> <data-dir> <key-file>
 * and the program runs with -Daspect.google.analytics.key=<key-file>
 *   -Daspect.google.analytics.url=http://127.0.0.1:<port>/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TAnalyticsServer
{
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        final File dataDir = new File(args[1]);
        String pem = Base64.getMimeEncoder(64, "\n".getBytes("UTF-8")).encodeToString(
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        String key = "{\"type\":\"service_account\",\"project_id\":\"local\",\"private_key_id\":\"local\","
            + "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + pem.replace("\n", "\\n") + "\\n-----END PRIVATE KEY-----\\n\","
            + "\"client_email\":\"aspect@local\",\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:" + port + "/token\"}";
        Files.write(new File(args[2]).toPath(), key.getBytes("UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", ex -> reply(ex, 200,
            "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}"));
        server.createContext("/analytics/v3/data/ga", ex -> {
            try
            {
                reply(ex, 200, query(dataDir, params(ex.getRequestURI().getRawQuery())));
            }
            catch (Exception e)
            {
                reply(ex, 400, "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
            }
        });
        server.start();
        System.out.println("Analytics stand-in on http://127.0.0.1:" + port + "/, key file " + args[2]);
    }

    static Map<String, String> params(String query) throws Exception
    {
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : query == null ? new String[0] : query.split("&"))
        {
            int i = kv.indexOf('=');
            if (i > 0)
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    static String query(File dataDir, Map<String, String> p) throws Exception
    {
        String profile = p.get("ids").replaceFirst("^ga:", "");
        List<String> lines = Files.readAllLines(new File(dataDir, profile + ".csv").toPath());
        List<String> header = new ArrayList<String>();
        for (String h : lines.get(0).split(","))
            header.add(h.trim());
        String start = p.get("start-date").replace("-", "");
        String end = p.get("end-date").replace("-", "");
        String[] dims = p.containsKey("dimensions") ? p.get("dimensions").split(",") : new String[0];
        String[] mets = p.get("metrics").split(",");
        Map<String, double[]> groups = new LinkedHashMap<String, double[]>();
        for (String line : lines.subList(1, lines.size()))
        {
            String[] v = line.split(",", -1);
            if (line.trim().length() == 0)
                continue;
            String date = v[header.indexOf("ga:date")].trim();
            if (date.compareTo(start) < 0 || date.compareTo(end) > 0)
                continue;
            StringBuilder g = new StringBuilder();
            for (String d : dims)
                g.append(g.length() > 0 ? "\u0000" : "").append(v[column(header, d)].trim());
            double[] sums = groups.get(g.toString());
            if (sums == null)
                groups.put(g.toString(), sums = new double[mets.length]);
            for (int m = 0; m < mets.length; m++)
                sums[m] += Double.parseDouble(v[column(header, mets[m])].trim());
        }
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, double[]> e : groups.entrySet())
        {
            rows.append(rows.length() > 0 ? "," : "").append("[");
            List<String> cells = new ArrayList<String>();
            if (dims.length > 0)
                for (String d : e.getKey().split("\u0000", -1))
                    cells.add(d);
            for (double s : e.getValue())
                cells.add(s == Math.rint(s) ? Long.toString((long)s) : Double.toString(s));
            for (int i = 0; i < cells.size(); i++)
                rows.append(i > 0 ? "," : "").append('"').append(cells.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            rows.append("]");
        }
        return "{\"kind\":\"analytics#gaData\",\"totalResults\":" + groups.size() + ",\"rows\":[" + rows + "]}";
    }

    static int column(List<String> header, String name)
    {
        int i = header.indexOf(name.trim());
        if (i < 0)
            throw new IllegalArgumentException("Unknown dimension or metric " + name);
        return i;
    }

    static void reply(HttpExchange ex, int code, String body)
    {
        try
        {
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        }
        catch (Exception e)
        {
            System.out.println("Analytics stand-in: " + e);
        }
    }
}
