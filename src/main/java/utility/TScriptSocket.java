/*
 * Wraps one TCP or TLS socket with buffered data streams and HTTP request and response helpers, so
 * a connection can carry both HTTP exchanges and framed binary transfers. Outbound connections
 * come from openDirectSocket, which opens a TLS socket to the configured server and sends a login
 * GET. It falls back to openDirectSocketAlt, a plain socket to a second address, on a zero
 * response code or most I/O errors. Once connected, the synchronized read and write methods share
 * the streams and one monitor, moving length-prefixed gzip strings, raw strings, lines and whole
 * files. Static fields count connection attempts per clock hour for all instances. A socket must
 * be supplied to the constructor or opened first, because the streams and HTTP helpers stay null
 * until then.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import resources.TApplication;

import utility.http.THttpRequest;
import utility.http.THttpResponse;
import utility.notifications.TNotification;
import utility.security.TPasswordService;

/**
 * An instance is either built around an existing socket or created empty and connected later by
 * openDirectSocket. The flags bInSendFile and bInWriteToFile are true only while the matching
 * transfer method runs.
 */
@SuppressWarnings({"UseOfSystemOutOrSystemErr", "UnusedAssignment"})
public class TScriptSocket {
    // Taken once when the object is created, so it holds whatever Aspect.MainWin was at that
    // moment. Only the socket constructor checks it for null before logging.
    private TMainWin MainWin = Aspect.MainWin;
    private TApplication Application = TMainWin.Application;
    // Per-instance identifier, drawn from TPasswordService.generateSalt(4) when the object is
    // built.
    public String ID = TPasswordService.generateSalt(4);
    // Static and shared by every instance: set to the current time at the start of each
    // openDirectSocket call.
    public static Date dtLastOpenDirectSocket = null;
    // Milliseconds since the epoch of the last handshake whose response code counted as success
    // (0, 200 or 3xx).
    public static long tLastOpenDirectSocketSuccess = 0;
    // One slot per hour of day (0–23). updateConnectionAttempts leaves only the current hour's
    // slot nonzero.
    public static int[] arConntectAttempts = new int[24];
    public Socket socket=null;
    public DataOutputStream socketOutputStream=null;
    public DataInputStream socketInputStream=null;
    public THttpRequest HttpRequest=null;
    public THttpResponse HttpResponse=null;
    public StringBuilder strErrorMsg=new StringBuilder();
    // Updated by writeInt, writeZipString and writeString on success. tmLastRead is updated by
    // readInt, readZipString, readString and readLine, and tmOpened is set only when the object is
    // created.
    public long tmLastWrite = new Date().getTime();
    public long tmLastRead = new Date().getTime();
    public long tmOpened = new Date().getTime();
    // Incremented by getResponse, sendResponse and sendRequest respectively, including the calls
    // made during the connect handshake.
    public long cGetResponse=0;
    public long cSendResponse=0;
    public long cSendRequest=0;
    // Progress of writeToFile: the target name, expected length and bytes received so far are set
    // as the transfer advances.
    public boolean bInWriteToFile=false;
    public String WriteToFileName="";
    public int WriteToFileLen=0;
    public int WriteToFileBytesReceived=0;
    public boolean bInSendFile=false;
    public boolean bServicing=false;
    // 1000*60*30 = 1,800,000 ms is subtracted from the creation time.
    public long tmLastNotificationSentFromServer=(new Date().getTime())-(1000*60*30);  //start 30 minutes in the past
    // Incremented on every openDirectSocket call. Nothing in this class resets it.
    public static long countOpenDirectSocket = 0;
    public long tmLastService = 0;
    // Set through setDisposeOnClose.
    boolean DisposeOnClose = true;


    /**
     * Create TScriptSocket without a connection
     */
    public TScriptSocket(){
    }//end constructor



    /**
     * Create TScriptSocket using existing socket
     * @param socket the socket connection already made to the server
     */
    public TScriptSocket(Socket socket){
        // Applies the same socket options used for outbound connections, then builds the streams
        // and HTTP helpers. If any step throws, the error is logged and the remaining fields keep
        // their earlier values, which may be null.
        super();
        this.socket = socket;
        try{
            this.socket.setTcpNoDelay(true);
            this.socket.setReceiveBufferSize(32768);
            this.socket.setSendBufferSize(32768);
            this.socket.setTrafficClass(8+16);  //note, 8 = max throughput;  16 = min delay
            // 1000*60*2 = 120,000 ms. A blocking read waits at most this long before a
            // SocketTimeoutException.
            this.socket.setSoTimeout(1000 * 60 * 2);  //read timeout of 2 minutes
            // The output is buffered, so written bytes reach the network only on flush. writeInt
            // with Flush false leaves them in the buffer.
            socketOutputStream=new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            socketInputStream=new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            // The HTTP helpers are given the socket itself, not the buffered streams built just
            // above.
            HttpRequest=new THttpRequest(this.socket);
            HttpResponse=new THttpResponse(this.socket);
        } catch (Exception ex){
            if (MainWin!=null){
                MainWin.appendToLog("TFormulaEvaluator", "TScriptSocket.init()", Thread.currentThread(), ex, 4, "Error initializing socket: " + ex.toString());
            } else {
                System.out.println("Error initializing socket: " + ex.toString());
            }
            ex.printStackTrace();
        }
    }//end constructor



