package utility.whois;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import utility.charutil;
import utility.netutil;

/** This class implements a WhoIs query to the search servers provided
    by ARIN, RIPE, APNIC, etc. <br><br>
*   WhoIs queries are saved in a static local cache so that we don't
    have to repeatedly ask the same question.  <br><br>
*   The reply is deconstructed into name/value pairs where possible,
*   and the raw WhoIs details are kept under WhoIsDetails. The returned
*   Properties can be null.
*/
public class TWhoIs
{

    private static TMainWin MainWin                             = Aspect.MainWin;
    private static boolean  Debug                               = TMainWin.Application.getTokenValueAsBool("DebugTWhoIs");
    private static Hashtable hashProperties                     = null;


    /** Performs a WhoIs lookup for the given IP address. */
    public static Properties getWhoIs(String ip)
    {
        Properties propReturn           = null;

        // did we cache it already?
        if (hashProperties != null)
        {
            propReturn                  = (Properties) hashProperties.get(ip);

            if (propReturn != null)
                return propReturn;
        }

        // no, try the local who is
        propReturn                      = getLocalWhoIs(ip);

        if (propReturn == null)
        {
            // no, try ARIN
            propReturn                  = getArinWhoIs(ip);

            if (propReturn != null)
            {
                // if ARIN passed us along, we need to try again
                String orgId            = propReturn.getProperty("WHOISORGID");
                String orgName          = propReturn.getProperty("WHOISORGNAME");

                if (orgId != null && orgId.equalsIgnoreCase("APNIC"))
                {
                    // no, try APNIC
                    Properties propTmp  = getApnicWhoIs(ip);

                    if (propTmp != null)
                    {
                        propReturn = propTmp;

                        orgId       = propReturn.getProperty("WHOISORGID");

                        if (orgId != null && (orgId.equalsIgnoreCase("KORNET") || orgId.equalsIgnoreCase("KRNIC-KR")))
                        {
                            propTmp     = getKornetWhoIs(ip);

                            if (propTmp != null)
                                propReturn = propTmp;
                        }
                    }
                }
                else if (orgId != null && (orgId.equalsIgnoreCase("RIPE") || "RIPE NCC".equalsIgnoreCase(orgName)))
                {
                    // no, try RIPE
                    Properties propTmp  = getRipeWhoIs(ip);

                    if (propTmp != null)
                        propReturn = propTmp;
                }
            }
        }

        // keep the properties in a local cache
        if (hashProperties == null)
            hashProperties = new Hashtable();

        if (propReturn != null)
            hashProperties.put(ip, propReturn);

        return propReturn;
    }

    /** Does a WhoIs query to given server */
    private static String[] getDataFromServer (String server, int port, String query)
    {
        ArrayList<String>   al             = new ArrayList<String>();
        Socket whoIsSocket                 = null;

        try
        {
            // the setting WhoIsServer (host[:port]) answers for every whois server
            String[] alt            = (TMainWin.Application.getTokenValue("WhoIsServer").trim() + ":" + port).split(":");
            whoIsSocket         = alt[0].length() > 0 ? new Socket(alt[0], Integer.parseInt(alt[1])) : new Socket(server, port);
            PrintStream out            = new PrintStream(whoIsSocket.getOutputStream());
            BufferedReader whoisReader = new BufferedReader(new InputStreamReader(whoIsSocket.getInputStream()));

            // fire the query
            out.print(query + "\r\n");

            // read the reply
            String  s;
            while ((s = whoisReader.readLine()) != null)
            {
                al.add(s);
            }
        }
        catch (UnknownHostException e)
        {
            MainWin.appendToLog("TWhoIs", "getDataFromServer", Thread.currentThread(), e, 4, "Unknown host");
        }
        catch (ConnectException e)
        {
            MainWin.appendToLog("TWhoIs", "getDataFromServer", Thread.currentThread(), e, 4, "Cannot connect to: "+server);
        }
        catch (IOException e)
        {
            MainWin.appendToLog("TWhoIs", "getDataFromServer", Thread.currentThread(), e, 4, "IOException");
        }
        finally
        {
            if (whoIsSocket != null)
            {
                try { whoIsSocket.close(); } catch (IOException e) { }
            }
        }

        if (al.size() == 0)
            return null;

        if (Debug)
        {
            for (int i = 0; i< al.size(); i++)
                MainWin.appendToLog("TWhoIs", "getDataFromServer", Thread.currentThread(), null, 3, "getDataFromServer["+i+"] = "+al.get(i));
        }

        // now deconstruct the reply

        // remove empty lines
        while (al.size() >0)
        {
            String s = al.get(0);
            if (s.trim().length() == 0)
                al.remove(0);
            else
                break;
        }

        // convert to array
        String[] sArray = new String[al.size()];
        for (int i=0; i<al.size(); i++)
            sArray[i] = al.get(i);

        return sArray;
    }

