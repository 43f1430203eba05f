package networking;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Starts two instances of the program from its jar, each with its own home and preferences, and runs
 * the jobs of its own servers on this machine: a client instance whose scheduler opens, at its time, a
 * table window of a file in a server instance's home through the socket driver (FileType 10) served by
 * that instance's driver server and found through its name server, then edits it and closes it; the
 * client's notification link to the server's notification server, which answers it and then refuses it
 * by the payment check (it has no payment record), the server's listener being started by a task of the
 * server's own through a menu action; the server's DNS server answering a query forwarded to a resolver on this machine, which its network monitor
 * lists; the client's copy and zip transport tasks; and a reload of the client's main scheduler asked for
 * as a file-set sync does.
 * Formulas reach an instance through its own local message port (TMultipleInstanceCheck).
 */
public class ServersIT
{
	static final List<Process> started = new ArrayList<>();
	static File client, server;
	static int clientPort, serverPort;
	static long taskTime;

	@BeforeAll
	static void start() throws Exception
	{
		File root = Files.createTempDirectory("serversit").toFile();
		taskTime = System.currentTimeMillis() + 100000;
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		String at = format.format(new Date(taskTime));
		// the client: its own driver server (the socket driver looks names up through it), a package with
		// the remote table of a file in the server's home and its window action; tasks due at the same time,
		// and tasks that then edit the window's second row and close the window
		client = home(root, "client", "itclient1", false, freePort(), "itclient");
		File pkg = new File(client, "aspect/itpkg");
		pkg.mkdirs();
		write(new File(pkg, "drivers.asp"), "10,,,,0,Remote people,Remote_People,Sample,itserver,0,It_People,,0,0,0,0,0,0,0,,10,0,false,,,,0,,0,0,0,0,0,false,,false\r\n");
		write(new File(pkg, "actions.asp"), "10,,,,0,Remote people,Remote_Open,0,5,Remote_People,0,0,0,0\r\n");
		write(new File(client, "aspect/packages.csv"), "\"itpkg\",\"Servers test package\",true,false,1,\"" + pkg + "/\",false,\"\",\"\",\"\"\r\n");
		write(new File(client, "aspect/taskscheduler.csv"), "true,\"open\",,,,,true,0,\"Remote_Open\",,,,," + at + ",0\r\n"
				+ "true,\"marker\",,,,,true,3,,,\"SetTokenValue(\"IT_Marker\",\"ran\")\",,," + at + ",0\r\n"
				+ "true,\"edit\",,,,,true,3,,,\"If(driverGetField(\"$ActiveDriver\",\"City\",2)=\"Helsinki\",drivePutField(\"$ActiveDriver\",\"City\",1,\"Paris\"),false)\",,,"
				+ format.format(new Date(taskTime + 30000)) + ",0\r\ntrue,\"close\",,,,,true,0,\"Aspect_Core_Close_Window\",,,,," + format.format(new Date(taskTime + 60000)) + ",0\r\n"
				+ "true,\"copy\",,,,,true,2,\"ItCopy\",,,,," + at + ",0\r\ntrue,\"zip\",,,,,true,2,\"ItZip\",,,,," + at + ",0\r\n");
		// transports (used, Enabled, ID, Description, TransportMethod, Source, Exclude, Destination) of two files
		File src = new File(client, "src");
		new File(client, "copies").mkdirs();
		src.mkdirs();
		write(new File(src, "r1.txt"), "report one");
		write(new File(src, "r2.txt"), "report two");
		write(new File(client, "aspect/aspecttransport.csv"), "true,true,\"ItCopy\",\"Copy\",1,\"" + src + "/*.txt\",,\"" + client + "/copies/\"\r\n"
				+ "true,true,\"ItZip\",\"Zip\",3,\"" + src + "/*.txt\",,\"" + client + "/reports.zip\"\r\n");
		clientPort = launch(client);
		// the server: the hash ID the program runs its server role under, the name and driver servers, a table
		// of its home, and a task due at the same time that runs the listener's menu action (type 40)
		server = home(root, "server", "mt8mlhuwu", true, freePort(), "itserver");
		File spkg = new File(server, "aspect/itpkg");
		spkg.mkdirs();
		write(new File(spkg, "drivers.asp"), "10,,,,0,People,It_People,Sample,{homedir}people.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false\r\n");
		write(new File(spkg, "actions.asp"), "10,,,,0,Listen,It_Listen,0,40,0,0,0,0,0,,,GreenLight_Client_Listener_Start\r\n");
		write(new File(server, "aspect/packages.csv"), "\"itpkg\",\"Servers test package\",true,false,1,\"" + spkg + "/\",false,\"\",\"\",\"\"\r\n");
		write(new File(server, "aspect/people.csv"), "\"Ada\",\"London\",1\r\n\"Grace\",\"New York\",2\r\n\"Linus\",\"Helsinki\",3\r\n");
		write(new File(server, "aspect/taskscheduler.csv"), "true,\"listen\",,,,,true,0,\"It_Listen\",,,,," + at + ",0\r\n");
		write(new File(server, "aspect/network_monitor_settings.csv"), "\"127.0.0.1\"\r\n");
		serverPort = launch(server);
		waitFor(() -> log(server).contains("Driver server now listening"), 60, "the server's driver server listens");
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (Process p : started)
		{
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void aScheduledTaskRunsAtItsTimeFromTheEnabledScheduler() throws Exception
	{
		if (System.currentTimeMillis() < taskTime - 5000)
			assertEquals("", formula(clientPort, "=GetTokenValue(\"IT_Marker\")"), "the task waits for its time");
		waitFor(() -> formula(clientPort, "=GetTokenValue(\"IT_Marker\")").equals("ran"), 150, "the formula task ran");
		assertTrue(System.currentTimeMillis() >= taskTime);
	}

	@Test
	void aTableOpensThroughTheSocketDriverServedByTheOtherInstanceFoundByTheNameServer() throws Exception
	{
		// the edit task changes the second row only when the window shows the server's third row
		waitFor(() -> read(new File(server, "aspect/people.csv")).contains("\"Grace\",\"Paris\""), 240,
				"the edit in the client's window reached the server's file when the window closed");
		assertTrue(read(new File(server, "aspect/people.csv")).startsWith("\"Ada\",\"London\""));
		assertTrue(log(server).contains("Adding registrant: itserver"), "the driver server registered with the name server");
	}

	@Test
	void aNotificationClientIsAnsweredAndRefusedByThePaymentCheckWithoutAPaymentRecord() throws Exception
	{
		waitFor(() -> log(client).contains("Direct socket result2: [ok] intResponseCode=200"), 120, "the listener answered the client");
		waitFor(() -> serverLog().contains("Access Denied: itclient1"), 60, "the notification server refused the client");
	}

	@Test
	void theDnsServerAnswersAQueryOnItsPortForwardedToAResolverOnThisMachine() throws Exception
	{
		int dnsPort = freePort();
		try (DatagramSocket resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket asker = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			formula(serverPort, "=SetTokenValue(\"DnsServerPort\",\"" + dnsPort + "\")");
			formula(serverPort, "=SetTokenValue(\"DnsForwarderPort\",\"" + resolver.getLocalPort() + "\")");
			assertEquals("true", formula(serverPort, "=opendriver(\"Network_Monitor\",\"NetMon\",\"read\",true)"));
			assertEquals("Ok: DNS server started", formula(serverPort, "=startDnsServer(true)"));
			Thread.sleep(2000);
			byte[] question = {3, 'w', 'w', 'w', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};
			ByteBuffer query = ByteBuffer.allocate(12 + question.length).putShort((short) 0x4242).putShort((short) 0x0100).putShort((short) 1);
			query.position(12);
			query.put(question);
			asker.send(new DatagramPacket(query.array(), query.capacity(), InetAddress.getLoopbackAddress(), dnsPort));
			// the resolver on this machine answers the forwarded query with one address
			DatagramPacket forwarded = new DatagramPacket(new byte[512], 512);
			resolver.setSoTimeout(20000);
			resolver.receive(forwarded);
			ByteBuffer answer = ByteBuffer.allocate(12 + question.length + 16).put(forwarded.getData(), 0, 2)
					.putShort((short) 0x8180).putShort((short) 1).putShort((short) 1).putInt(0).put(question)
					.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(new byte[] {127, 0, 0, 9});
			resolver.send(new DatagramPacket(answer.array(), answer.capacity(), forwarded.getSocketAddress()));
			DatagramPacket reply = new DatagramPacket(new byte[512], 512);
			asker.setSoTimeout(20000);
			asker.receive(reply);
			ByteBuffer r = ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
			assertEquals(0x4242, r.getShort(0) & 0xffff, "the reply answers the query");
			assertEquals(1, r.getShort(6), "one answer");
			assertArrayEquals(new byte[] {127, 0, 0, 9}, java.util.Arrays.copyOfRange(reply.getData(), reply.getLength() - 4, reply.getLength()));
			// the network monitor lists the request the server reports
			waitFor(() -> formula(serverPort, "=driverGetField(\"NetMon\",\"Requestor_IPAddress\",0)").equals("127.0.0.1"), 20, "the network monitor lists the request");
			assertEquals("www.example.test", formula(serverPort, "=driverGetField(\"NetMon\",\"Host_Requested\",0)"), "the name asked for");
		}
	}

	@Test
	@Order(100)
	void aCopyAndAZipTransportTaskRunThroughTheTransportQueue() throws Exception
	{
		waitFor(() -> new File(client, "copies/r2.txt").exists() && new File(client, "reports.zip").exists(), 150, "the transport tasks ran");
		assertEquals("report one", read(new File(client, "copies/r1.txt")));
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(client, "reports.zip")))
		{
			assertEquals(2, zip.size());
		}
		// each queued transport ends with its last attempt's time, Result 1 (success), duration and messages
		waitFor(() -> Pattern.compile(":\\d\\d,1,\\d+,\"<tr>").matcher(read(new File(client, "aspect/aspect_transport_queue.csv"))).results().count() == 2,
				30, "the queue records both transports' success");
	}

