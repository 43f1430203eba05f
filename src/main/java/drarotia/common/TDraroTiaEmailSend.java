/*
 * Sends an email for each chosen record of the attached driver. initialize opens the EmailAccounts
 * driver, locates its account fields and collects absolute record indexes into arRecsToTransfer
 * from the Selection and Records properties. run groups those records by their EmailAccount value
 * and looks up each account. For each account found it opens one mail session authenticated with
 * that account's SMTP user name and password, then sends one message per matching record, stamping
 * EmailSentDate after each successful send. run does nothing unless initialize finished without
 * error, and cancel stops both send loops at their next check.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import utility.dosutil;

public class TDraroTiaEmailSend extends TAbstractDraroTia implements TDraroTiaInterface 
{
	/**
	 * Captured once when the class is initialized and shared by every instance.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;
	TAspectDriver driverEmailAccount;
	TDriverStructRecord DSRecEmailAccountName;
	TDriverStructRecord DSRecSMTPServer;
	TDriverStructRecord DSRecSMTPUserName;
	TDriverStructRecord DSRecSMTPPassword;
	TDriverStructRecord DSRecReplyToAddress;
	/**
	 * Integer indexes into DriverInterface, filled by initialize and read twice by run: once to
	 * collect account names and once to pick each account's messages.
	 */
	ArrayList arRecsToTransfer;
	/**
	 * Cleared only at the start of initialize and set again on any failure there; run returns
	 * immediately while it is true.
	 */
	boolean ErrorInInit;
	
	public TDraroTiaEmailSend(String CommandLine, String DriverID)
	{
		// Passes the record field names this command uses and the Selection and Records option
		// lists, which initialize reads back through getPropertyValue.
		super(CommandLine, "EmailSentDate,EmailAddressTo,EmailSubject,EmailAccount", "EmailAttachment", "Selection|All|Selected|Focused,Records|All|Displayed", "", DriverID);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaEmailSend");
		driverEmailAccount = null;
		DSRecEmailAccountName = null;
		DSRecSMTPServer = null;
		DSRecSMTPUserName = null;
		DSRecSMTPPassword = null;
		DSRecReplyToAddress = null;
		arRecsToTransfer = new ArrayList();
		// Starts true so that calling run without a successful initialize sends nothing.
		ErrorInInit = true;
	}
	public String getDriverCommandName() { return(getClass().getName()); }
	public boolean getMultipleInstancesAllowed() { return(false);}
	public void initialize()
	{
		// Looked up before any mode is known because both "selected" paths below read this Boolean
		// field.
		TDriverStructRecord DSRecSelected = DriverInterface.getDriverStructRecord("Selected");
		String strRecords = getPropertyValue("Records");
		String strSelection = getPropertyValue("Selection");
		ErrorInInit = false;
        driverEmailAccount = new TAspectDriver("EmailAccounts", 0, false, true, "");
        if (!driverEmailAccount.isValid())
        {
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not open driver of email accounts using the driver ID 'EmailAccounts'");
        	Application.setTokenValue("$EmailTransferStatus", "Count not open list of email accounts.");
        	// The account driver is released on every failure path in initialize, and run releases
        	// it at the end after a successful one.
        	driverEmailAccount.dispose();
        	ErrorInInit = true;
        	return;
        }
		// Every field is checked rather than stopping at the first failure, so each missing field
		// gets its own log line before the single dispose below.
		DSRecEmailAccountName = driverEmailAccount.getDriverStructRecord("AccountName");
		if (DSRecEmailAccountName == null)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'AccountName' in email account driver.");
			ErrorInInit = true;
		}
		DSRecSMTPServer = driverEmailAccount.getDriverStructRecord("SMTPHostName");
		if (DSRecSMTPServer == null)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'SMTPHostName' in email account driver.");
			ErrorInInit = true;
		}
		DSRecSMTPUserName = driverEmailAccount.getDriverStructRecord("SMTPUserName");
		if (DSRecSMTPUserName == null)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'SMTPUserName' in email account driver.");
			ErrorInInit = true;
		}
		DSRecSMTPPassword = driverEmailAccount.getDriverStructRecord("SMTPPassword");
		if (DSRecSMTPPassword == null)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'SMTPPassword' in email account driver.");
			ErrorInInit = true;
		}
		DSRecReplyToAddress = driverEmailAccount.getDriverStructRecord("ReplyToAddress");
		if (DSRecReplyToAddress == null)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'ReplyToAddress' in email account driver.");
			ErrorInInit = true;
		}
		if (ErrorInInit)
		{
			driverEmailAccount.dispose();
			return;
		}
		// Table rows are view positions, so each one is converted to its disk index to match the
		// indexes DriverInterface uses; if a filtered view shows disk record 7 in row 2, selecting
		// row 2 stores 7.
		if (strSelection.equalsIgnoreCase("focused"))
		{
			int[] Rows = ScrollTable.getSelectedRows();
			for (int x=0; x<Rows.length; x++)
			{
				arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(Rows[x])));
			}
		}
		else
		{
			// "all" walks every record of the full driver and skips deleted ones, while
			// "displayed" walks only the rows the view currently holds.
			if (strRecords.equalsIgnoreCase("all"))
			{
				if (strSelection.equalsIgnoreCase("all"))
				{
					for (int x=0; x<DriverInterface.getRecordCount(); x++)
					{
						if (!DriverInterface.isDeleted(x))
							arRecsToTransfer.add(new Integer(x));
					}
				}
				else if (strSelection.equalsIgnoreCase("selected"))
				{
					for (int x=0; x<DriverInterface.getRecordCount(); x++)
					{
						// The Selected field must hold a Boolean here, since its value is cast
						// before it is tested.
						if (!DriverInterface.isDeleted(x) && ((Boolean)DriverInterface.getField(DSRecSelected, x)).booleanValue())
							arRecsToTransfer.add(new Integer(x));
					}
				}
			}
			else if (strRecords.equalsIgnoreCase("displayed"))
			{
				if (strSelection.equalsIgnoreCase("all"))
				{
					for (int x=0; x<AspectDriver.getRecordCount(); x++)
					{
						arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(x)));
					}
				}
				else if (strSelection.equalsIgnoreCase("selected"))
				{
					for (int x=0; x<AspectDriver.getRecordCount(); x++)
					{
						if (((Boolean)AspectDriver.getField(DSRecSelected, x)).booleanValue())
							arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(x)));
					}
				}
			}
		}
		// Also reached when Selection or Records holds a value none of the branches above
		// recognise, because then nothing is added.
		if (arRecsToTransfer.size() == 0)
		{
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 3, "No records selected to send.");
			ErrorInInit = true;
			driverEmailAccount.dispose();
			return;
		}
		if (Debug)
			MainWin.appendToLog("TDraroTiaEmailSend", "initialize", Thread.currentThread(), null, 10, "Records to send: " + arRecsToTransfer.size());
	}
	public void run()
	{
		if (ErrorInInit)
			return;
		TDriverStructRecord DSRecEmailAccount = DriverInterface.getDriverStructRecord("EmailAccount");
		ArrayList arAccountList = new ArrayList();
		String strCurrentAccount = "";
		String strFoundAccount = "";
		String strSMTPHostName = "";
		String strSMTPUserName = "";
		String strSMTPPassword = "";
		String strReplyToAddress = "";
		String strStatus = "";
		int intNumberSent = 0;
		int index = 0;
		// Builds the distinct account names in first-seen order; records using accounts A, B, A
		// give the list [A, B], and each account then gets one session.
		for (int x=0; x<arRecsToTransfer.size(); x++)
		{
			strCurrentAccount = (String)DriverInterface.getField(DSRecEmailAccount, ((Integer)arRecsToTransfer.get(x)).intValue());
			if (!arAccountList.contains(strCurrentAccount))
				arAccountList.add(strCurrentAccount);
		}
		for (int x=0; !TerminateDraroTia & x<arAccountList.size(); x++)
		{
			strFoundAccount = (String)arAccountList.get(x);
			boolean FoundAccount = false;
			// Linear search of the account driver by AccountName, ignoring case, that stops at the
			// first match.
			for (int y=0; !FoundAccount && y < driverEmailAccount.getRecordCount(); y++)
			{
				strCurrentAccount = (String)driverEmailAccount.getField(DSRecEmailAccountName, y);
				System.out.println("Checking email account: " + strCurrentAccount);
				if (strCurrentAccount.equalsIgnoreCase(strFoundAccount))
				{
					// Only the host name goes through parse_tokens, so it may contain tokens; user
					// name, password and reply-to address are used as stored.
					strSMTPHostName = MainWin.Application.parse_tokens((String)driverEmailAccount.getField(DSRecSMTPServer, y));
					strSMTPUserName = (String)driverEmailAccount.getField(DSRecSMTPUserName, y);
					strSMTPPassword = (String)driverEmailAccount.getField(DSRecSMTPPassword, y);
					strReplyToAddress = (String)driverEmailAccount.getField(DSRecReplyToAddress, y);
					FoundAccount = true;
				}
			}
			// When no account matches, the failure is logged once and none of that account's
			// records is sent.
			if (FoundAccount)
			{
				strStatus = "Connecting to " + strCurrentAccount;
				Application.setTokenValue("$EmailTransferStatus", strStatus);
				MainWin.appendToLog("TDraroTiaEmailSend", "run", Thread.currentThread(), null, 3, strStatus);
				// Get system properties
				Properties properties = System.getProperties();
				// Setup mail server
				properties.put("mail.smtp.host", strSMTPHostName);
				// These keys are written into the JVM-wide system properties object, so they
				// remain after run and each later account overwrites the host.
				properties.put("mail.smtp.auth", "true");
				// Create a session authenticated with the account's credentials.
				Session session = Session.getInstance(properties, new TDraroTiaEmailAuthenticator(strSMTPUserName, strSMTPPassword));
				// Second pass over all collected records that keeps those whose account matches
				// the current one, ignoring case, checking for cancellation before each record.
				for (int y=0; !TerminateDraroTia && y<arRecsToTransfer.size(); y++)
				{
					index = ((Integer)arRecsToTransfer.get(y)).intValue();
					strCurrentAccount = (String)DriverInterface.getField("EmailAccount", index);
					if (strCurrentAccount.equalsIgnoreCase(strFoundAccount))
					{
						// The counter rises before the send is tried, so failed sends are counted
						// too, and the total covers all accounts; with two records on A and one on
						// B the statuses read 1 of 3, 2 of 3, 3 of 3.
						intNumberSent++;
						strStatus = "Sending message " + intNumberSent + " of " + arRecsToTransfer.size() + " using " + strFoundAccount;
						Application.setTokenValue("$EmailTransferStatus", strStatus);
						MainWin.appendToLog("TDraroTiaEmailSend", "run", Thread.currentThread(), null, 3, strStatus);
						// Each message has its own try block, so a failure is logged and the loop
						// moves on to the next record without setting its EmailSentDate.
						try
						{
							// Create a default MimeMessage object.
							MimeMessage message = new MimeMessage(session);
							// Set From: header field of the header.
							message.setFrom(new InternetAddress(strReplyToAddress));
							// Set To: header field of the header.
							String strAddressTo = Application.parse_tokens((String)DriverInterface.getField("EmailAddressTo", index));
							// Only one To recipient is added; InternetAddress parses the text and
							// throws AddressException on bad syntax, which the catch below
							// handles.
							message.addRecipient(Message.RecipientType.TO, new InternetAddress(strAddressTo));
							// Set Subject: header field
							message.setSubject(Application.parse_tokens((String)DriverInterface.getField("EmailSubject", index)));
							// The text part is always added first, and the attachment part follows
							// only when a file qualifies.
							Multipart multipart = new MimeMultipart();
							// Now set the actual message
							String strMessageBody = Application.parse_tokens((String)DriverInterface.getField("EmailBody", index));
							BodyPart messageBodyPart = new MimeBodyPart();
							messageBodyPart.setText(strMessageBody);
							multipart.addBodyPart(messageBodyPart);
							// Attachment, if any
							String strAttachment = Application.parse_tokens((String)DriverInterface.getField("EmailAttachment", index));
							// An empty path or a file that does not exist sends the message
							// without an attachment and without logging it.
							if (strAttachment.length() > 0 && new File(strAttachment).exists())
							{
								messageBodyPart = new MimeBodyPart();
								FileDataSource source = new FileDataSource(strAttachment);
								messageBodyPart.setDataHandler(new DataHandler(source));
								String[] parsed_filename = dosutil.splitPath(strAttachment);
								messageBodyPart.setFileName(parsed_filename[2] + parsed_filename[3]);
								multipart.addBodyPart(messageBodyPart);
							}
							// Set the complete message parts
							message.setContent(multipart);
							// Send message
							Transport.send(message);
							// Flag the record as sent
							DriverInterface.putField("EmailSentDate", index, new java.util.Date());
							// The table is refreshed after each successful send so the new
							// EmailSentDate shows at once.
							if (ScrollTable != null)
								ScrollTable.getTableModel().fireTableDataChanged();
							Application.setTokenValue("$EmailTransferStatus", "Complete.");
						}
						catch (Exception e)
						{
							MainWin.appendToLog("TDraroTiaEmailSend", "run", Thread.currentThread(), null, 4, "Error occurred sending mail: " + e.toString());
							Application.setTokenValue("$EmailTransferStatus", "An error occurred: " + e.toString());
						}
					}
				}
			}
			else
				MainWin.appendToLog("TDraroTiaEmailSend", "run", Thread.currentThread(), null, 4, "Could not locate account information for the account named '" + strFoundAccount + "'.");
		}
		// Reached after all accounts or after cancellation, releasing the account driver that
		// initialize opened.
		driverEmailAccount.dispose();
	}
	public boolean cancel() 
	{ 
		// Only raises the flag; a message already being sent finishes, and the loops stop at their
		// next check.
		TerminateDraroTia = true;
		return(true); 
	}
}
