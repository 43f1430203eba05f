/*
 * Downloads POP3 mail for one or all accounts listed in the 'EmailAccounts' driver into new
 * records of this command's driver. initialize opens the account driver and looks up its five
 * account fields, clearing ErrorInInit only if all are found; run must follow it and does nothing
 * otherwise. For each chosen account, run connects, reads every INBOX message into a record
 * (sender, recipients, subject, body, attachment files saved to AttachDir), flags it deleted
 * unless the account keeps mail on the server, and closes the folder with expunge. Progress and
 * errors go to the log and the $EmailTransferStatus token, and cancel stops the run between
 * accounts.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import resources.TApplication;

import utility.dosutil;

/**
 * <p>The TDraroTiaEmailReceive driver command reads in the email for the specified POP3 accounts. Email
 * can be read from one or more accounts. Each email message is stored in a record.</p>
 * <p>If any attachment files are in the message, they are downloaded to the directory given by the
 * AttachDir property. The names of these files are stored in the EmailAttachment field, which must be
 * part of the driver's record structure for attachments to be saved.</p>
 */
public class TDraroTiaEmailReceive extends TAbstractDraroTia implements TDraroTiaInterface{
	/**
	 * Captured once when the class loads, so every instance shares the main window and application
	 * that Aspect.MainWin held at that moment.
	 */
	private static TMainWin MainWin=Aspect.MainWin;
	private static TApplication Application=MainWin.Application;
	/**
	 * Read in the constructor from the DebugTDraroTiaEmailReceive token; when true, run writes
	 * extra progress lines to the log.
	 */
	private boolean Debug;
	