	@Test
	@Order(120)
	void aFileSetSyncNotificationReloadsTheMainSchedulersTasks() throws Exception
	{
		// the formula a file-set sync evaluates names no scheduler: the main one reloads
		String reload = "TTaskScheduler:TaskScheduler processloadTasksRequest started";
		waitFor(() -> log(client).contains(reload), 150, "the main scheduler loaded its tasks");
		int loads = log(client).split(reload, -1).length;
		assertEquals("true", formula(clientPort, "=updateTaskScheduler(\"Aspect_File_Set_Synch\")"));
		waitFor(() -> log(client).split(reload, -1).length > loads, 60, "the main scheduler reloaded its tasks");
	}

	// a home with the local preferences (the structure's columns) and its own system preferences
	static File home(File root, String name, String hashId, boolean nameServer, int driverPort, String computer) throws Exception
	{
		File h = new File(root, name);
		new File(h, "sys/.systemPrefs").mkdirs();
		new File(h, "aspect").mkdirs();
		write(new File(h, "aspect/localprefs.csv"), "\"" + h + "/aspect/\",false,false,false,true,false,true,false,false,\"\",\"\",\"Aspect_Common_Desktop\",\""
				+ hashId + "\",\"\",1," + nameServer + ",true," + driverPort + ",\"" + computer + "\"\r\n");
		return h;
	}