    /** Provides WhoIs properties for local, broadcast and multicast addresses */
    private static Properties getLocalWhoIs(String ip)
    {
        Properties          propReturn       = null;

        if (!netutil.isValidIPAddress(ip))
            return null;

        if (netutil.isLocalNetworkIPAddress(ip))
        {
            propReturn = new Properties();
            propReturn.put("WHOISORGNAME", "Local Connection");
            propReturn.put("WHOISORGID", "Local Connection");
            return propReturn;
        }
        else if (netutil.isBroadcastIPAddress(ip) || netutil.isMulticastIPAddress(ip))
        {
            propReturn = new Properties();
            propReturn.put("WHOISORGNAME", "Broadcast");
            propReturn.put("WHOISORGID", "Broadcast");
            return propReturn;
        }
        else
            return null;
    }

    /** Gets the data from ARIN */
    private static Properties getArinWhoIs(String ip)
    {
        if (Debug)
            MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Doing ARIN WhoIs for "+ip);

        if (ip.trim().length() == 0)
        {
            Throwable t = new Throwable();
            t.printStackTrace();
            return null;
        }
        
        // get the raw data
        String[]          replyArray     = getDataFromServer("whois.arin.net", 43, ip);

        if (replyArray == null)
            return null;

        Properties  propReturn = new Properties();
        
        // add the complete details into the properties
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< replyArray.length; i++)
        {
            sb.append(replyArray[i]+"\r\n");
        }
        propReturn.put("WhoIsDetails", sb.toString());

        // if we have OrgName line, it's a full record
        if (replyArray[0].indexOf("OrgName") >= 0)
        {
            if (Debug)
                MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Parsing full reply");

            for (int i=0; i< replyArray.length; i++)
            {
                // skip empty lines, comments, or summary line
                if (replyArray[i].trim().length() == 0 || replyArray[i].charAt(0) == '#' || replyArray[i].startsWith("Process completed"))
                    continue;

                String[] saTmp = charutil.getSubStringArray(replyArray[i], ':', true);
                if (saTmp != null && saTmp.length > 1)
                {
                    // create name/value pair
                    String name = "WhoIs"+saTmp[0];
                    propReturn.put(name.toUpperCase(), saTmp[1]);

                    if (Debug)
                        MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Adding property: "+name+", "+saTmp[1]);
                }
            }
        }

        // otherwise it's only a summary record
        else
        {
            if (Debug)
                MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Parsing summary reply");

            // first line is the summary header
            for (int i=1; i< replyArray.length; i++)
            {
                // skip empty lines, comments, or summary line
                if (replyArray[i].trim().length() == 0 || replyArray[i].charAt(0) == '#' || replyArray[i].startsWith("Process completed"))
                    continue;

                // if it's not prefaced by a valid IP address, also skip it
                String[] saTmp          = charutil.getSubStringArray(replyArray[i], '-', true);

                if (saTmp != null && netutil.isValidIPAddress(saTmp[0]))
                {
                    String netRange     = null;

                    // create name/value pair
                    if (saTmp.length == 1)
                        netRange        = saTmp[0];
                    else
                        netRange        = saTmp[0]+" - "+saTmp[1];

                    propReturn.put("WHOISNETRANGE", netRange);

                    if (Debug)
                        MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Adding property: WhoIsNetRange"+", "+netRange);

                    // pull organization from the organization, on the line before the netrange
                    String[] saOrg      = charutil.getSubStringArray(replyArray[i-1], '(', true);

                    propReturn.put("WHOISORGNAME", saOrg[0]);

                    if (Debug)
                        MainWin.appendToLog("TWhoIs", "getArinWhoIs", Thread.currentThread(), null, 3, "Adding property: WhoIsOrgName"+", "+saOrg[0]);
                }
            }
        }
        
