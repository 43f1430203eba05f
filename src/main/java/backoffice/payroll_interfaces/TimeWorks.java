/*
 * Talks to a payroll time-keeping service over hand-built HTTPS requests. createJWT signs a short
 * claim set with a shared secret, and getWebToken posts that JWT to the authentication host to get
 * a web token. addPunch builds a JSON in/out punch pair and sends it through execAPI, using that
 * token as the Bearer credential. execAPI and getWebToken each open their own TLS socket, wrap it
 * in a TScriptSocket and read the reply, which may be gzipped. Failures come back as strings
 * beginning "Error: " or as an empty string, never as exceptions.
 */
package backoffice.payroll_interfaces;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.Socket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import utility.TScriptSocket;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.ziputil;

public class TimeWorks
{
    /** host and port of a service: the setting Token (host[:port]), else DefaultHost, on port 443 */
    private static String[] getServer(String Token, String DefaultHost)
    {
        return (aspect.TMainWin.Application.getTokenValue(Token, DefaultHost) + ":443").split(":");
    }

    /** escapes a value for a JSON string, leaving no single quote for the quote swap to change */
    private static String jsonValue(String s)
    {
        StringBuilder sb=new StringBuilder();
        for (char c : String.valueOf(s).toCharArray())
        {
            if (c=='"' || c=='\\') sb.append('\\').append(c);
            else if (c==(char) 0x27 || c<0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns MalformedURLException text when the host cannot be made into a URL, and "Error: "
     * plus the code for a status above 299. On success it returns the body, gunzipped when
     * content-encoding is gzip. It returns an empty string when any exception is thrown.
     */
    public static String execAPI(String token, String apiPage, String postdata, int method)
    {
        String[] SERVER=getServer("TimeWorksApiServer", "twpapi.payrollservers.us");
        String HOSTNAME=SERVER[0];

        String page=apiPage;
        String args=postdata;
        System.out.println("Page: " + page);
        System.out.println("Args: " + args);

        String routnv="";
        TScriptSocket ss=null;
        try
        {
            if (dosutil.makeURL(HOSTNAME)==null)
                return "MalformedURLException: " + HOSTNAME;
            // Default trust managers validate the server certificate chain
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            // This also replaces the process-wide default factory used by every
            // HttpsURLConnection, not only this request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // TLS is layered over a plain socket to port 443. The true flag closes that plain
            // socket when the TLS socket is closed.
            SSLSocket SS=(SSLSocket) sc.getSocketFactory().createSocket(new Socket(HOSTNAME, Integer.parseInt(SERVER[1])), HOSTNAME, Integer.parseInt(SERVER[1]), true);
            // Check that the certificate matches the host name
            SSLParameters sslParams=SS.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            // Set before any request data is written, so the host name check applies during the
            // handshake, which starts on the first I/O.
            SS.setSSLParameters(sslParams);
            ss=new TScriptSocket(SS);

            ss.setTimeout(60000);
            ss.setRequestArguments(args);
            // The method code is passed straight through; addPunch uses 2.
            ss.setRequestMethod(method);
            ss.setRequestHeaderValue("Host", HOSTNAME);
            ss.setRequestURI(page);
            ss.setRequestHeaderValue("Authorization", "Bearer " + token);
            ss.setRequestHeaderValue("Content-Type", "application/json");

            System.out.println("sending request");
            ss.sendRequest();
            System.out.println("sent request");
            ss.getResponse();
            System.out.println("got response");
            int rc=ss.getResponseCode();
            System.out.println("response code: " + rc);
            // Any status from 300 up returns at this point without reading the body; for example,
            // 401 gives "Error: 401".
            if (rc>299)
            {
                return "Error: " + rc;
            }
            else
            {
                String CE=ss.getResponseHeaderValue("content-encoding");
                if (CE.equalsIgnoreCase("gzip"))
                    routnv=ziputil.gunzipString(ss.getResponseContentBytes());
                else
                    routnv=ss.getResponseContent();
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
        finally
        {
            if (ss!=null)
                try { ss.dispose(); } catch (Exception ex) { System.out.println(ex.toString()); }
        }
        return routnv;
    }

    // Used for time punches.
    public static String formatPunch(String loc, String department, java.util.Date punchin, java.util.Date punchout, double cashTips, double creditTips)
    {
        // HH gives a 24-hour hour. If formatDate writes an AM or PM marker, AM is cut to "a" and
        // PM is dropped, so 09:30AM becomes 09:30a and 14:15PM becomes 14:15.
        String spunchin=charutil.replaceSubstring(charutil.replaceSubstring(dateutil.formatDate(punchin,"HH:mma"), "AM", "a"), "PM", "");
        String spunchout=charutil.replaceSubstring(charutil.replaceSubstring(dateutil.formatDate(punchout,"HH:mma"), "AM", "a"), "PM", "");
        String punchdata="";

        // Builds an in punch tagged with loc and department and an out punch carrying both tips to
        // two decimals (3.5 gives 3.50). Each object ends with a comma, so the result is a
        // fragment for a JSON array, not a complete document.
        punchdata+="\t\t{\r\n";
        punchdata+="\t\t\t'Date': '" + dateutil.formatDate(punchin, "yyyy-MM-dd") + "',\r\n";
        punchdata+="\t\t\t'Time': '" + spunchin + "',\r\n";
        punchdata+="\t\t\t'Type': 'in',\r\n";
        punchdata+="\t\t\t'Category': 'Regular',\r\n";
        punchdata+="\t\t\t'Comment': 'Aspect',\r\n";
        punchdata+="\t\t\t'Prompts': {\r\n";
        punchdata+="\t\t\t\t'LOC': '" + jsonValue(loc) + "',\r\n";
        punchdata+="\t\t\t\t'Department': '" + jsonValue(department) + "'\r\n";
        punchdata+="\t\t\t}\r\n";
        punchdata+="\t\t},\r\n";
        punchdata+="\t\t{\r\n";
        punchdata+="\t\t\t'Date': '" + dateutil.formatDate(punchout, "yyyy-MM-dd") + "',\r\n";
        punchdata+="\t\t\t'Time': '" + spunchout + "',\r\n";
        punchdata+="\t\t\t'Type': 'out',\r\n";
        punchdata+="\t\t\t'Category': 'Regular',\r\n";
        punchdata+="\t\t\t'Prompts': {\r\n";
        punchdata+="\t\t\t\t'CashTip': '" + charutil.formatNumber(cashTips, "0.00") + "',\r\n";
        punchdata+="\t\t\t\t'CreditTip': '" + charutil.formatNumber(creditTips, "0.00") + "'\r\n";
        punchdata+="\t\t\t}\r\n";
        punchdata+="\t\t},\r\n";
        // Single quotes become JSON double quotes
        punchdata=charutil.replaceChar(punchdata, (char) 0x27, (char) 0x22);
        return punchdata;
    }

    /**
     * Sends one in/out pair for employeeId, identified as an employee code, to the company's punch
     * endpoint. It returns "ok" or "Error: " followed by the server's Message value or the failure.
     */
    public static String addPunch(String token, String companyId, String employeeId, String job, java.util.Date punchin, java.util.Date punchout, double cashTips, double creditTips)
    {
        String responsetxt="";
        String allpunchdata="";

        // For example, companyId 123 gives /api/123/timecards/punch.
        String ep="/api/" + companyId + "/timecards/punch";

        String punchdata="";
        String spunchin=charutil.replaceSubstring(charutil.replaceSubstring(dateutil.formatDate(punchin,"HH:mma"), "AM", "a"), "PM", "");
        String spunchout=charutil.replaceSubstring(charutil.replaceSubstring(dateutil.formatDate(punchout,"HH:mma"), "AM", "a"), "PM", "");
        punchdata="";

        punchdata += "{\r\n";
        punchdata += "\t'NewPunches': [\r\n";
        punchdata+="\t\t{\r\n";
        punchdata+="\t\t\t'Date': '" + dateutil.formatDate(punchin, "yyyy-MM-dd") + "',\r\n";
        punchdata+="\t\t\t'Time': '" + spunchin + "',\r\n";
        punchdata+="\t\t\t'Type': 'in',\r\n";
        punchdata+="\t\t\t'Category': 'Regular',\r\n";
        punchdata+="\t\t\t'Prompts': {\r\n";
        punchdata+="\t\t\t\t'Job': '" + jsonValue(job) + "'\r\n";
        punchdata+="\t\t\t}\r\n";
        punchdata+="\t\t},\r\n";
        punchdata+="\t\t{\r\n";
        punchdata+="\t\t\t'Date': '" + dateutil.formatDate(punchout, "yyyy-MM-dd") + "',\r\n";
        punchdata+="\t\t\t'Time': '" + spunchout + "',\r\n";
        punchdata+="\t\t\t'Type': 'out',\r\n";
        punchdata+="\t\t\t'Category': 'Regular',\r\n";
        punchdata+="\t\t\t'Prompts': {\r\n";
        punchdata+="\t\t\t\t'CashTip': '" + charutil.formatNumber(cashTips, "0.00") + "',\r\n";
        punchdata+="\t\t\t\t'CreditTip': '" + charutil.formatNumber(creditTips, "0.00") + "'\r\n";
        punchdata+="\t\t\t}\r\n";
        // Unlike formatPunch, the last object here has no trailing comma, so the array closes as
        // valid JSON.
        punchdata+="\t\t}\r\n";
        punchdata += "\t],\r\n";
        punchdata+="\t'EmployeeId': '" + jsonValue(employeeId) + "',\r\n";
        punchdata+="\t'EmployeeIdType': 'employeecode'\r\n";
        punchdata+="}\r\n";

        // Single quotes become JSON double quotes
        punchdata=charutil.replaceChar(punchdata, (char) 0x27, (char) 0x22);

        allpunchdata += punchdata;

        // The token is placed in the Bearer header exactly as given.
        responsetxt=execAPI(token, ep, allpunchdata, 2);
        if (responsetxt.length()==0)
            return "Error: no response";
        if (responsetxt.startsWith("Error: "))
            return responsetxt;
        if (responsetxt.startsWith("MalformedURLException"))
            return "Error: " + responsetxt;
        // Flatten the JSON response so the Message element can be looked up
        responsetxt=charutil.removeChar(responsetxt, (char)0x22);
        responsetxt=charutil.removeChar(responsetxt, '[');
        responsetxt=charutil.removeChar(responsetxt, ']');
        responsetxt=charutil.removeChar(responsetxt, '{');
        responsetxt=charutil.removeChar(responsetxt, '}');
        responsetxt=charutil.replaceChar(responsetxt, ':', '=');
        System.out.println("s=" + responsetxt);
        // Past the checks above, success depends on whether the Message lookup comes back empty.
        String rc=charutil.getElementValue(responsetxt, "Message", ',');
        if (rc.length()==0)
            return "ok";
        else
            return "Error: " + rc;
    }

    /**
     * Exchanges a signed JWT, sent as the Bearer credential with method code 2, for a web token
     * from the authentication host. It returns the token text, "Error: " plus the status, or the
     * URL error text.
     */
    public static String getWebToken(String jwt, String postdata)
    {
        String responsetxt="";

        String[] SERVER=getServer("TimeWorksAuthServer", "clock.payrollservers.us");
        String HOSTNAME=SERVER[0];
        String AUTHURL="/AuthenticationService/oauth2/usertoken";
        responsetxt="";

        responsetxt="";
        TScriptSocket ss=null;
        try
        {
            if (dosutil.makeURL(HOSTNAME)==null)
                return "MalformedURLException: " + HOSTNAME;
            // Default trust managers validate the server certificate chain
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            SSLSocket SS=(SSLSocket) sc.getSocketFactory().createSocket(new Socket(HOSTNAME, Integer.parseInt(SERVER[1])), HOSTNAME, Integer.parseInt(SERVER[1]), true);
            // Check that the certificate matches the host name
            SSLParameters sslParams=SS.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            SS.setSSLParameters(sslParams);
            ss=new TScriptSocket(SS);
            ss.setTimeout(60000);
            ss.setRequestMethod(2);
            ss.setRequestHeaderValue("Host", HOSTNAME);
            ss.setRequestURI(AUTHURL);
            ss.setRequestHeaderValue("Authorization", "Bearer " + jwt);
            ss.setRequestHeaderValue("Content-Type", "application/json");
            ss.sendRequest();
            ss.getResponse();
            int rc=ss.getResponseCode();
            System.out.println("response code: " + rc);
            if (rc>299)
            {
                return "Error: " + rc;
            }
            else
            {
                String CE=ss.getResponseHeaderValue("content-encoding");
                if (CE.equalsIgnoreCase("gzip"))
                    responsetxt=ziputil.gunzipString(ss.getResponseContentBytes());
                else
                    responsetxt=ss.getResponseContent();
            }
            // Strip the surrounding JSON from the token value
            responsetxt=responsetxt.substring(10);
            responsetxt=responsetxt.substring(0,responsetxt.length()-2);
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
        finally
        {
            if (ss!=null)
                try { ss.dispose(); } catch (Exception ex) { System.out.println(ex.toString()); }
        }
        return responsetxt;
    }

    /**
     * Signs an HS256 token. iss, sub and product are top-level claims, and key is nested as
     * siteInfo.id alongside type "id".
     */
    public static String createJWT(String iss, String product, String sub, String key, String jwtSecretkey)
    {
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        long nowMillis = System.currentTimeMillis();
        JwtBuilder builder = Jwts.builder();
        // The key bytes come from getBytes in the platform default charset, the same way decodeJWT
        // derives them, so both methods must run with the same encoding for verification to
        // succeed.
        byte[] apiKeySecretBytes = jwtSecretkey.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());
        builder.signWith(signatureAlgorithm, signingKey);

        // Nest the ID under siteInfo
        Map<String, Object> siteInfo = new HashMap<String, Object>();
        siteInfo.put("type", "id");
        siteInfo.put("id", key);

        // Set the JWT claims
        Map<String, Object> claims = new HashMap<String, Object>();
        claims.put("iss", iss); // Issuer
        claims.put("sub", sub); // Subject
        claims.put("product", product); // Product
        claims.put("siteInfo", siteInfo);

        builder.setClaims(claims);

        // Set the expiration for 1 minute (after setClaims, which replaces every claim set before it)
        builder.setExpiration(new Date(System.currentTimeMillis() + 60000)); // 1 minute from now

        // Sign the JWT
        return builder.compact();
    }

    /**
     * Verifies the signature with key bytes derived the same way as in createJWT and returns the
     * claims. A wrong key, an altered token or an expired token raises an exception from the
     * parser; the method never returns null for a bad token.
     */
    public static Claims decodeJWT(String jwt, String jwtSecretkey)
    {
        //This line will throw an exception if it is not a signed JWS (as expected)
        Claims claims = Jwts.parser().setSigningKey(jwtSecretkey.getBytes()).parseClaimsJws(jwt).getBody();

        return claims;
    }
}