	// starts the program from its jar and returns its local message port once it is initialized
	static int launch(File home) throws Exception
	{
		File jar = new File("target/Aspect.jar");
		assertTrue(jar.exists(), "mvn package makes target/Aspect.jar");
		Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.util.prefs.systemRoot=" + home + "/sys",
				"-Djava.util.prefs.userRoot=" + home + "/usr", "-jar", jar.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(new File(home, "stdout.txt")).start();
		started.add(p);
		waitFor(() -> log(home).contains("Aspect Initialized"), 120, home.getName() + " starts");
		Matcher m = Pattern.compile("Opened instance check on port: (\\d+)").matcher(log(home));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	// evaluates a formula in an instance through its local message port
	static String formula(int port, String text)
	{
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			s.setSoTimeout(30000);
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
			s.receive(reply);
			return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	static String log(File home)
	{
		return read(new File(home, "aspect/aspectlogs")) + read(new File(home, "stdout.txt"));
	}

	static String serverLog()
	{
		return read(new File(server, "aspect/temporary_files"));
	}

	// the text of a file, or of the files of a folder
	static String read(File f)
	{
		StringBuilder sb = new StringBuilder();
		File[] files = f.isDirectory() ? f.listFiles() : new File[] {f};
		for (File x : files == null ? new File[0] : files)
			try
			{
				if (x.isFile()) sb.append(new String(Files.readAllBytes(x.toPath()), StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
			}
		return sb.toString();
	}

	static void write(File f, String text) throws Exception
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void waitFor(Supplier<Boolean> done, int seconds, String what) throws Exception
	{
		for (int i = 0; i < seconds; i++)
		{
			if (done.get()) return;
			for (Process p : started)
				assertTrue(p.isAlive(), "an instance ended early; client log:\n" + tail(log(client)));
			Thread.sleep(1000);
		}
		fail(what + "; client log:\n" + tail(log(client)) + "\nserver log:\n" + (server == null ? "" : tail(log(server))));
	}

	static String tail(String s)
	{
		return s.substring(Math.max(0, s.length() - 4000));
	}
}