    // Closing a Socket also closes its input and output streams. A close failure is logged through
    // MainWin, which is not null-checked here.
    public void dispose() {
        if (socket!=null){
            try {
                socket.close();
            } catch (Exception ex){
                MainWin.appendToLog("TFormulaEvaluator", "dispose", Thread.currentThread(), ex, 4, "Error closing socket: " + ex.toString());
            }
        }
    }//end dispose



    // Returns "" when no socket exists. Otherwise it returns the remote address the socket is
    // connected to, in textual form.
    public String getIPAddress(){
        if (socket == null)return "";
        return socket.getInetAddress().getHostAddress();
    }//end getIPAddress



    // Adds one to the slot for the current hour and zeroes every other slot, so the array counts
    // attempts only within the current clock hour. Example: three calls at 14:xx leave slot 14 =
    // 3. A call at 15:05 then sets slot 14 = 0 and slot 15 = 1.
    public static void updateConnectionAttempts() {
        GregorianCalendar cal = new GregorianCalendar();
        Date dt = new Date();
        cal.setTime(dt);
        // HOUR_OF_DAY gives 0–23 on a 24-hour clock.
        int hourofday = cal.get(cal.HOUR_OF_DAY);
        for (int i=0; i<24;i++){
            if (i==hourofday){
                arConntectAttempts[i] = arConntectAttempts[i]+1;
            } else {
                arConntectAttempts[i] = 0; //clear the old values
            }
        }
    }//end updateConnectionAttempts


    // Reads the current hour's slot without changing it. Example: if the last update ran at 14:50,
    // slot 15 was zeroed then, so a call at 15:01 returns 0 until openDirectSocket runs again.
    public static int getConnectionAttempts() {
        GregorianCalendar cal = new GregorianCalendar();
        Date dt = new Date();
        cal.setTime(dt);
        int hourofday = cal.get(cal.HOUR_OF_DAY);
        if (hourofday>=0 && hourofday<=23){
            return arConntectAttempts[hourofday];
        } else {
            return 0;
        }
    }//end getConnectionAttempts



