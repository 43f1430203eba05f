/*
 * Opens SFTP connections with JSch to download, delete or list remote files. Each operation calls
 * setupJsch2024 to get a connected session, then opens an "sftp" channel, connects it, makes one
 * call and closes the channel and session. Failures are printed and turned into a false result or
 * an empty array rather than thrown, so callers only see success or failure. The shorter overloads
 * pass empty strings for the key path and passphrase, which gives a password-only login.
 */
package utility.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Vector;

public class jsch {
public jsch() { } 
/**
 * Builds and connects a session. keypath and password must be non-null because their lengths are
 * read, and an empty string skips that credential, so a key, a password or both can be used. The
 * connect timeout is 30000 milliseconds, and an authentication or network failure throws
 * JSchException to the caller.
 */
public  static Session setupJsch2024(String server, String username, String password, String keypath, String passphrase) throws JSchException { 
    JSch jsch=new JSch();                   
    System.out.println("created jsch");
    if (keypath.length()>0) {                        
        jsch.addIdentity(keypath,passphrase);
        System.out.println("addIdentity " + keypath);
    }                
    Session jschSession = jsch.getSession(username, server);
    System.out.println("got session");
    jschSession.setConfig("StrictHostKeyChecking", "no");
    System.out.println("setConfig");
    if (password.length()>0) {
      System.out.println("set password");
      jschSession.setPassword(password);
    }
    //Connecting the jschSession
    jschSession.connect(30000);
    System.out.println("jschSession connected");
    return jschSession;
}
/**
 * Password-only download that delegates with an empty key path and passphrase.
 */
public  static Boolean downloadFile(String server, String username, String password, String remotedir, String remotefile, String localfile) {
                return jsch.downloadFile(server,username,password,remotedir,remotefile,localfile , "" , "");
}
public  static Boolean downloadFile(String server, String username, String password, String remotedir, String remotefile, String localfile, String keypath, String passphrase) {
  Session jschSession = null;
  try { 
    jschSession = jsch.setupJsch2024(server,username,password,keypath,passphrase);
    //get sftp jschChannel
    Channel jschChannel = jschSession.openChannel("sftp");
    ChannelSftp sftpChannel=(ChannelSftp) jschChannel;
    System.out.println("downloadFile: calling connect");
    sftpChannel.connect();
    // Changes into remotedir first so that remotefile is resolved relative to it; get writes to
    // the local path localfile.
    sftpChannel.cd(remotedir);
    sftpChannel.get(remotefile,localfile);
    sftpChannel.exit();
    jschSession.disconnect();
    return Boolean.valueOf(true);
  }
  catch( Exception e )
  {
    System.out.println("Error: " + e.toString());
    return Boolean.valueOf(false);
  }
  finally {
    // The finally block disconnects on every exit, including when a channel step throws after the
    // session exists; on success the session has already been disconnected once above.
    if (jschSession != null) jschSession.disconnect();
  }
  }
  /**
   * Deletes one file; no key path is accepted, so the login uses the password only.
   */
  public  static Boolean deleteFile(String server,String username,String password,String remotedir,String remotefile) {
  Session jschSession = null;
  try { 
    jschSession = jsch.setupJsch2024(server,username,password,"","");
    //get sftp jschChannel
    ChannelSftp sftpChannel=(ChannelSftp) jschSession.openChannel("sftp");
    System.out.println("deletefile: calling connect");
    sftpChannel.connect();
    sftpChannel.cd(remotedir);
    sftpChannel.rm(remotefile);
    sftpChannel.exit();
    jschSession.disconnect();
    return Boolean.valueOf(true);
  }
  catch( Exception e )
  {
    System.out.println("Error: " + e.toString());
    return Boolean.valueOf(false);
  }
  finally {
    if (jschSession != null) jschSession.disconnect();
  }
  }
public  static String[] listfiles(String remoteHost,String username, String password,String dir) {
              System.out.println("remoteHost: " + remoteHost);
              System.out.println("username: " + username);
              // Masks the password in the log: a non-empty password prints as four asterisks, a
              // null or empty one as nothing.
              System.out.println("password: " + (password != null && password.length() > 0 ? "****" : ""));
              System.out.println("dir: " + dir);
              return jsch.listfiles(remoteHost,username,password,dir,"","");
}
public  static String[] listfiles(String remoteHost,String username, String password,String dir,String keypath,String passphrase) {
  Session jschSession = null;
  try { 
    System.out.println("listfiles: calling setupJsch");
    jschSession = jsch.setupJsch2024(remoteHost,username,password,keypath,passphrase);
    //get sftp jschChannel
        Channel jschChannel = jschSession.openChannel("sftp");
        ChannelSftp sftpChannel=(ChannelSftp) jschChannel;
        System.out.println("listfiles: calling setupJsch complete");
        System.out.println("listfiles connecting");
        sftpChannel.connect();
        System.out.println("listfiles connected");
        // ls returns a raw Vector of LsEntry objects; only each entry's file name is copied, in
        // the order the server returned them, so attributes such as size are dropped.
        Vector lst = sftpChannel.ls(dir);
        System.out.println(lst.toString());
        String filelist[] = new String[lst.size()];
        for (int i=0;i<lst.size();i++) {
            ChannelSftp.LsEntry v = (ChannelSftp.LsEntry)lst.get(i);  
            filelist[i] = v.getFilename();
        }
        
        sftpChannel.exit();
        jschSession.disconnect();
        return filelist;
      }
  catch (Exception e) {
    System.out.println(e);
    return new String[0];
  }
  finally {
    if (jschSession != null) jschSession.disconnect();
  }
  }
}