	/**
	 * Opened in initialize on the 'EmailAccounts' driver and disposed at the end of run; the DSRec
	 * fields below are its field handles, all null until initialize finds them.
	 */
	TAspectDriver driverEmailAccount;
	TDriverStructRecord DSRecEmailAccountName;
	TDriverStructRecord DSRecPOPServer;
	TDriverStructRecord DSRecPOPUserName;
	TDriverStructRecord DSRecPOPPassword;
	TDriverStructRecord DSRecPOPLeaveMail;
  /**
   * Starts true so run does nothing unless initialize has run and found every account field.
   */
  boolean ErrorInInit;
	/**
	 * Constructor
	 * @param CmdName
	 * @param Application
	 */
	public TDraroTiaEmailReceive(String CmdName, String Application)
	{	super(CmdName,"EmailSentDate,EmailAddressFrom,EmailSubject,EmailBody","EmailAttachment" , "AttachDir|*,EmailAccount|*","",Application);
		Debug=MainWin.Application.getTokenValueAsBool("DebugTDraroTiaEmailReceive");
		driverEmailAccount=null;
		DSRecEmailAccountName=null;
		DSRecPOPServer=null;
		DSRecPOPUserName=null;
		DSRecPOPPassword=null;
		DSRecPOPLeaveMail=null;	
		ErrorInInit=true;
	}
	/** 
	 * Get the driver command name
	 */
	@Override
	public String getDriverCommandName() {return getClass().getName();}
	/**
	 * Get flag indicating that multiple instances are allowed
	 * @return Allowed
	 */
	@Override
	public boolean getMultipleInstancesAllowed() {return false;}
	/**
	 * Initialize variables
	 */
	@Override
	public void initialize()				
	{	DriverInterface.getDriverStructRecord("Selected");
		getPropertyValue("Records");
		getPropertyValue("Selection");
		// Cleared before the checks so that each missing field below can set it again; the checks
		// do not stop at the first failure, so every missing field gets its own log entry.
		ErrorInInit=false;
		
		//initialize
		driverEmailAccount=new TAspectDriver("EmailAccounts",0,false,true,"");
		if (!driverEmailAccount.isValid())
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not open driver of email accounts using the driver ID 'EmailAccounts'");
			MainWin.Application.setTokenValue("$EmailTransferStatus","Count not open list of email accounts."); 
			// On this path every field handle stays null, and the early return leaves ErrorInInit
			// true so run exits at once.
			driverEmailAccount.dispose();
			ErrorInInit=true;  
			return;
		}
		DSRecEmailAccountName=driverEmailAccount.getDriverStructRecord("AccountName");
		if (DSRecEmailAccountName==null)
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not locate field 'AccountName' in email account driver.");
			ErrorInInit=true;  
		}
		DSRecPOPServer=driverEmailAccount.getDriverStructRecord("POPHostName");
		if (DSRecPOPServer==null)
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not locate field 'POPHostName' in email account driver.");
			ErrorInInit=true; 
		}
		DSRecPOPUserName=driverEmailAccount.getDriverStructRecord("POPUserName");
		if (DSRecPOPUserName==null)
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not locate field 'POPUserName' in email account driver.");
			ErrorInInit=true; 
		}
		DSRecPOPPassword=driverEmailAccount.getDriverStructRecord("POPPassword");
		if (DSRecPOPPassword==null) 
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not locate field 'POPPassword' in email account driver.");
			ErrorInInit=true; 
		}
		DSRecPOPLeaveMail=driverEmailAccount.getDriverStructRecord("POPLeaveMail");
		if (DSRecPOPLeaveMail==null)
		{	MainWin.appendToLog("TDraroTiaEmailReceive","initialize",Thread.currentThread(), null, 3,"Could not locate field 'POPLeaveMail' in email account driver.");
			ErrorInInit=true; 
		}
	}
	/**
	 * Main running thread of command
	 * <ol>
	 * <li>Get the list of accounts from the email account driver.</li>
	 * <li>For each account selected by the user, do the following:
	 * <ol>
	 * <li>Get the POP server info</li>
	 * <li>Connect to the server and open the inbox</li>
	 * <li>For each message, read and parse: from, to, subject, attachment, text content. Parse multipart messages.</li>
	 * <li>Delete the message from the mail server if "leave mail" flag is not set.</li>
	 * </ol>
	 * </ol>
	 */
	@Override
	public void run()					
	{	if (ErrorInInit) return;  //if initialization error, then do not process
				
		TDriverStructRecord DSRecAttachment;
    // When the driver has no EmailAttachment field this is null, and attachment parts are skipped
    // rather than saved.
    DSRecAttachment=DriverInterface.getDriverStructRecord("EmailAttachment");
		Folder folder=null;
		Store store=null;
		Address aFromList[]=null,aTo[]=null,aCC[]=null,aBCC[]=null;
		ArrayList<String> accountsToProcess=new ArrayList<String>();
		StringBuilder fromEmailAddress=new StringBuilder();
		int newRecordId;
		String s,fromString,toString,selectedAccount;
		String attachDir;
		
		fromString="";
		toString="";
		String serverName="";
		String userName="";
		String pwd="";
		boolean leaveMailOnServer=true;
		Properties props;
		Message messages[]=null;

		// An empty value or 'all' in any case selects every account; anything else is matched
		// against AccountName ignoring case.
		selectedAccount=getPropertyValue("EmailAccount");
		if (selectedAccount.length()==0 || selectedAccount.equalsIgnoreCase("all")) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Receiving mail for all accounts");
		else MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Receiving mail for "+selectedAccount);
					
		
		if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Email account driver contains "+driverEmailAccount.getRecordCount()+" records.");
		if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Email account driver contains "+driverEmailAccount.getAbsoluteRecordCount()+" absolute records.");
		// With 'all', contains() drops repeated names, so records named X, Y, X give [X, Y]; with
		// a single name, each matching record adds an entry.
		for (int iCounter=0; iCounter<driverEmailAccount.getRecordCount(); iCounter++)
		{	s=(String)driverEmailAccount.getField(DSRecEmailAccountName, iCounter);
			if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Account #"+iCounter+" name is "+s);
			if ((selectedAccount.length()==0 || selectedAccount.equalsIgnoreCase("all")))
			{	if (!accountsToProcess.contains(s)) accountsToProcess.add(s);
			}
			else if (s.equalsIgnoreCase(selectedAccount)) accountsToProcess.add(s);
		}
		if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Found "+accountsToProcess.size()+" accounts.");
		
		// TerminateDraroTia, set by cancel, is checked only here, so a cancel takes effect before
		// the next account and not between messages of the current one.
		for (int iAcctCount=0; !TerminateDraroTia & iAcctCount<accountsToProcess.size(); iAcctCount++)
		{	
			//get the account info
			selectedAccount=accountsToProcess.get(iAcctCount);
			boolean recordFound=false;
			s="";
			// Looks the account up again by name and takes the first record whose AccountName
			// matches ignoring case; later records with the same name are never read.
			for (int iCounter=0; !recordFound && iCounter<driverEmailAccount.getRecordCount(); iCounter++)
			{	 
				s=(String)driverEmailAccount.getField(DSRecEmailAccountName, iCounter);
				if (s.equalsIgnoreCase(selectedAccount))
				{	serverName=(String)driverEmailAccount.getField(DSRecPOPServer, iCounter); 
					userName=(String)driverEmailAccount.getField(DSRecPOPUserName, iCounter); 
					pwd=(String)driverEmailAccount.getField(DSRecPOPPassword, iCounter);
					// The value is cast to Boolean and unboxed, so POPLeaveMail must hold a
					// non-null Boolean; true keeps messages on the server.
					leaveMailOnServer=(Boolean)driverEmailAccount.getField(DSRecPOPLeaveMail, iCounter);  //true is leave mail on server
					recordFound=true;
				}
			}
			if (recordFound)
			{	//access inbox
				s="Connecting to "+selectedAccount;
				MainWin.Application.setTokenValue("$EmailTransferStatus",s);
				MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, s);
				// System.getProperties() returns the JVM-wide properties object, so these entries
				// stay set after run and are overwritten for each account. The timeouts are in
				// milliseconds: 20000 allows 20 seconds for connecting and for each read.
				props=System.getProperties();
				props.put("mail.pop3.host",serverName);
				props.put("mail.pop3s.host",serverName);
				props.put("mail.pop3.connectiontimeout", Integer.toString(20000));
				props.put("mail.pop3s.connectiontimeout", Integer.toString(20000));
				props.put("mail.pop3.timeout", Integer.toString(20000));
				props.put("mail.pop3s.timeout", Integer.toString(20000));
				messages=null;
				try
				{	store=Session.getInstance(props, new TDraroTiaEmailAuthenticator(userName,pwd)).getStore("pop3");
					store.connect();
					folder=store.getFolder("INBOX");
					// READ_WRITE is needed for the DELETED flags set below to take effect when the
					// folder is closed with expunge.
					folder.open(Folder.READ_WRITE);		
					messages=folder.getMessages();
				}
				catch (Exception e)
				{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error occurred receiving mail.");
					MainWin.Application.setTokenValue("$EmailTransferStatus","An error occurred: "+e.toString());
				}	
				//read the individual messages.
				for (int iCounter1=0; messages!=null && iCounter1<messages.length; iCounter1++)
				{	try
					{	s="Receiving message ("+(iCounter1+1)+" of "+messages.length+") from "+selectedAccount;
						MainWin.Application.setTokenValue("$EmailTransferStatus",s);
						MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, s);
						// Each message gets its own new record, and every putField below writes
						// into this id.
						newRecordId=DriverInterface.initializeNewRecord(true);
						DriverInterface.putField("EmailAccount", newRecordId, selectedAccount);
						DriverInterface.putField("EmailSentDate", newRecordId, messages[iCounter1].getSentDate());

						//format some of the items
						try
						{	aFromList=messages[iCounter1].getFrom();
							// One buffer is reused for from, to, cc, bcc and the attachment list,
							// so each use resets it first. Two addresses A and B are joined as
							// "A;B", with no trailing separator.
							fromEmailAddress.setLength(0);
							// getFrom() returns null when the message has no From header; the
							// length access then throws, and the catch below logs it while the
							// record keeps its other fields.
							for (int ii=0; ii<aFromList.length; ii++)
							{	fromEmailAddress.append(aFromList[ii].toString());
								if (ii<aFromList.length-1) fromEmailAddress.append(";");
							}
							DriverInterface.putField("EmailAddressFrom", newRecordId, fromEmailAddress.toString());
						}
						catch (Exception e)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error in 'from' address");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error in 'from' address");
						}
						
						// getRecipients() sits outside the inner try, so an exception here goes to
						// the outer catch and the reconnect path; a null result, meaning no such
						// recipients, just leaves the field unset.
						aTo=messages[iCounter1].getRecipients(Message.RecipientType.TO);
						try
						{	if (aTo!=null)
							{	fromEmailAddress.setLength(0);
								for (int ii=0; ii<aTo.length; ii++)
								{	fromEmailAddress.append(aTo[ii].toString());
									if (ii<aTo.length-1) fromEmailAddress.append(";");
								}
								DriverInterface.putField("EmailAddressTo", newRecordId, fromEmailAddress.toString());
							}
						}
						catch (Exception e)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error in 'to' address");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error in 'to' address");
						}
						
						aCC=messages[iCounter1].getRecipients(Message.RecipientType.CC);
						try
						{	if (aCC!=null)
							{	fromEmailAddress.setLength(0);
								for (int ii=0; ii<aCC.length; ii++)
								{	fromEmailAddress.append(aCC[ii].toString());
									if (ii<aCC.length-1) fromEmailAddress.append(";");
								}
								DriverInterface.putField("EmailAddressToCC", newRecordId, fromEmailAddress.toString());
							}
						}
						catch (Exception e)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error in 'cc' address");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error in 'cc' address");
						}
						
						aBCC=messages[iCounter1].getRecipients(Message.RecipientType.BCC);
						try
						{	if (aBCC!=null)
							{	fromEmailAddress.setLength(0);
								for (int ii=0; ii<aBCC.length; ii++)
								{	fromEmailAddress.append(aBCC[ii].toString());
									if (ii<aBCC.length-1) fromEmailAddress.append(";");
								}
								DriverInterface.putField("EmailAddressToBCC", newRecordId, fromEmailAddress.toString());
							}
						}
						catch (Exception e)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error in 'bcc' address");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error in 'bcc' address");
						}

						DriverInterface.putField("EmailSubject", newRecordId, messages[iCounter1].getSubject());
						
						//get the text
						s=messages[iCounter1].getContentType();  //MIME type
						// getContent() gives a String for a single text body and a MimeMultipart
						// for a multipart message; any other type stores no body.
						Object o=messages[iCounter1].getContent();
						if (o instanceof String)
						{	DriverInterface.putField("EmailBody", newRecordId, o);
						}
						else if (o instanceof MimeMultipart) 
						{	MimeMultipart MMP=(MimeMultipart)o;
							MimeBodyPart bp;
							if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, "Reading multipart content for message "+iCounter1);
							// Part 0 is taken as the body. If it is itself multipart, one level
							// down is scanned and each text/plain subpart overwrites EmailBody, so
							// the last one wins; deeper nesting is not searched.
							for (int iPass=0; iPass<MMP.getCount(); iPass++)
							{	bp=(MimeBodyPart)MMP.getBodyPart(iPass);
								s=bp.getContentType();
								if (iPass==0)
								{ o=bp.getContent();
									if (o instanceof String) DriverInterface.putField("EmailBody", newRecordId, o);
									else if (o instanceof MimeMultipart)  //don't search for nested multipart
									{	MimeMultipart MMP1=(MimeMultipart)o;
										MimeBodyPart bp1;
										if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, "Getting content for first multipart");
										for (int iPass1=0; iPass1<MMP1.getCount(); iPass1++)
										{	bp1=(MimeBodyPart)MMP1.getBodyPart(iPass1);
											s=bp1.getContentType();
											if (s.toUpperCase().startsWith("TEXT/PLAIN")) DriverInterface.putField("EmailBody", newRecordId, bp1.getContent());
										}
									}
								}
								else if (s.toUpperCase().startsWith("TEXT/PLAIN"))  //there's a trailing '; charset=US-ASCII' which we ignore
								{	if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, "Getting text content for multipart");
									bp.getContent();
								}
								else if (DSRecAttachment!=null) 
								{	//process any attachments
									// Any later part that is not text/plain is treated as an
									// attachment; AttachDir is read for each part and given a
									// trailing slash so a file name can be joined to it directly.
									attachDir=dosutil.addTrailingSlash(getPropertyValue("AttachDir"));
									// Only the last path segment of the name supplied in the
									// message is kept; parts with no file name are skipped.
									fromString=getBaseFileName(bp.getFileName());
									if (fromString!=null && fromString.length()>0)
									{	try 
										{	if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, "Getting attachment");
											InputStream is = bp.getInputStream();
											// The target is attachDir followed by the name
											// dosutil.getTempFilename returns for that directory
											// and the "_" plus base name argument.
											toString=attachDir+dosutil.getTempFilename(attachDir,"_"+fromString,"");
											// Paths build up in EmailAttachment separated by ';':
											// with "a" already stored and "b" new, the field
											// becomes "a;b". The path is stored before the file is
											// written, so a failed copy still leaves it in the
											// field.
											s=(String)DriverInterface.getField(DSRecAttachment,newRecordId);
                      fromEmailAddress.setLength(0);
                      fromEmailAddress.append(s);
											if (fromEmailAddress.length()>0) fromEmailAddress.append(";");
                      fromEmailAddress.append(toString);
                      DriverInterface.putField(DSRecAttachment, newRecordId,fromEmailAddress.toString());
                  		FileOutputStream fos = new FileOutputStream(toString);
                  		byte[] buf = new byte[1024];
                  		int bytesRead;
                  		// Copies in 1024-byte chunks until read() returns -1 at the end of the
                  		// stream (or 0).
                  		do
                  		{	bytesRead = is.read(buf);
                  			if (bytesRead > 0) fos.write(buf, 0, bytesRead);
                  		} while (bytesRead > 0);
                  		is.close();
              	  		fos.close();
                		}
                		catch (Exception e)
                		{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error occurred reading attachment.");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error occurred reading attachment.");
                		}
									}
								}
							}
						}
				
						// Setting DELETED only marks the message; the server removes it when the
						// folder is closed with expunge, at the end of the account or on the
						// reconnect path below.
						if (!leaveMailOnServer)   //true is leave mail on server
						{	if (Debug) MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 10, "Deleting message "+(iCounter1+1));
							try { messages[iCounter1].setFlag(Flags.Flag.DELETED, true); }
							catch (Exception e)
							{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error deleting message.");
							}
						}
						
						// When a table shows this driver, the new record is added to the filter
						// list and the model is refreshed so the record appears at once.
						if (ScrollTable!=null) 
						{	AspectDriver.addToFilterList(newRecordId);
							ScrollTable.getTableModel().fireTableDataChanged();
						}
					}
					catch (Exception e)
					{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 4, "Error occurred receiving message.");
						MainWin.Application.setTokenValue("$EmailTransferStatus","Error occurred receiving message.");
						
						//Try to close and re-open the connection; if closing failed, mark the already processed messages deleted again unless mail is left on the server
						boolean exceptionOnServerClose=false;
						try
						{	if (folder!=null) folder.close(true);
							if (store!=null) store.close();
						}
						catch (Exception e1)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e1,4, "Error occurred closing connection to email server after exception.");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error occurred closing connection to email server after exception");
							exceptionOnServerClose=true;
						}
						try
						{	store=Session.getInstance(props,new TDraroTiaEmailAuthenticator(userName,pwd)).getStore("pop3");
							store.connect();
							folder=store.getFolder("INBOX");
							folder.open(Folder.READ_WRITE);	
							// messages is replaced by the new listing, and the loop goes on with
							// the next index into it.
							messages=folder.getMessages();
							if (exceptionOnServerClose && !leaveMailOnServer)
							{	//delete the previous messages, not the one that failed
								for (int iCount=0; iCount<iCounter1; iCount++)
								{	messages[iCount].setFlag(Flags.Flag.DELETED, true);
								}
							}
						}
						catch (Exception e1)
						{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e1,4, "Error occurred re-opening connection to email server.");
							MainWin.Application.setTokenValue("$EmailTransferStatus","Error occurred re-opening connection to email server");
						}
					}
				}
				try
				{	if (folder!=null) folder.close(true);  //will also try to delete messages
					if (store!=null) store.close();
				}
				catch (Exception e)
				{	MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),e, 4, "Error occurred closing connection.");
					MainWin.Application.setTokenValue("$EmailTransferStatus","Error occurred closing connection.");
				}
			}
			else MainWin.appendToLog("TDraroTiaEmailReceive","run",Thread.currentThread(),null, 3, "Could not locate account information for "+selectedAccount);
		}
		
		// The account driver is released once after all accounts; the status token is cleared and
		// the command reports 'ok' whatever errors were logged along the way.
		driverEmailAccount.dispose();
		MainWin.Application.setTokenValue("$EmailTransferStatus",""); 
		notifyDraroTiaFinished("ok");
	}
	/**
	 * Get the file name part of an attachment name, without any directory components
	 * @param fileName Attachment file name
	 * @return File name without directories
	 */
	private static String getBaseFileName(String fileName)
	{	if (fileName==null) return null;
		// Cuts after the last '/', backslash or ':' so that both slash styles reduce to the bare
		// name: C:\docs\a.txt gives pos 7 and returns "a.txt". With no separator pos is -1 and the
		// whole name is returned.
		int pos=Math.max(Math.max(fileName.lastIndexOf('/'),fileName.lastIndexOf('\\')),fileName.lastIndexOf(':'));
		return fileName.substring(pos+1);
	}
	/* 
	 * Stop the command
	 */
	@Override
	public boolean cancel() 
	{	TerminateDraroTia=true;
		return true;
	}
}