    // Plain, unencrypted TCP path. It connects to the address in token AspectServerIP2, replaces
    // this.socket, the streams and the HTTP helpers, and sends the same login GET as
    // openDirectSocket. The socket is returned even when the response code is outside the accepted
    // set. null is returned on an unknown host or an I/O error.
    public Socket openDirectSocketAlt() {
        //When the primary direct connection fails, connect a different way.
        InetAddress addr=null;
        String argsbase="";
        String strResponse="";
        String[] ar;
        // ar[0] is used as the host and ar[1] as the port, so the token must hold both, separated
        // by ':'.
        ar=charutil.getSubStringArray(TMainWin.Application.getTokenValue("AspectServerIP2"),':', true);
        // On the server only the host is replaced; the port still comes from AspectServerIP2.
        if (MainWin.isRunningOnServer()){
            ar[0]=TMainWin.Application.getTokenValue("AspectServerIP1a");
        }

        MainWin.appendToLog("TScriptSocket", "openDirectSocket", Thread.currentThread(), null, 3, "Notification Client: Opening direct socket alternate: " + ar[0] + ".  Attempts this hour: " + getConnectionAttempts());
        try {
            addr=InetAddress.getByName(ar[0]);
            System.out.println("openDirectSocketAlt addr=" + addr);
            // An unconnected Socket is created first so that connect can take a timeout. Both the
            // connect timeout and the read timeout are 60 * 1000 = 60,000 ms.
            socket=new Socket();

            SocketAddress sockaddress = new InetSocketAddress(addr, charutil.ival(ar[1]));
            socket.setSoTimeout(60 * 1000);
            socket.connect(sockaddress,60 * 1000);
            System.out.println("openDirectSocketAlt socket connected");

            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(32768);
            socket.setSendBufferSize(32768);
            socket.setTrafficClass(8+16);  //note, 8 = max throughput;  16 = min delay
            socketOutputStream=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            socketInputStream=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            HttpRequest=new THttpRequest(socket);
            HttpResponse=new THttpResponse(socket);

            // Query string for the login request: the application's hash id and the value from
            // TNotification.encryptPassword.
            argsbase="Network=GreenLight&ID=socketConnect&HashId=" + TMainWin.Application.getAspectHashID() + "&pw=" + TNotification.encryptPassword();
            String args=argsbase;
            System.out.println("openDirectSocketAlt args=" + args);
            setRequestArguments(args);
            // Method code 1 is GET, matching the mapping in setRequestMethod(String).
            setRequestMethod(1);
            setRequestURI("/");
            setRequestHttpVersion("HTTP/1.1");
            setRequestHeaderValue("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");
            setRequestHeaderValue("accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            setRequestHeaderValue("accept-encoding","gzip");
            setRequestHeaderValue("CONNECTION", "keep-alive");
            setRequestHeaderValue("KEEP-ALIVE", "300");
            setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us,en;q=0.5");
            setRequestHeaderValue("ACCEPT-CHARSET", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            // The strings returned by sendRequest and getResponse are not used further. After
            // getResponse has read the reply, only the response code and body matter.
            strResponse=sendRequest();
            strResponse=getResponse();
            int intResponseCode=getResponseCode();
            String s="";
            // Accepted codes: 0, 200 and 300–399. Example: 302 updates the success time, while 404
            // is only logged and the connection is still kept.
            if (intResponseCode==0 || intResponseCode==200 || (intResponseCode>=300 && intResponseCode<=399)){
                tLastOpenDirectSocketSuccess=new Date().getTime();  //update last success
            } else {
                s="Error in openDirectSocketAlt1.  Http response code " + intResponseCode;
                MainWin.appendToLog("TScriptSocket", "openDirectSocket", Thread.currentThread(), null, 4, s);
            }
            // A gzip body is decompressed with ziputil; any other body is mapped one byte to one
            // char. equalsIgnoreCase needs getResponseHeaderValue to return a non-null value when
            // the header is absent.
            if (getResponseHeaderValue("content-encoding").equalsIgnoreCase("gzip")){
                byte[] responsebytes = getResponseContentBytes();
                strResponse = ziputil.gunzipString(responsebytes);
                MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 3, "\tNotification Client: Direct socket alt result1: [" + strResponse  + "] intResponseCode=" + intResponseCode);
            }else{
                strResponse = getResponseContent();
                MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 3, "\tNotification Client: Direct socket alt result2: [" + strResponse  + "] intResponseCode=" + intResponseCode);
            }
        } catch (UnknownHostException eun) {
            MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 4, "Error in openDirectSocketAlt2: " + eun.toString());
            return null;
        } catch (IOException io){
            MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 4, "Error in openDirectSocketAlt3: " + io.toString());
            try {
                if (socket!=null) socket.close();
            } catch (IOException ignored){
            }
            return null;
        }
        return socket;
    }//end openDirectSocketAlt



    // Primary connect path. It records the attempt, resolves host:port from AspectServerIP1 or the
    // local override, closes any socket already held, and opens a TLS socket with the default SSL
    // factory. It then sends the login GET. A zero response code or a non-TLS IOException hands
    // off to openDirectSocketAlt, whose result, possibly null, becomes this.socket.
    public Socket openDirectSocket() {
        countOpenDirectSocket++;
        dtLastOpenDirectSocket=new Date();
        InetAddress addr=null;
        String strResponse="";
        String strIP="";
        String[] ar;
        // Counted before any connection work, so failed attempts are included in the hourly total.
        updateConnectionAttempts();
        strIP=TMainWin.Application.getTokenValue("AspectServerIP1");
        // With the -local argument and development mode 0, the connection goes to this machine's
        // IP on port 4447 instead.
        if (Aspect.getArg("-local")!=null && TMainWin.Application.getDevelopmentMode()==0){
            System.out.println("************* openDirectSocket: Using local connection for direct connect **************");
            strIP=netutil.getLocalIP() + ":4447";
        }

        ar=charutil.getSubStringArray(strIP,':', true);
        // On the server the host comes from AspectServerIP1a, but the port still comes from the
        // chosen address string.
        if (MainWin.isRunningOnServer()){
            ar[0]=TMainWin.Application.getTokenValue("AspectServerIP1a");
        }

        MainWin.appendToLog("TScriptSocket", "openDirectSocket", Thread.currentThread(), null, 3, "Notification Client: Opening direct socket: " + ar[0] + ":" + ar[1] + ".  Attempts this hour: " + getConnectionAttempts());
        // The old streams and socket are closed before being replaced. If a close throws, the
        // fields are reassigned below anyway.
        if (socket!=null) {
            try {
                socketOutputStream.close();
                socketInputStream.close();
                socket.close();
                socket=null;
            } catch (Exception e){
                System.out.println("Error closing socket: " + e);
            }
        }
        try {

            addr=InetAddress.getByName(ar[0]);
            // createSocket(addr, port) connects immediately with no separate connect timeout. The
            // cast holds because the default HTTPS factory makes SSLSocket instances.
            socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(addr, charutil.ival(ar[1]));
            // Set before the handshake so that the handshake's reads are also limited to 60,000
            // ms.
            socket.setSoTimeout(60 * 1000);
            ((SSLSocket)socket).startHandshake();
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setReceiveBufferSize(32768);
            socket.setSendBufferSize(32768);
            socket.setTrafficClass(8+16);  //note, 8 = max throughput;  16 = min delay
            socketOutputStream=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            socketInputStream=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            HttpRequest=new THttpRequest(socket);
            HttpResponse=new THttpResponse(socket);

            String args= "Network=GreenLight&ID=socketConnect&HashId=" + TMainWin.Application.getAspectHashID() + "&pw=" + TNotification.encryptPassword();
            setRequestArguments(args);
            setRequestMethod(1);
            setRequestURI("/");
            setRequestHttpVersion("HTTP/1.1");
            setRequestHeaderValue("user-agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");
            setRequestHeaderValue("accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            setRequestHeaderValue("accept-encoding","gzip");
            setRequestHeaderValue("CONNECTION", "keep-alive");
            setRequestHeaderValue("KEEP-ALIVE", "300");
            setRequestHeaderValue("ACCEPT-LANGUAGE", "en-us,en;q=0.5");
            setRequestHeaderValue("ACCEPT-CHARSET", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
            strResponse=sendRequest();
            strResponse=getResponse();
            int intResponseCode=getResponseCode();
            String s="";
            // A code of 0 is taken as no usable reply. The TLS socket is closed and the alternate
            // plain path is tried; its socket, or null, is returned and stored.
            if (intResponseCode==0){
                s="Error in openDirectSocket. intResponseCode=" + intResponseCode;
                MainWin.appendToLog("TScriptSocket", "openDirectSocket", Thread.currentThread(), null, 4, s);
                try {
                    socket.close();
                } catch (IOException ignored){
                }
                socket=openDirectSocketAlt();
                return socket;
            }
            // Example: 200 or 301 record the success time, while 500 is logged and the socket is
            // still returned.
            if (intResponseCode==0 || intResponseCode==200 || (intResponseCode>=300 && intResponseCode<=399)){
                tLastOpenDirectSocketSuccess=new Date().getTime();  //update last success
            } else {
                s="Error in openDirectSocket1.  Http response code " + intResponseCode;
                MainWin.appendToLog("TScriptSocket", "openDirectSocket", Thread.currentThread(), null, 4, s);
            }
            if (getResponseHeaderValue("content-encoding").equalsIgnoreCase("gzip")){
                byte[] responsebytes = getResponseContentBytes();
                strResponse = ziputil.gunzipString(responsebytes);
                MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 3, "\tNotification Client: Direct socket result1: [" + strResponse  + "] intResponseCode=" + intResponseCode);
            }else{
                strResponse = getResponseContent();
                MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 3, "\tNotification Client: Direct socket result2: [" + strResponse  + "] intResponseCode=" + intResponseCode);
            }
            // The same object is also kept in this.socket for the read and write methods.
            return (SSLSocket)socket;
        } catch (UnknownHostException eun) {
            MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 4, "Error in openDirectSocket2: " + eun.toString());
            return null;
        } catch (SSLException ssl){
            MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 4, "Error in openDirectSocket4: " + ssl.toString());
            try {
                if (socket!=null) socket.close();
            } catch (IOException ignored){
            }
            return null;
        } catch (IOException io){
            MainWin.appendToLog("TScriptSocket", "applyFunction", Thread.currentThread(), null, 4, "Error in openDirectSocket3: " + io.toString());
            socket=openDirectSocketAlt();
            return socket;
        }
    }//end openDirectSocket


    // Returns true both when no socket has been made and when it has been closed.
    public boolean isClosed(){
        if (socket==null) return true;
        return socket.isClosed();
    }//end isClosed



    public void setDisposeOnClose(boolean bool) {
        DisposeOnClose=bool;
    }//end


    // getRemoteSocketAddress gives null on an unconnected socket, which fails the instanceof test,
    // so "" is returned. The socket field itself must be non-null.
    public String getRemoteIP() {
        SocketAddress sa=socket.getRemoteSocketAddress();
        String strRemoteIP="";
        if (sa instanceof InetSocketAddress){
            strRemoteIP=((InetSocketAddress)sa).getAddress().getHostAddress();
        }
        return strRemoteIP;
    }


    // Socket.getPort returns 0 when the socket is not connected.
    public int getRemotePort() {
        return socket.getPort();
    }


    // One reused builder holds the status of the last operation: "Ok" on success or the exception
    // text on failure.
    public void setLastMessage(String msg){
        strErrorMsg.setLength(0);
        strErrorMsg.append(msg);
    }//end setLastMessage


    public String getLastMessage(){
        return strErrorMsg.toString();
    }//end getLastMessage


    // A value of 0 means reads block without limit. Any failure, including a missing socket,
    // returns false and stores the exception text.
    public boolean setTimeout(int milliseconds){
        try {
            socket.setSoTimeout(milliseconds);
            setLastMessage("Ok");
            return true;
        } catch (Exception ex){
            setLastMessage(ex.toString());
            return false;
        }
    }//end setTimeout


    // The return value of HttpRequest.receive() becomes the last message.
    public void getRequest(){
        setLastMessage(HttpRequest.receive());
    }//end getRequest


    public String getRequestHeaderValue(String name){
        return HttpRequest.getHeaderValue(name);
    }//end getRequestHeaderValue


    public String getRequestURI(){
        return HttpRequest.getURI();
    }//end getRequestURI


    // Each byte becomes one char through a signed cast. Bytes 0–127 map to ASCII, but a byte such
    // as 0xE9 (-23) becomes U+FFE9, not U+00E9.
    public String getRequestContent() {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = HttpRequest.getContent();
        if (bytes==null) return "";
        for (int i=0;i<bytes.length;i++){
            sb.append((char)bytes[i]);
        }
        return sb.toString();
    }


    public int getRequestContentLength() {
        return HttpRequest.getContentLength();
    }//end getRequestContentLength


    // Unlike the other request getters, this one returns null instead of throwing when no
    // HttpRequest exists.
    public String getRequestArgumentValue(String name) {
        if (HttpRequest==null)return null;
        String strVal = HttpRequest.getArgumentValue(name);
        return strVal;
    }//end getRequestArgumentValue


    public String getRequestArguments() {
        return HttpRequest.getArguments();
    }//end getRequestArguments


    public String getRequestHeaders() {
        return HttpRequest.getHeaders();
    }//end getRequestHeaders


    // Counts every call before reading the response through HttpResponse.
    public String getResponse(){
        cGetResponse++;
        return HttpResponse.receive();
    }//end getResponse


    public int getResponseCode(){
        return HttpResponse.getResponseCode();
    }//end getResponseCode


    public String getResponseCodeText(){
        return HttpResponse.getResponseCodeText();
    }//end getResponseCodeText


    public byte[] getResponseContentBytes(){
        return HttpResponse.getContent();
    }//end getResponseContentBytes


    // Byte-to-char mapping with the same signed cast as getRequestContent. A null body gives "".
    public String getResponseContent(){
        byte[] bytes = HttpResponse.getContent();
        if (bytes==null) return "";
        StringBuilder sb= new StringBuilder();
        for(int i=0;i<bytes.length;i++){
            sb.append((char)bytes[i]);
        }
        return sb.toString();
    }//end getResponseContent


    public int getResponseContentLength() {
        return HttpResponse.getContentLength();
    }//end getResponseContentLength


    public String getResponseHeaderValue(String name){
        return HttpResponse.getHeaderValue(name);
    }//end getResponseHeaderValue


    public String getResponseHeaders() {
        return HttpResponse.getHeaders();
    }//end getResponseHeaders


    // Counts every call, including the ones made during openDirectSocket.
    public String sendRequest(){
        cSendRequest++;
        return HttpRequest.send();
    }//end sendRequest


    public String sendResponse(){
        cSendResponse++;
        return HttpResponse.send();
    }//end sendResponse


    public String setRequestArgValue(String name, String value) {
        HttpRequest.setArgumentValue(name, value);
        return "ok";
    }//end setRequestArgValue


    public String setRequestArgs(String args){
        HttpRequest.setArguments(args);
        return "ok";
    }//end setRequestArgs


    // Codes used here: 1 GET, 2 POST, 3 HEAD.
    public String setRequestMethod(int method) {
        HttpRequest.setMethod(method);
        return "ok";
    }//end setRequestMethod


    // Matching ignores case. An unknown name leaves the method unchanged and returns "Invalid
    // request method" instead of "ok".
    public String setRequestMethod(String strMethod){
        if (strMethod.equalsIgnoreCase("GET")){
            HttpRequest.setMethod(1);
        } else if (strMethod.equalsIgnoreCase("POST")){
            HttpRequest.setMethod(2);
        } else if (strMethod.equalsIgnoreCase("HEAD")){
            HttpRequest.setMethod(3);
        } else {
            return "Invalid request method";
        }
        return "ok";
    }//end setRequestMethod


    public String setRequestURI(String uri){
        HttpRequest.setURI(uri);
        return "ok";
    }//end setRequestURI


    public String setRequestHttpVersion(String ver){
        HttpRequest.setHttpVersion(ver);
        return "ok";
    }//end setRequestHttpVersion


    public String setRequestHeaders(String hdrs){
        HttpRequest.setHeaders(hdrs);
        return "ok";
    }//end setRequestHeaders


    public String setRequestHeaderValue(String name, String Value){
        HttpRequest.setHeaderValue(name, Value);
        return "ok";
    }//end setRequestHeaderValue


    // Same effect as setRequestArgs, with no return value.
    public void setRequestArguments(String argList){
        HttpRequest.setArguments(argList);
    }


    // Keeps only the low 8 bits of each char. Example: 'é' (U+00E9) becomes 0xE9, while '€'
    // (U+20AC) becomes 0xAC.
    public String setRequestContent(String Content){
        byte[] bytes=new byte[Content.length()];
        for (int i=0;i<Content.length();i++){
            bytes[i]=(byte)Content.charAt(i);
        }
        HttpRequest.setContent(bytes);
        return "ok";
    }//end setRequestContent




    public void setResponseHttpVersion(String ver){
        HttpResponse.setHttpVersion(ver);
    }//end setResponseHttpVersion


    // The code arrives as text and is converted with charutil.ival before being stored.
    public void setResponseCode(String code){
        HttpResponse.setResponseCode(charutil.ival(code));
    }//end setResponseCode


    public void setResponseCodeText(String text){
        HttpResponse.setResponseCodeText(text);
    }//end setResponseCodeText



    // Chars are truncated to their low 8 bits, as in setRequestContent.
    public void setResponseContent(String content){
        byte[] bytes=new byte[content.length()];
        for (int i=0;i<content.length();i++){
            bytes[i]=(byte)content.charAt(i);
        }
        HttpResponse.setContent(bytes);
    }//end setResponseContent


    public void setResponseHeaderValue(String name, String Value){
        HttpResponse.setHeaderValue(name, Value);
    }//end setResponseHeaderValue




    // Synchronized so a flush cannot interleave with a write in progress in another synchronized
    // method.
    public synchronized void flush(){
        try {
            socketOutputStream.flush();
        } catch (Exception ex){
            setLastMessage(ex.toString());
        }
    }//end flush



    // DataOutputStream writes the int as 4 big-endian bytes. With Flush false they stay in the
    // buffer, which lets writeZipString send the length and body together.
    public synchronized boolean writeInt(int i, boolean Flush){
        try {
            socketOutputStream.writeInt(i);
            if (Flush){
                socketOutputStream.flush();
            }
            setLastMessage("Ok");
            tmLastWrite = new Date().getTime();
            return true;
        } catch (Exception ex){
            setLastMessage(ex.toString());
            return false;
        }
    }//end writeInt



    // Blocks up to the socket's read timeout. On any failure it returns 0, which looks like a real
    // zero, so callers must check getLastMessage for "Ok".
    public synchronized int readInt() {
        try {
            int i = socketInputStream.readInt();
            setLastMessage("Ok");
            tmLastRead = new Date().getTime();
            return i;
        } catch (Exception ex){
            MainWin.appendToLog("TFormulaEvaluator", "TScriptSocket.readInt", Thread.currentThread(), ex, 4, "Error in socket.readInt(): " + ex.toString());
            setLastMessage(ex.toString());
            return 0;
        }
    }//end readInt



    // Same as the three-argument form without the round-trip check.
    public synchronized boolean writeZipString(String zipstring, boolean Flush){
        return writeZipString(zipstring, Flush, false);
    }

    // Frame format shared with readZipString: a 4-byte big-endian length, then that many gzip
    // bytes. With TestBeforeSend, the compressed bytes are unzipped and compared first; a mismatch
    // is printed but the write still proceeds.
    public synchronized boolean writeZipString(String zipstring, boolean Flush, boolean TestBeforeSend){
        final boolean DEBUG = TNotification.DebugNotifications;
        int i,len,buflen,buf_start,buf_stop;

        if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket writeZipString started");
        byte[] ZipContent =  ziputil.gzipString(zipstring);
        len=ZipContent.length;
        if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket len=" + len);
        if (TestBeforeSend) {
            String TestUnzip = "";
            try {
                TestUnzip = ziputil.gunzipString(ZipContent);
            } catch (Exception ignored) {
                System.out.println("TScriptSocket.writeZipString: error unzipping string for confirmation");
                System.out.println("String=" + zipstring);
            }
            if (!TestUnzip.equals(zipstring)){
                System.out.println("TScriptSocket.writeZipString ERROR in zip operation");
            }
            System.out.println("TScriptSocket writeZipString zip content confirmed.  Writing " + len + " bytes");
        }

        try {
            // If the compressed length exceeds the send buffer, len+4 is requested, capped at
            // 16*32768 = 524,288. Example: len 100,000 asks for 100,004; len 600,000 asks for
            // 524,288. The size is read back because the system may grant a different value.
            buflen=socket.getSendBufferSize();
            if (len>buflen){
                i=len+4; //add space for len
                if (i>(16*32768)) i=(16*32768);
                socket.setSendBufferSize(i);
                buflen=socket.getSendBufferSize();
            }
            //write the length of the string to follow
            if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket calling writeInt");
            // Reentrant on the same monitor. A failure here returns false and keeps writeInt's
            // message.
            if (!writeInt(len, false)) return false;

            //write the zip content
            if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket writing buffer started");
            buf_start=0;
            if (len>0){
                do {
                    // Chunks are at most buflen-4 bytes. Example: len 70,000 with buflen 32,768
                    // writes 32,764, then 32,764, then 4,472.
                    buf_stop=Math.min(len-buf_start, buflen-4);
                    socketOutputStream.write(ZipContent,buf_start,buf_stop);
                    buf_start+=buf_stop;
                    try {
                        Thread.yield();
                    } catch(Exception ignored){
                    }
                    if (DEBUG) {
                        MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket writing buffer BufStart=" + buf_start);
                    }

                } while (buf_start<len);  //we still have data to write
            }
            if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket writing buffer complete");

            if (Flush){
                if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket flushing buffer");
                socketOutputStream.flush();
                socketOutputStream.flush();
            }
            setLastMessage("Ok");
            tmLastWrite = new Date().getTime();
            if (DEBUG) MainWin.appendToLog("TScriptSocket", "sendNotifications", Thread.currentThread(), null, 3, "Notification Client: TScriptSocket complete");
            return true;
        } catch (Exception ex){
            System.out.println("Error in writeZipString: " + ex.toString());
            setLastMessage(ex.toString());
            return false;
        }
    }//end writezip



    // Reads one frame written by writeZipString. It first waits up to two minutes for a
    // non-negative length, then rejects lengths over 20 MB by draining input. Otherwise it reads
    // exactly len bytes and gunzips them. Every failure returns "", so callers tell an error from
    // an empty string by getLastMessage.
    public synchronized String readZipString(boolean Logging){
        String result="";
        byte[] ZipContent;
        int i, len, bytesread, buflen, buf_start, buf_read;
        long tm1, tm2, tmStart;

        // len starts at -1, so the loop runs until a readInt succeeds with a value of 0 or more.
        len=-1;
        tmStart = new Date().getTime();
        if (Logging) MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "readZipString waiting for len");
        // Exceptions such as read timeouts are swallowed and the read retried until 1000*60*2 =
        // 120,000 ms have passed since tmStart. On a closed stream readInt keeps throwing, so the
        // loop runs for the full two minutes.
        do{  //wait for len
            try {
                len=socketInputStream.readInt();
                Thread.yield();
                // About one pass in ten also sleeps 1 ms.
                if (Math.random()<0.1){
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored){
                    }
                }
            } catch (Exception ignored){

            }
        } while (len<0 && (new Date().getTime()-tmStart)<1000*60*2);
        if (Logging) MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "readZipString got len=" + len);
        if (len<0){
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Error: Timeout in readZipString()");
            setLastMessage("Error: Timeout in readZipString()");
            return "";
        }
        // 20*1024*1024 = 20,971,520 bytes. The drain reads up to 1,023 bytes at a time and stops
        // only when a read returns 0 or -1 or throws, for example on the read timeout.
        if (len>1024*1024*20){  //20 MB is way too big
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Error: Len is invalid in readZipString().  Len=" + len);
            setLastMessage("Error: Len is invalid in readZipString()");
            //discard the pending input
            bytesread=0;
            byte[] tmp=new byte[1024];
            do {
                try {
                    bytesread=socketInputStream.read(tmp, 0, tmp.length-1);
                } catch (Exception ignored){
                    bytesread=-1;
                }
            } while (bytesread>0);
            return "";
        }

        try {
            // the size of the incoming buffer
            buflen=socket.getReceiveBufferSize();

            // Sized exactly to the announced length, so the loop below ends when every byte has
            // arrived.
            ZipContent=new byte[len];
            bytesread=0;
            tm1= new Date().getTime();
            do {
                buf_start=0;
                // buf_start is always 0, so the offset is bytesread, and each read asks for at
                // most the receive buffer size.
                buf_read=Math.min(len-bytesread, buflen);
                i=socketInputStream.read(ZipContent,buf_start+bytesread,buf_read);
                // End of stream before len bytes ends the frame with an error instead of looping
                // on -1.
                if (i<0) throw new EOFException("Connection closed in readZipString");
                bytesread+=i;
                tm2 = new Date().getTime();
                // Prints progress at most once every 3,000 ms.
                if ((tm2-tm1)>(1000*3)){
                    System.out.println("TScriptSocket waiting in readZipString Bytes read: " + bytesread + " of " + len);
                    tm1=tm2;
                }
                Thread.yield();
                if (Math.random()<0.1){
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored){
                    }
                }
            } while (bytesread<len);

            setLastMessage("Ok");
            tmLastRead = new Date().getTime();
            if (Logging) MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "readZipString got " + bytesread + " bytes.  Unzipping string");
            // Despite its name, zippedstring holds the decompressed text.
            String zippedstring=ziputil.gunzipString(ZipContent);
            if (Logging) MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "readZipString len of unzipped string=" + zippedstring.length());
            result=zippedstring;
        } catch (Exception ex){
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), ex, 4, "Error in readZipString: " + ex.toString());
            setLastMessage(ex.toString());
            result="";
        }
        return result;
    }//readZipString


    // Sends raw bytes with no length prefix, keeping the low 8 bits of each char. The buffer is
    // grown to len, not len+4, with the same 524,288 cap. Chunks are buflen-4 bytes, as in
    // writeZipString.
    public synchronized boolean writeString(String str, boolean Flush){
        byte[] strContent;
        int i, len, buflen,buf_start,buf_end;
        try{
            len=str.length();
            strContent=new byte[len];
            for (i=0;i<len;i++){
                strContent[i]=(byte)str.charAt(i);
            }
            buflen=socket.getSendBufferSize();
            if (len>buflen){  //make sure the buffer is large enough to write the string
                i=len;
                if (i>(16*32768)) i=(16*32768);  //max = 0.5 meg
                socket.setSendBufferSize(i);
                buflen=socket.getSendBufferSize();
            }
            if (len>0){
                buf_start=0;
                do {
                    buf_end=Math.min(len-buf_start, buflen-4);  //never send more than what is left
                    socketOutputStream.write(strContent,buf_start,buf_end);
                    buf_start+=buf_end;
                    try {
                        Thread.yield();
                    } catch(Exception ignored){
                    }
                } while (buf_start<len);  //if any bytes left to write, write them
            }
            if (Flush)socketOutputStream.flush();
        } catch (Exception ex){
            System.out.println("TFormulaEvaluator.socket writeString: " + ex.toString());
            setLastMessage(ex.toString());
            return false;
        }
        tmLastWrite = new Date().getTime();
        setLastMessage("Ok");
        return true;
    }//end writestring


    // Reads exactly len raw bytes, such as the body following a writeString. The array is created
    // before the try, so a negative len throws NegativeArraySizeException to the caller instead of
    // returning "".
    public synchronized String readString(int len) {
        byte[] strcontent=new byte[len];
        StringBuilder sb=new StringBuilder();
        int i, buflen, bytesread2, bytesread, buf_start, buf_read;
        try {
            // the size of the incoming buffer
            buflen=socket.getReceiveBufferSize();
            bytesread=0;
            do {
                buf_start=0;
                // Requests at most the receive buffer size, placed at offset bytesread.
                buf_read=Math.min(len-bytesread, buflen);
                bytesread2=socketInputStream.read(strcontent,buf_start+bytesread,buf_read);
                bytesread+=bytesread2;
                try{
                    Thread.yield();
                } catch(Exception ignored){
                }
                //sleep briefly on about 10% of the passes
                if (Math.random()<0.10){
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored){
                    }
                }
            } while (bytesread<len);

            // Uses the same signed byte-to-char cast as getRequestContent.
            for(i=0;i<bytesread;i++){
                sb.append((char)strcontent[i]);
            }
            String s=sb.toString();
            setLastMessage("Ok");
            tmLastRead = new Date().getTime();
            return s;
        } catch (Exception ex){
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), ex, 4, "Error in readString: " + ex.toString());
            setLastMessage(ex.toString());
            return "";
        }
    }//end readString



    // Streams the file's raw bytes with no length prefix, flushing after each chunk, until
    // RandomAccessFile.read returns -1. The receiver learns the byte count separately, for example
    // through the len argument of writeToFile. It returns "File not found", the exception text, or
    // "ok".
    public synchronized String sendFile(String filename){
        int buflen, len, BytesSent=0;
        long tm1, tm2;
        bInSendFile=true;
        String fname=filename;
        TFile f=new TFile(filename);
        if (!f.exists()){
            bInSendFile=false;
            return  "File not found";
        }
        len = (int)f.getContentLength();
        RandomAccessFile rf=null;
        try {
            // Sets the socket's read timeout to 120,000 ms for later reads as well; it is not
            // restored afterwards.
            socket.setSoTimeout(1000 * 60 * 2);  //set timeout to 2 minutes
            // Chunks of up to 32,767 bytes. A 100,000-byte file goes out as three full chunks and
            // one of 1,699 bytes.
            buflen=32767;
            byte[] buffer=new byte[buflen];
            rf=new RandomAccessFile(fname,"r");
            int l;
            tm1 = new Date().getTime();
            do {
                //read bytes from the file
                l=rf.read(buffer);
                if (l>0){
                    //write the bytes out
                    socketOutputStream.write(buffer, 0, l);
                    socketOutputStream.flush();
                    BytesSent+=l;
                }
                tm2 = new Date().getTime();
                // Prints progress at most once every 3,000 ms.
                if ((tm2-tm1)>(1000*3)){
                    System.out.println("TScriptSocket waiting in sendFile: " + filename + " Sent " + BytesSent + " of " + rf.length());
                    tm1=tm2;
                }
                Thread.yield();
                if (Math.random()<0.1){
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored){
                    }
                }
            } while (l>=0);
            rf.close();
            setLastMessage("Ok");
        } catch (Exception ex){
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), ex, 4, "Error in socketSendFile: " + ex.toString());
            if (rf!=null){
                try {
                    rf.close();
                } catch (IOException ignored){
                }
            }
            setLastMessage(ex.toString());
            bInSendFile=false;
            return ex.toString();
        }
        bInSendFile=false;
        return "ok";
    }//end sendFile




    // Receives exactly len bytes into filename, replacing any existing file. It returns the byte
    // count, or -1 on error or early end of stream. If the stream ends early, the partly written
    // file is left on disk.
    public synchronized long writeToFile(String filename, int len){
        int BufPtr,l, buflen;
        bInWriteToFile=true;
        WriteToFileBytesReceived=0;
        WriteToFileName=filename;
        WriteToFileLen=len;
        try {
            buflen=8192;
            byte[] buffer=new byte[buflen];
            // buflen is replaced but the buffer stays 8,192 bytes, so each read asks for at most
            // 8,192. Example: len 20,000 takes at least three reads, such as 8,192 + 8,192 +
            // 3,616.
            buflen = socket.getReceiveBufferSize();
            TFile f = new TFile(filename);
            f.validatePathToFile(true);
            if (f.exists()) f.delete();
            // Mode "rwd" makes each write to the file's content reach the storage device before
            // returning.
            RandomAccessFile rf=new RandomAccessFile(filename,"rwd");
            int NumBytesRead=0;
            BufPtr=0;
            int soTimeout=socket.getSoTimeout();
            // Only timeouts above 120,000 ms are lowered. Example: 300,000 becomes 120,000, while
            // 0, meaning no limit, is left as is.
            if (soTimeout<0 || soTimeout>1000*60*2){
                socket.setSoTimeout(1000 * 60 * 2);  //set timeout to 2 minutes
            }
            do {
                l = Math.min(len - NumBytesRead, buffer.length);
                l = socketInputStream.read(buffer, BufPtr, l);
                // The file is closed before the exception is thrown, and the catch below turns it
                // into -1.
                if (l < 0) {
                    rf.close();
                    throw new EOFException("Connection closed in writeToFile");
                }
                NumBytesRead += l;
                WriteToFileBytesReceived=NumBytesRead;
                if (l >= 0) {
                    rf.write(buffer, BufPtr, l);
                }
                try{
                    Thread.yield();
                } catch(Exception ignored){
                }
            } while (NumBytesRead<len);
            rf.close();
            setLastMessage("Ok");
            bInWriteToFile=false;
            return NumBytesRead;
        } catch (Exception ex){
            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), ex, 4, "Error in writeToFile: " + ex.toString());
            setLastMessage(ex.toString());
            bInWriteToFile=false;
            return -1;
        }
    }//end writeToFile



    // Returns bytes up to a line feed with CR and LF removed; "abc\r\n" gives "abc". Reading also
    // stops once no byte is immediately available, so a line arriving in pieces can come back
    // early. The text is decoded with the platform default charset.
    public synchronized String readLine(){
        byte ch=0;
        int i=0,size=8192;
        byte[] linecontent=new byte[size];
        try {
            do {
                // Blocks for the first byte up to the read timeout. End of stream throws, and the
                // method returns "".
                ch=socketInputStream.readByte();
                if (ch!=10 && ch!=13){  //don't include LineFeed and CR
                    linecontent[i]=ch;
                    i++;
                    // When all 8,192 slots are filled, the full array and the 8,192 increment are
                    // passed to charutil.arrayGrow, and reading continues into its result.
                    if (i==linecontent.length){
                        //grow it
                        linecontent=(byte[])charutil.arrayGrow(linecontent, size);
                    }
                }
            } while (ch!=10 && socketInputStream.available()>0);  //if no more data, end
            //note: we keep reading until end of line or until no more data is available
            setLastMessage("Ok");
            tmLastRead = new Date().getTime();
            return new String(linecontent, 0, i);
        } catch (Exception ex){
            setLastMessage(ex.toString());
            return "";
        }
    }//end readLine



}//end class