        return propReturn;
    }

    /** Gets the data from APNIC */
    private static Properties getApnicWhoIs(String ip)
    {
        if (Debug)
            MainWin.appendToLog("TWhoIs", "getApnicWhoIs", Thread.currentThread(), null, 3, "Doing APNIC WhoIs");

        // get the raw data
        String[]          replyArray    = getDataFromServer("whois.apnic.net", 43, ip);

        if (replyArray == null)
            return null;

        Properties  propReturn  = new Properties();
        
        // create synonyms to ARIN-like fields
        Hashtable hashSyn       = new Hashtable();
        
        // add the complete details into the properties
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< replyArray.length; i++)
        {
            sb.append(replyArray[i]+"\r\n");
        }
        propReturn.put("WhoIsDetails", sb.toString());
        
        // this is how we map between APNIC terms and ARIN terms
        hashSyn.put("DESCR", "OrgName");
        hashSyn.put("NETNAME", "OrgID");
        hashSyn.put("INETNUM", "NetRange");
        hashSyn.put("PHONE", "RTechPhone");
        hashSyn.put("E-MAIL", "RTechEmail");

        for (int i = 0; i < replyArray.length; i++)
        {
            // Skip empty lines, comments, or summary line
            if (replyArray[i].trim().length() == 0 || replyArray[i].charAt(0) == '#'
                    || replyArray[i].startsWith("Process completed")) {
                continue;
            }

            String[] saTmp = charutil.getSubStringArray(replyArray[i], ':', true);

            if (saTmp != null && saTmp.length > 1)
            {
                // create name/value pair
                String name = saTmp[0];

                // use the local name, if it exists
                Object objSyn = (String) hashSyn.get(name.toUpperCase());

                if (objSyn != null)
                    name = (String) objSyn;

                name = "WhoIs" + name;

                // only add the first hit
                String str = propReturn.getProperty(name.toUpperCase());
                if (str == null) {
                    propReturn.put(name.toUpperCase(), saTmp[1]);
                }

                if (Debug) {
                    MainWin.appendToLog("TWhoIs", "getApnicWhoIs", Thread.currentThread(), null, 3, "Adding property: " + name + ", " + saTmp[1]);
                }
            }
        }
        
        return propReturn;
    }

    /** Gets the data from Kornet */
    private static Properties getKornetWhoIs(String ip)
    {
        if (Debug)
            MainWin.appendToLog("TWhoIs", "getKornetWhoIs", Thread.currentThread(), null, 3, "Doing Kornet WhoIs");

        // get the data
        String[]          replyArray = getDataFromServer("whois.nic.or.kr", 43, ip);

        if (replyArray == null)
            return null;

        Properties  propReturn = new Properties();
        
        // create synonyms to ARIN-like fields
        Hashtable hashSyn       = new Hashtable();
        
        // add the complete details into the properties
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< replyArray.length; i++)
        {
            sb.append(replyArray[i]+"\r\n");
        }
        propReturn.put("WhoIsDetails", sb.toString());

        // this is how we map between KORNET terms and ARIN terms
        hashSyn.put("ORG NAME", "OrgName");
        hashSyn.put("CONNECT ISP NAME", "OrgID");
        hashSyn.put("IPV4 ADDRESS", "NetRange");
        hashSyn.put("PHONE", "RTechPhone");
        hashSyn.put("E-MAIL", "RTechEmail");
        
        for (int i = 0; i < replyArray.length; i++)
        {
            // Skip empty lines, comments, or summary line
            if (replyArray[i].trim().length() == 0 || replyArray[i].charAt(0) == '#'
                    || replyArray[i].startsWith("Process completed")) {
                continue;
            }

            String[] saTmp = charutil.getSubStringArray(replyArray[i], ':', true);

            if (saTmp != null && saTmp.length > 1)
            {
                // create name/value pair
                String name = saTmp[0];

                // use the local name, if it exists
                Object objSyn = (String) hashSyn.get(name.toUpperCase());

                if (objSyn != null)
                    name = (String) objSyn;

                name = "WhoIs" + name;

                // only add the first hit
                String str = propReturn.getProperty(name.toUpperCase());
                if (str == null) {
                    propReturn.put(name.toUpperCase(), saTmp[1]);
                }

                if (Debug) {
                    MainWin.appendToLog("TWhoIs", "getKornetWhoIs", Thread.currentThread(), null, 3, "Adding property: " + name + ", " + saTmp[1]);
                }
            }
        }
        
        return propReturn;
    }

    /** Gets the data from RIPE */
    private static Properties getRipeWhoIs(String ip)
    {
        if (Debug)
            MainWin.appendToLog("TWhoIs", "getRipeWhoIs", Thread.currentThread(), null, 3, "Doing Ripe WhoIs");
        
        // get the data
        String[]          replyArray = getDataFromServer("whois.ripe.net", 43, ip);

        if (replyArray == null)
            return null;

        Properties  propReturn = new Properties();
        
        // create synonyms to ARIN-like fields
        Hashtable hashSyn       = new Hashtable();
        
        // add the complete details into the properties
        StringBuilder sb = new StringBuilder();
        for (int i=0; i< replyArray.length; i++)
        {
            sb.append(replyArray[i]+"\r\n");
        }
        propReturn.put("WhoIsDetails", sb.toString());

        // this is how we map between RIPE terms and ARIN terms
        hashSyn.put("DESCR", "OrgName");
        hashSyn.put("NETNAME", "OrgID");
        hashSyn.put("INETNUM", "NetRange");
        
        for (int i = 0; i < replyArray.length; i++)
        {
            // Skip empty lines, comments, or summary line
            if (replyArray[i].trim().length() == 0 || replyArray[i].charAt(0) == '#'
                    || replyArray[i].startsWith("Process completed")) {
                continue;
            }

            String[] saTmp = charutil.getSubStringArray(replyArray[i], ':', true);

            if (saTmp != null && saTmp.length > 1)
            {
                // create name/value pair
                String name = saTmp[0];

                // use the local name, if it exists
                Object objSyn = (String) hashSyn.get(name.toUpperCase());

                if (objSyn != null)
                    name = (String) objSyn;

                name = "WhoIs" + name;

                // only add the first hit
                String str = propReturn.getProperty(name.toUpperCase());
                if (str == null) {
                    propReturn.put(name.toUpperCase(), saTmp[1]);
                }

                if (Debug) {
                    MainWin.appendToLog("TWhoIs", "getRipeWhoIs", Thread.currentThread(), null, 3, "Adding property: " + name + ", " + saTmp[1]);
                }
            }
        }
        
        return propReturn;
    }

}
