/*
 * Runs a low-priority background thread that claims one UDP port in a block of ten on the local
 * host and answers packets sent to it, so running instances can find each other. run binds the
 * first free port through createSocket. It then receives in a loop with a one-second timeout and
 * answers each packet with an evaluated formula or an echo. The loop stops when dispose or an
 * unreachable port ends it, or when the main window closes. countInstances and sendLocalMessage
 * send from a separate socket ten ports above the listening one and collect replies from the other
 * ports.
 */
package aspect;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Arrays;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TMultipleInstanceCheck extends Thread{
	
	private static boolean Debug = false;
	
	private static int ListenOnPort = 13715;      // first of ten consecutive UDP ports used by instances
	
	/**
	 * Stays -1 until run has bound a port.
	 */
	private int ListeningOnPort = -1;
	private boolean Initialized = false;
	private boolean ExitThread = false;
	
	public TMultipleInstanceCheck()
	{
		super("TMultipleInstanceCheck");
		
		setPriority(Thread.MIN_PRIORITY);
		
	}
	
	public void dispose()
	{
		ExitThread = true;
	}
	
	public int getListeningOnPort()
	{
		return ListeningOnPort;
	}
	
	public DatagramSocket createSocket()
	{
		DatagramSocket Socket = null;
		
		int Port = ListenOnPort;
		
		DatagramPacket packet = null;
		
		boolean success = false;
		
		packet = new DatagramPacket(new byte[16], 16);

		// Tries each port from 13715 through 13724 in turn and logs every failure; after ten
		// failures Socket stays null.
		do
		{

			try
			{
				Socket = new DatagramSocket(Port,InetAddress.getLocalHost());
				
				success = true;
			}
			catch (Exception e)
			{
				Aspect.MainWin.appendToLog("TMainWin","isHomeDirectoryValid",Thread.currentThread(), e,4, "Could not open socket on port: " + Port + " " + e.toString());
				Port++;
			}
	
		} while ((!success)&&(Port<(ListenOnPort+10)));

		return Socket;
		
	}
	
	public int countInstances()
	{
		// returns the number of running instances on this machine listening on the udp ports starting at ListenOnPort
		int Port = ListenOnPort;
		
		byte[] messageBytes = "Aspect".getBytes();

		// Starts at 1 to count the calling instance, which it never queries.
		int count = 1;
		
		DatagramSocket socket;
		try
		{
			// ListeningOnPort+10 lies above the block of ten listener ports, so this reply socket
			// cannot take one of them. The 100 ms timeout bounds the wait for each port, adding up
			// to about 0.9 s when nobody answers.
			socket = new DatagramSocket(ListeningOnPort+10);
			
			socket.setSoTimeout(100);

		    
		}
		catch (Exception e)
		{
			return -1;                                                       // socket cannot be opened on local machine
		}

		do
		{

			if (Port!= ListeningOnPort)                                      // only send message if the port is not the instance calling this function
			{
				try
				{
					socket.send(new DatagramPacket(messageBytes, messageBytes.length, InetAddress.getLocalHost(), Port));

					final DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
					
					socket.receive(reply);
					
					String rep = new String(reply.getData(), 0, reply.getLength());
					
					// A reply reading Aspect Loader is left out and any other reply counts. For
					// example, a caller on 13716 with echoes from 13715 and 13718 gets 3.
					if (rep.equalsIgnoreCase("Aspect Loader"))
						System.out.println("Excluding loader from instance count");
					else
						count++;
				}
				catch (Exception e)
				{
				}
			}

			
			Port++;

		} while (Port < ListenOnPort + 10);

		socket.close();

			return count;
		}
	
	public String sendLocalMessage(String msg, boolean wait_for_reply, int timeout,	boolean SendToSelf) 
	{
		if (Debug)
			System.out.println("Sending packet to port " + ListenOnPort);
		
		byte[] messageBytes = msg.getBytes();
		DatagramSocket socket;
		
		try
		{
			socket = new DatagramSocket(ListeningOnPort+10);
			
			socket.setSoTimeout(timeout);
		}
		catch (Exception e)
		{
			return "error: " + e.toString();
		}
		
		String s = "";

		// A port with no listener times out or fails silently; replies are joined with '|', so
		// answers a and b give a|b.
		for (int i = ListenOnPort; i < ListenOnPort + 10; i++)
			if ((SendToSelf) || (i != ListeningOnPort))
				try
				{
					socket.send(new DatagramPacket(messageBytes, messageBytes.length,	InetAddress.getLocalHost(), i));

					if (wait_for_reply)
					{
						final DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
						socket.receive(reply);
						if (s.length()>0)
							s = s + "|";
						s = s + new String(reply.getData(), 0, reply.getLength());
					}
				}
				catch (Exception e)
				{
				}		
		
		socket.close();
		
		return s;
	}
	
	boolean isInitialized()
	{
		return Initialized;
	}
	
	// true if the address belongs to this machine
	private static boolean isLocalAddress(InetAddress address)
	{
		try
		{
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public void run()
	{
		TMainWin mw = Aspect.MainWin;

		DatagramSocket socket;                       // UDP Server Socket
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		
		String s;
		
		try
		{
			socket = createSocket();
			
			// Set even when no port could be bound, so isInitialized reports that the attempt
			// finished, not that it succeeded.
			Initialized = true;
			
			if (socket == null)
			{
				return;
			}
			else
			{
				ListeningOnPort = socket.getLocalPort();
				// The timeout makes receive return every second so the loop can check ExitThread
				// and TMainWin.IsClosing.
				socket.setSoTimeout(1000);
			
				mw.appendToLog("TMultipleInstanceCheck","run",Thread.currentThread(), null, 3, "Opened instance check on port: " + ListeningOnPort);

			}
		}
		
		catch (Exception e)
		{
			mw.appendToLog("TMainWin","isHomeDirectoryValid",Thread.currentThread(), e,4, "Error opening instance check: " + e.toString());
			
			return;
		}
		
		do
		{
			InetAddress  ia = null;
			int port = 0;   

			// Reset on each pass so a packet is handled only when this pass's receive succeeded.
			s = null;
			
			try
			{
				
				socket.receive(packet);
				s = new String(packet.getData(), 0, packet.getLength());                      
					
			}
			
			catch (SocketTimeoutException e)
			{
				Thread.yield();
				
				if (Math.random() < 0.1)
					try
				{
					Thread.sleep(1);
				}
				catch (Exception e1)
				{	
				}
			}
			catch (PortUnreachableException e)
			{
				ExitThread = true;
			}
			catch (IOException e)
			{
			}
			catch (IllegalBlockingModeException e)
			{
			}
			
				if ((s != null) && !ExitThread)
				{
					
					ia = packet.getAddress();
					port = packet.getPort();

					  byte[] buf;
					  
					  s = charutil.removeQuotes(s);
					  // Formulas are evaluated only for senders on this machine; any other text is
					  // sent back unchanged, and that echo is the reply countInstances counts.
					  if (s.startsWith("=") && isLocalAddress(ia))                   // formula request: reply with its evaluated value
					  {
						  System.out.println("Msg=" + s);
						  
						  TFormulaEvaluator cv = new TFormulaEvaluator();
						  
						  String value = TFormulaEvaluator.convertToString(cv.getFormulaValue(s, -1, -1));
							
							buf = value.getBytes();
					  }
					  else
						  buf = Arrays.copyOf(packet.getData(), packet.getLength());                               // echo the received data
						  
					  try
					  {
						  // The reply goes to the sender's own address and port, which is the
						  // socket the sender waits on.
						  socket.send(new DatagramPacket(buf, 0, buf.length,
								  new InetSocketAddress(ia, port)));
					  }
					  catch (Exception e)
					  {
					  }

				}
				
				// The whole program exits here once the main window is closing.
				if (TMainWin.IsClosing)
				{
					socket.close();
					System.exit(0);
				}
				
		} while (true  && (!ExitThread));

		socket.close();
		
		if (Debug)
			System.out.println("Multiple instance check complete");
	}
}
