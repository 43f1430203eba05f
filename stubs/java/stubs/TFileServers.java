/*
 * Launcher for the local file servers that stand in for outside FTP and SFTP hosts (utility.ftp.TFtpClient,
 * TDraroTiaFtpTransfer, utility.ftp.jsch). The servers are the registry's: Apache FtpServer and Apache
 * MINA sshd with its SFTP subsystem; this class only starts one of them on 127.0.0.1 with one user whose
 * home is the given folder, and keeps it running.
 *   java stubs.TFileServers ftp  <port> <user> <password> <home>
 *   java stubs.TFileServers sftp <port> <user> <password> <home>
 * TFtpClient and jsch use the standard ports (21 and 22) unless a caller names another.
 */
package stubs;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class TFileServers
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 5)
        {
            System.err.println("usage: TFileServers ftp|sftp <port> <user> <password> <home>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[1]);
        final String user = args[2];
        final String password = args[3];
        File home = new File(args[4]).getAbsoluteFile();
        home.mkdirs();
        if (args[0].equalsIgnoreCase("ftp"))
            startFtp(port, user, password, home);
        else
            startSftp(port, user, password, home);
        System.out.println(args[0] + " server on 127.0.0.1:" + port + ", user " + user + ", home " + home);
        Thread.currentThread().join();
    }

    public static FtpServer startFtp(int port, String user, String password, File home) throws Exception
    {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getPath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(account);
        serverFactory.setUserManager(users);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    public static SshServer startSftp(int port, final String user, final String password, File home) throws Exception
    {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
            Paths.get(System.getProperty("java.io.tmpdir"), "aspect-sftp-hostkey.ser")));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        return sshd;
    }
}
