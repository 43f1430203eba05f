/*
 * Carries network settings as public fields: computer name, name-server FTP host, directory,
 * credentials and port.
 */
package networking;

/**
 * Data transfer object for  network settings.
 */
public class TNetworkSettings {
    public String ComputerName;
    public String NameServerFTPHost;
    public String NameServerFTPDirectory;
    public String NameServerFTPUserName;
    public String NameServerFTPPassword;
    public int NameServerPort;
}
