/*
 * Stand-in, on this machine only, for the web services the program reads by URL. No outside host is
 * reached: every answer is computed from the files under the data directory.
 *   java -cp <classes> [-Djavax.net.ssl.keyStore=<keystore> -Djavax.net.ssl.keyStorePassword=<pw>]
 *        stubs.TWebServices <port> <dataDir>
 * HTTP on 127.0.0.1:<port>
 *   /fred/category/children, /fred/category/series   FRED categories (the folders under fred/, id = the
 *                                                    folder's path, "0" = fred/) and series (<ID>.csv files,
 *                                                    "DATE,<title>" then "yyyy-MM-dd,value" lines), as XML
 *   /fred/series/observations?series_id=ID&file_type=txt   a series as DATE, VALUE, REALTIME tab text
 *   /alphavantage/query?function=TIME_SERIES_DAILY[_ADJUSTED]&symbol=S&datatype=csv[&outputsize=compact]
 *                                                    alphavantage/<S>.csv (date,open,high,low,close,volume or the
 *                                                    nine adjusted columns), newest first, as CSV
 *   /Archives/edgar/data/...                         the files under edgar/
 *   /Aspect7/packages/<ID>.zip, <ID>.mod             packages/<ID>.zip, and its "modified|size"
 *   /Aspect7/getipaddress.shtml, /myip               the requester's address
 *   /map?...                                         an HTML page of the maps/places.txt lines ("key|lat|lon|description")
 *                                                    whose key's words all appear in the query
 *   PUT, GET /aspectserver/<folder>/<name>           the Aspect server's files (transport methods 13 to 15): a PUT
 *                                                    keeps the body as aspectserver/<folder>/<name>, a GET gives it back
 * HTTPS on <port+1> (TimeWorks; only when a key store is given; clients connect to "localhost")
 *   POST /AuthenticationService/oauth2/usertoken     checks the Bearer JWT (HS256) against the secret of its
 *                                                    "iss" in timeworks/clients.txt ("client<TAB>secret") and
 *                                                    answers {"token":"..."}
 *   /api/<company>/employees, timecards, timecards/summary, timecards/punch   the web token as Bearer;
 *                                                    timeworks/<company>/employees.csv (first column the employee
 *                                                    code) and punches.csv ("EmployeeId,Date,Time,Type")
 * whois (TCP) on <port+2>: the whois.txt line ("first IP|last IP|OrgName|OrgId|Country") holding the address
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TWebServices
{
    private static File Data;
    /** web token -> {client, expiry in ms} */
    private static final Map<String, String[]> WebTokens = Collections.synchronizedMap(new HashMap<String, String[]>());

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: TWebServices <port> <dataDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Data = new File(args[1]).getCanonicalFile();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/fred/", TWebServices::fred);
        http.createContext("/alphavantage/query", TWebServices::alphaVantage);
        http.createContext("/Archives/edgar/data/", e -> serveFile(e, file("edgar", rest(e, "/Archives/edgar/data/"))));
        http.createContext("/Aspect7/packages/", TWebServices::packages);
        http.createContext("/Aspect7/getipaddress.shtml", TWebServices::requesterAddress);
        http.createContext("/myip", TWebServices::requesterAddress);
        http.createContext("/map", TWebServices::map);
        http.createContext("/aspectserver/", TWebServices::aspectServer);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (System.getProperty("javax.net.ssl.keyStore") != null)
        {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, port + 1), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            https.createContext("/AuthenticationService/oauth2/usertoken", TWebServices::userToken);
            https.createContext("/api/", TWebServices::timeWorks);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        final ServerSocket whois = new ServerSocket(port + 2, 50, local);
        System.out.println("web services on 127.0.0.1:" + port + " (https " + (port + 1) + ", whois " + (port + 2) + "), data " + Data);
        while (true)
        {
            final Socket s = whois.accept();
            new Thread(() -> whois(s)).start();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void reply(HttpExchange e, int status, String type, byte[] body) throws IOException
    {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = e.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void reply(HttpExchange e, int status, String type, String body) throws IOException
    {
        reply(e, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange e) throws IOException
    {
        Map<String, String> q = new HashMap<String, String>();
        String s = e.getRequestURI().getRawQuery();
        if (s != null)
            for (String p : s.split("&"))
            {
                int i = p.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static String rest(HttpExchange e, String prefix)
    {
        return e.getRequestURI().getPath().substring(prefix.length());
    }

    /** a file under the data directory, or null when the path leads outside it */
    private static File file(String folder, String path) throws IOException
    {
        File base = new File(Data, folder).getCanonicalFile(), f = new File(base, path).getCanonicalFile();
        return f.equals(base) || f.getPath().startsWith(base.getPath() + File.separator) ? f : null;
    }

    private static List<String> lines(File f) throws IOException
    {
        return f != null && f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    private static void serveFile(HttpExchange e, File f) throws IOException
    {
        if (f == null || !f.isFile())
        {
            reply(e, 404, "text/plain", "Not found: " + e.getRequestURI().getPath());
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        e.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
        String name = f.getName().toLowerCase();
        reply(e, 200, name.endsWith(".zip") ? "application/zip" : name.endsWith(".htm") || name.endsWith(".html") ? "text/html" : "text/plain",
            Files.readAllBytes(f.toPath()));
    }

    private static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ------------------------------------------------------------------ FRED

    private static void fred(HttpExchange e) throws IOException
    {
        Map<String, String> q = query(e);
        String call = rest(e, "/fred/");
        if (!q.containsKey("api_key") || q.get("api_key").trim().length() == 0)
        {
            reply(e, 400, "text/xml", "<error code=\"400\" message=\"Bad Request. Variable api_key is not set.\"/>");
            return;
        }
        if (call.equals("series/observations"))
        {
            File f = findSeries(file("fred", ""), q.containsKey("series_id") ? q.get("series_id") + ".csv" : "");
            if (f == null || !"txt".equals(q.get("file_type")))
            {
                reply(e, 400, "text/xml", "<error code=\"400\" message=\"Bad Request. " + (f == null ? "The series does not exist." : "Only file_type=txt is served.") + "\"/>");
                return;
            }
            String realtime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified()));
            StringBuilder sb = new StringBuilder("DATE\tVALUE\tREALTIME\r\n");
            List<String> rows = lines(f);
            for (String row : rows.subList(Math.min(1, rows.size()), rows.size()))
            {
                String[] c = row.split(",");
                if (c.length > 1)
                    sb.append(c[0].trim()).append('\t').append(c[1].trim()).append('\t').append(realtime).append("\r\n");
            }
            reply(e, 200, "text/plain", sb.toString());
            return;
        }
        String id = q.containsKey("category_id") ? q.get("category_id").trim() : "0";
        File dir = file("fred", id.equals("0") ? "" : id);
        if (dir == null || !dir.isDirectory())
        {
            reply(e, 400, "text/xml", "<error code=\"400\" message=\"Bad Request. The category does not exist.\"/>");
            return;
        }
        File[] all = dir.listFiles();
        Arrays.sort(all);
        StringBuilder sb = new StringBuilder();
        if (call.equals("category/children"))
        {
            sb.append("<categories>");
            for (File f : all)
                if (f.isDirectory())
                    sb.append("<category id=\"").append(xml(id.equals("0") ? f.getName() : id + "/" + f.getName()))
                        .append("\" name=\"").append(xml(f.getName())).append("\" parent_id=\"").append(xml(id)).append("\"/>");
            sb.append("</categories>");
        }
        else if (call.equals("category/series"))
        {
            List<File> series = new ArrayList<File>();
            for (File f : all)
                if (f.isFile() && f.getName().endsWith(".csv"))
                    series.add(f);
            int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 1000;
            sb.append("<seriess count=\"").append(series.size()).append("\" offset=\"").append(offset).append("\" limit=\"").append(limit).append("\">");
            for (int i = offset; i < series.size() && i < offset + limit; i++)
            {
                File f = series.get(i);
                List<String> rows = lines(f);
                String[] header = rows.isEmpty() ? new String[0] : rows.get(0).split(",", 2);
                String name = f.getName().substring(0, f.getName().length() - 4);
                sb.append("<series id=\"").append(xml(name)).append("\" title=\"").append(xml(header.length > 1 ? header[1].trim() : name)).append("\"/>");
            }
            sb.append("</seriess>");
        }
        else
        {
            reply(e, 404, "text/xml", "<error code=\"404\" message=\"Not Found\"/>");
            return;
        }
        reply(e, 200, "text/xml", sb.toString());
    }

    private static File findSeries(File dir, String name)
    {
        File[] all = dir.listFiles();
        for (int i = 0; all != null && i < all.length; i++)
        {
            File found = all[i].isDirectory() ? findSeries(all[i], name) : all[i].getName().equalsIgnoreCase(name) ? all[i] : null;
            if (found != null)
                return found;
        }
        return null;
    }

    // ------------------------------------------------------------------ Alpha Vantage

    private static void alphaVantage(HttpExchange e) throws IOException
    {
        Map<String, String> q = query(e);
        String function = String.valueOf(q.get("function"));
        String symbol = String.valueOf(q.get("symbol")).toUpperCase();
        String error = null;
        if (!q.containsKey("apikey") || q.get("apikey").trim().length() == 0)
            error = "the parameter apikey is invalid or missing.";
        else if (!function.equals("TIME_SERIES_DAILY") && !function.equals("TIME_SERIES_DAILY_ADJUSTED"))
            error = "This function is not served here: " + function;
        else if (!"csv".equals(q.get("datatype")))
            error = "Only datatype=csv is served here.";
        File f = file("alphavantage", symbol + ".csv");
        if (error == null && (f == null || !f.isFile()))
            error = "Invalid API call. No series for symbol " + symbol;
        if (error != null)
        {
            reply(e, 200, "application/json", "{\n    \"Error Message\": " + json(error) + "\n}");
            return;
        }
        boolean adjusted = function.endsWith("ADJUSTED");
        List<String> rows = lines(f);
        List<String[]> cells = new ArrayList<String[]>();
        for (String row : rows.subList(1, rows.size()))
            if (row.split(",").length >= 6)
                cells.add(row.split(","));
        Collections.sort(cells, (a, b) -> b[0].trim().compareTo(a[0].trim()));
        StringBuilder sb = new StringBuilder(adjusted ? "timestamp,open,high,low,close,adjusted_close,volume,dividend_amount,split_coefficient\r\n"
            : "timestamp,open,high,low,close,volume\r\n");
        int count = "compact".equals(q.get("outputsize")) ? Math.min(100, cells.size()) : cells.size();
        for (String[] c : cells.subList(0, count))
        {
            boolean nine = c.length >= 9;
            String[] out = adjusted ? new String[] {c[0], c[1], c[2], c[3], c[4], nine ? c[5] : c[4], nine ? c[6] : c[5], nine ? c[7] : "0.0000", nine ? c[8] : "1.0"}
                : new String[] {c[0], c[1], c[2], c[3], c[4], nine ? c[6] : c[5]};
            for (int i = 0; i < out.length; i++)
                sb.append(i > 0 ? "," : "").append(out[i].trim());
            sb.append("\r\n");
        }
        reply(e, 200, "application/x-download", sb.toString());
    }

    // ------------------------------------------------------------------ packages, address, maps

    private static void packages(HttpExchange e) throws IOException
    {
        String name = rest(e, "/Aspect7/packages/");
        if (name.endsWith(".mod"))
        {
            File zip = file("packages", name.substring(0, name.length() - 4) + ".zip");
            if (zip == null || !zip.isFile())
                reply(e, 404, "text/plain", "Not found: " + name);
            else
                reply(e, 200, "text/plain", zip.lastModified() + "|" + zip.length());
        }
        else
            serveFile(e, file("packages", name));
    }

    private static void aspectServer(HttpExchange e) throws IOException
    {
        File f = file("aspectserver", rest(e, "/aspectserver/"));
        if (f == null || !"PUT".equals(e.getRequestMethod()))
        {
            serveFile(e, f);
            return;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), readAll(e.getRequestBody()));
        reply(e, 200, "text/plain", "ok");
    }

    private static void requesterAddress(HttpExchange e) throws IOException
    {
        reply(e, 200, "text/plain", e.getRemoteAddress().getAddress().getHostAddress());
    }

    private static String words(String s)
    {
        return " " + s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim() + " ";
    }

    private static void map(HttpExchange e) throws IOException
    {
        Map<String, String> q = query(e);
        String wanted = words(String.join(" ", q.values()));
        StringBuilder sb = new StringBuilder("<html><head><title>Map</title></head><body><h3>" + xml(wanted.trim()) + "</h3><table border=\"1\">");
        sb.append("<tr><th>Place</th><th>Latitude</th><th>Longitude</th><th>Description</th></tr>");
        int found = 0;
        for (String line : lines(file("maps", "places.txt")))
        {
            String[] c = line.split("\\|");
            if (c.length > 3 && words(c[0]).trim().length() > 0 && Arrays.asList(wanted.trim().split(" ")).containsAll(Arrays.asList(words(c[0]).trim().split(" "))))
            {
                sb.append("<tr><td>").append(xml(c[0])).append("</td><td>").append(xml(c[1])).append("</td><td>").append(xml(c[2]))
                    .append("</td><td>").append(xml(c[3])).append("</td></tr>");
                found++;
            }
        }
        sb.append("</table><p>").append(found).append(" place(s) found.</p></body></html>");
        reply(e, found > 0 ? 200 : 404, "text/html", sb.toString());
    }

    // ------------------------------------------------------------------ whois

    private static long ipValue(String ip)
    {
        String[] p = ip.trim().split("\\.");
        if (p.length != 4)
            return -1;
        long v = 0;
        for (String s : p)
        {
            if (!s.matches("\\d{1,3}") || Integer.parseInt(s) > 255)
                return -1;
            v = v * 256 + Integer.parseInt(s);
        }
        return v;
    }

    private static void whois(Socket s)
    {
        try
        {
            String ip = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            long v = ipValue(ip == null ? "" : ip);
            StringBuilder sb = new StringBuilder();
            for (String line : lines(new File(Data, "whois.txt")))
            {
                String[] c = line.split("\\|");
                if (v >= 0 && c.length > 4 && ipValue(c[0]) <= v && v <= ipValue(c[1]))
                {
                    sb.append("OrgName:        ").append(c[2].trim()).append("\r\nOrgId:          ").append(c[3].trim())
                        .append("\r\nNetRange:       ").append(c[0].trim()).append(" - ").append(c[1].trim())
                        .append("\r\nCountry:        ").append(c[4].trim()).append("\r\n");
                    break;
                }
            }
            if (sb.length() == 0)
                sb.append("No match found for ").append(ip).append(".\r\n");
            PrintStream out = new PrintStream(s.getOutputStream(), true, "US-ASCII");
            out.print(sb);
            out.flush();
            s.close();
        }
        catch (IOException e)
        {
            System.out.println("whois: " + e);
        }
    }

    // ------------------------------------------------------------------ TimeWorks

    private static String bearer(HttpExchange e)
    {
        String a = e.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
    }

    private static String claim(String json, String name)
    {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(\\d+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static void userToken(HttpExchange e) throws IOException
    {
        String[] jwt = bearer(e).split("\\.");
        String client = null;
        try
        {
            String payload = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
            String iss = claim(payload, "iss");
            String exp = claim(payload, "exp");
            for (String line : lines(file("timeworks", "clients.txt")))
            {
                String[] c = line.split("\t");
                if (iss != null && c.length > 1 && c[0].equals(iss))
                {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(c[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                    byte[] sig = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
                    if (Base64.getUrlEncoder().withoutPadding().encodeToString(sig).equals(jwt[2])
                        && (exp == null || Long.parseLong(exp) * 1000 > System.currentTimeMillis()))
                        client = iss;
                }
            }
        }
        catch (Exception x)
        {
            client = null;
        }
        if (client == null)
        {
            reply(e, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        WebTokens.put(token, new String[] {client, Long.toString(System.currentTimeMillis() + 3600000L)});
        reply(e, 200, "application/json", "{\"token\":\"" + token + "\"}");
    }

    private static void timeWorks(HttpExchange e) throws IOException
    {
        String[] session = WebTokens.get(bearer(e));
        if (session == null || Long.parseLong(session[1]) < System.currentTimeMillis())
        {
            reply(e, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        String[] path = rest(e, "/api/").split("/", 2);
        File dir = file("timeworks", path[0]);
        if (dir == null || !dir.isDirectory() || path.length < 2)
        {
            reply(e, 404, "application/json", "{\"Message\":\"No such company or call.\"}");
            return;
        }
        List<String> employees = lines(new File(dir, "employees.csv"));
        File punches = new File(dir, "punches.csv");
        if (path[1].equals("employees"))
        {
            String[] head = employees.isEmpty() ? new String[0] : employees.get(0).split(",");
            StringBuilder sb = new StringBuilder("[");
            for (int r = 1; r < employees.size(); r++)
            {
                String[] c = employees.get(r).split(",");
                sb.append(r > 1 ? "," : "").append("{");
                for (int i = 0; i < head.length; i++)
                    sb.append(i > 0 ? "," : "").append(json(head[i].trim())).append(":").append(json(i < c.length ? c[i].trim() : ""));
                sb.append("}");
            }
            reply(e, 200, "application/json", sb.append("]").toString());
        }
        else if (path[1].equals("timecards/punch"))
        {
            String body = new String(readAll(e.getRequestBody()), StandardCharsets.UTF_8);
            String employee = claim(body, "EmployeeId");
            boolean known = false;
            for (int r = 1; r < employees.size(); r++)
                known |= employees.get(r).split(",")[0].trim().equals(employee);
            if (!known)
            {
                reply(e, 200, "application/json", "{\"Message\":\"Employee not found: " + employee + "\"}");
                return;
            }
            Matcher m = Pattern.compile("\"Date\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"Time\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"Type\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            int added = 0;
            synchronized (WebTokens)
            {
                FileWriter w = new FileWriter(punches, true);
                for (; m.find(); added++)
                    w.write(employee + "," + m.group(1) + "," + m.group(2) + "," + m.group(3) + "\r\n");
                w.close();
            }
            reply(e, 200, "application/json", "{\"Added\":" + added + "}");
        }
        else if (path[1].equals("timecards") || path[1].equals("timecards/summary"))
            reply(e, 200, "application/json", timecards(query(e), lines(punches), path[1].endsWith("summary")));
        else
            reply(e, 404, "application/json", "{\"Message\":\"No such call.\"}");
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toByteArray();
    }

    /** the punches of the week (Monday to Sunday) that holds periodDate, and the hours between each in and the next out */
    private static String timecards(Map<String, String> q, List<String> punches, boolean summary)
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            c.setTime(day.parse(String.valueOf(q.get("periodDate"))));
        }
        catch (Exception x)
        {
            return "{\"Message\":\"periodDate must be yyyy-MM-dd.\"}";
        }
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        String from = day.format(c.getTime());
        c.add(Calendar.DATE, 6);
        String to = day.format(c.getTime());
        List<String> ids = q.containsKey("ids") ? Arrays.asList(q.get("ids").split(",")) : null;
        List<String> sorted = new ArrayList<String>(punches);
        Collections.sort(sorted);
        Map<String, StringBuilder> list = new java.util.TreeMap<String, StringBuilder>();
        Map<String, double[]> hours = new HashMap<String, double[]>();
        for (String line : sorted)
        {
            String[] p = line.split(",");
            if (p.length < 4 || p[1].compareTo(from) < 0 || p[1].compareTo(to) > 0 || (ids != null && !ids.contains(p[0])))
                continue;
            if (!list.containsKey(p[0]))
            {
                list.put(p[0], new StringBuilder());
                hours.put(p[0], new double[] {0, -1});
            }
            StringBuilder sb = list.get(p[0]);
            sb.append(sb.length() > 0 ? "," : "").append("{\"Date\":").append(json(p[1])).append(",\"Time\":").append(json(p[2]))
                .append(",\"Type\":").append(json(p[3])).append("}");
            double[] h = hours.get(p[0]);
            double at = day.parse(p[1], new java.text.ParsePosition(0)).getTime() / 3600000.0
                + Integer.parseInt(p[2].substring(0, 2)) + Integer.parseInt(p[2].substring(3, 5)) / 60.0;
            if (p[3].equals("in"))
                h[1] = at;
            else if (h[1] >= 0)
            {
                h[0] += at - h[1];
                h[1] = -1;
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (String id : list.keySet())
            sb.append(sb.length() > 1 ? "," : "").append("{\"EmployeeId\":").append(json(id)).append(",\"PeriodStart\":").append(json(from))
                .append(",\"PeriodEnd\":").append(json(to)).append(",\"Hours\":").append(Math.round(hours.get(id)[0] * 100) / 100.0)
                .append(summary ? "" : ",\"Punches\":[" + list.get(id) + "]").append("}");
        return sb.append("]").toString();
    }
}
