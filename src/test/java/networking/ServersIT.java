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
import org.junit.jupiter.api.Test;

/**
 * Starts two instances of the program from its jar, each with its own home and preferences, and runs
 * the jobs of its own servers on this machine: a client instance whose scheduler opens, at its time, a
 * table window through the socket driver (FileType 10) served by the driver server of a server instance
 * and found through that instance's name server; the client's notification link to the server's
 * notification server, which answers it and then refuses it by the payment check (it has no payment
 * record); and the server's DNS server answering a query forwarded to a resolver on this machine, which
 * its network monitor lists.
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
		String at = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(taskTime));
		// the client: its own driver server (the socket driver looks names up through it), a package with
		// the remote table and its window action, and two tasks due at the same time
		client = home(root, "client", "itclient1", false, freePort(), "itclient");
		File pkg = new File(client, "aspect/itpkg");
		pkg.mkdirs();
		write(new File(pkg, "drivers.asp"), "10,,,,0,Remote sample,Remote_Sample,Sample,(\"itserver\"),0,Aspect_Core_Sample,,0,0,0,0,0,0,0,,10,0,false,,,,0,,0,0,0,0,0,false,,false\r\n");
		write(new File(pkg, "actions.asp"), "10,,,,0,Remote sample,Remote_Open,0,5,Remote_Sample,0,0,0,0\r\n");
		write(new File(client, "aspect/packages.csv"), "\"itpkg\",\"Servers test package\",true,false,1,\"" + pkg + "/\",false,\"\",\"\",\"\"\r\n");
		write(new File(client, "aspect/taskscheduler.csv"), "true,\"open\",,,,,true,0,\"Remote_Open\",,,,," + at + ",0\r\n"
				+ "true,\"marker\",,,,,true,3,,,\"SetTokenValue(\"IT_Marker\",\"ran\")\",,," + at + ",0\r\n");
		clientPort = launch(client);
		// the server: the hash ID the program runs its server role under, the name and driver servers
		server = home(root, "server", "mt8mlhuwu", true, freePort(), "itserver");
		write(new File(server, "aspect/network_monitor_settings.csv"), "\"127.0.0.1\"\r\n");
		serverPort = launch(server);
		waitFor(() -> log(server).contains("Driver server now listening"), 60, "the server's driver server listens");
		formula(serverPort, "=execScript(\"GreenLight_Client_Listener_Start\",false)");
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
		waitFor(() -> formula(clientPort, "=driverGetField(\"$ActiveDriver\",\"City\",2)").equals("Helsinki"), 180,
				"the table window shows the server's sample rows");
		assertEquals("Ada", formula(clientPort, "=driverGetField(\"$ActiveDriver\",\"Name\",0)"));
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
