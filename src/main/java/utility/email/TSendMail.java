/*
 * Sends one email message in one of two ways. With a blank account name, all fields go to a
 * gateway script. Otherwise SMTP settings for the named account are read from the EmailAccounts
 * driver and the message is sent through JavaMail. The account path opens the driver, checks that
 * seven required columns exist, finds the account's record, reads the host, credentials, reply-to,
 * port and SSL flag, builds a session, then assembles and sends a multipart message of body and
 * attachments. The result is a status string: "Ok", the script's result, or an error text.
 */
package utility.email;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;

public class TSendMail
{
    /**
     * These statics are initialised when the class loads, so Aspect.MainWin must already be set by
     * then or class initialisation fails.
     */
    private static TMainWin MainWin = Aspect.MainWin;
    /**
     * Shared by every caller and thread; it is re-read at the start of each full sendMail call, so
     * a change to the token takes effect on the next send.
     */
    private static boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTSendMail");
    private static TApplication Application = MainWin.Application;

    /**
     * Passes an empty From address, so on the account path the account's ReplyToAddress column
     * becomes the sender.
     */
    public static String sendMail(String AccountName, String ToAddress, String SubjectText, String BodyText, String[] arAttachments, String CCAddress, String BCCAddress)
    {
        return sendMail(AccountName, ToAddress, SubjectText, BodyText, arAttachments, CCAddress, BCCAddress, "");
    }

    /**
     * AccountName must not be null because it is trimmed first; a blank name selects the script
     * path, and any other name must match a record in the EmailAccounts driver.
     */
    public static String sendMail(String AccountName, String ToAddress, String SubjectText, String BodyText, String[] arAttachments, String CCAddress, String BCCAddress, String FromAddress)
    {
        // Make sure the Debug setting is current.
        Debug = MainWin.Application.getTokenValueAsBool("DebugTSendMail");

        // The script path never opens the driver and never reads the account columns.
        if (AccountName.trim().length() == 0)
        {
            // No account name specified, so send a mail message using the message gateway script.
            TExecScript exec_script = new TExecScript("GreenLight_sendMail_Client", null, new TFormulaEvaluator());
            // Builds name=value pairs joined by '&'; with From a, To b, subject s, body t and
            // empty CC and BCC it gives From=a&To=b&Subject=s&Body=t&CC=&BCC=.
            String exec_parms = "From=" + FromAddress + "&" + "To=" + ToAddress + "&" + "Subject=" + SubjectText + "&" + "Body=" + BodyText;
            exec_parms += "&" + "CC=" + CCAddress + "&" + "BCC=" + BCCAddress;
            // The Attachment pair appears only when an array is passed; entries are joined by ';',
            // so two files give Attachment=x;y and an empty array gives Attachment= with no value.
            if (arAttachments != null)
            {
                exec_parms += "&" + "Attachment=";
                for (int j = 0; j < arAttachments.length; ++j)
                {
                    if (j > 0)
                        exec_parms += ";";
                    exec_parms += arAttachments[j];
                }
            }

            exec_script.setParameters(exec_parms);
            exec_script.executeScript();
            // The script's result object, converted to text, is the status returned to the caller.
            return objectutil.convertToString(exec_script.getScriptResult());
        }

        java.security.Provider provider = null;   // provider for java mail library
        Properties props = null;                  // carries mail library settings
        Session session = null;                   // mail library session
        MimeMessage msg = null;                   // container for all mail objects
        Multipart objMultipart = null;            // carries email body and attachments
        BodyPart objMessageBodyPart = null;
        BodyPart objAttachmentBodyPart = null;
        FileDataSource objDataSource = null;
        String sHostName = "";
        String sSMTPReplyTo = "";
        // Column names that must exist in the EmailAccounts driver; each is looked up below before
        // any record is read.
        String SMTPHostName_FieldName = "SMTPHostName";
        String SMTPUserName_FieldName = "SMTPUserName";
        String SMTPPassword_FieldName = "SMTPPassword";
        String SMTPReplyTo_FieldName = "ReplyToAddress";
        String SMTPPort_FieldName = "SmtpPort";
        String SmtpSSL_FieldName = "SmtpSSL";
        int Port = 0;
        boolean IsSecure = false;

        String AccountName_FieldName = "AccountName";

        boolean fRaiseError = false;

        // Open a connection with the email accounts driver.
        TAspectDriver driver = new TAspectDriver("EmailAccounts", 0, false, true, "");
        // An unusable driver ends the call early, and the driver is still disposed before
        // returning.
        if (driver.isValid() == false)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not open driver of email accounts using the driver ID 'EmailAccounts'");
            Application.setTokenValue("$EmailTransferStatus", "Count not open list of email accounts.");
            driver.dispose();
            return "Invalid email account driver";
        }

        // Each required column is looked up in turn and every missing one is logged before
        // failing, so one call reports all absent columns, not just the first.
        TDriverStructRecord AccountName_Record = driver.getDriverStructRecord(AccountName_FieldName);
        if (AccountName_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + AccountName_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SmtpSSL_Record = driver.getDriverStructRecord(SmtpSSL_FieldName);
        if (SmtpSSL_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SmtpSSL_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SMTPPort_Record = driver.getDriverStructRecord(SMTPPort_FieldName);
        if (SMTPPort_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SMTPPort_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SMTPHostName_Record = driver.getDriverStructRecord(SMTPHostName_FieldName);
        if (SMTPHostName_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SMTPHostName_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SMTPUserName_Record = driver.getDriverStructRecord(SMTPUserName_FieldName);
        if (SMTPUserName_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SMTPUserName_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SMTPPassword_Record = driver.getDriverStructRecord(SMTPPassword_FieldName);
        if (SMTPPassword_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SMTPPassword_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        TDriverStructRecord SMTPReplyTo_Record = driver.getDriverStructRecord(SMTPReplyTo_FieldName);
        if (SMTPReplyTo_Record == null)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Could not locate field '" + SMTPReplyTo_FieldName + "' in email account driver.");
            fRaiseError = true;
        }

        // Stops here, before the record search, because the getField calls below need every record
        // handle to be non-null.
        if (fRaiseError)
        {
            driver.dispose();
            return "Email account driver is missing one or more required fields.";
        }

        // The filter puts the account name between double quotes as given, e.g.
        // AccountName="Office"; a negative record index means no account matched.
        String filter = AccountName_FieldName + "=\"" + AccountName + "\"";
        int AccountRec = driver.getMatchingRecord(filter);
        if (AccountRec < 0)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 4, "Could not locate account information for the account named '" + AccountName + "'.");
            driver.dispose();
            return "Could not location email account named " + AccountName;
        }

        // Retrieve information from the email account driver.
        String AccountName_Field = (String) driver.getField(AccountName_Record, AccountRec);
        String SMTPHostName_Field = (String) driver.getField(SMTPHostName_Record, AccountRec);
        // Only the host name has application tokens expanded; the user name, password and reply-to
        // values are used as stored.
        SMTPHostName_Field = MainWin.Application.parse_tokens(SMTPHostName_Field);
        String SMTPUserName_Field = (String) driver.getField(SMTPUserName_Record, AccountRec);
        String SMTPPassword_Field = (String) driver.getField(SMTPPassword_Record, AccountRec);
        String SMTPReplyTo_Field = (String) driver.getField(SMTPReplyTo_Record, AccountRec);
        // A non-blank FromAddress replaces the account's reply-to value, which becomes the From
        // header of the message.
        if (FromAddress.trim().length() > 0)
            SMTPReplyTo_Field = FromAddress;
        // These columns must hold non-null Integer and Boolean values; otherwise the cast or
        // unboxing throws here, before the try block below, and the exception reaches the caller.
        int Port_Field = (Integer) driver.getField(SMTPPort_Record, AccountRec);
        boolean SmtpSSL_Field = (Boolean) driver.getField(SmtpSSL_Record, AccountRec);

        // Report email server settings (for debugging).
        if (Debug)
        {
            System.out.println("AccountName=" + AccountName_Field);
            System.out.println("SMTPHostName=" + SMTPHostName_Field);
            System.out.println("SMTPUserName=" + SMTPUserName_Field);
            // The password is masked, so the debug output never prints it.
            System.out.println("SMTPPassword=********");
            System.out.println("SMTPReplyTo=" + SMTPReplyTo_Field);
            System.out.println("Port=" + Port_Field);
            System.out.println("IsSecure=" + SmtpSSL_Field);
        }

        sHostName = SMTPHostName_Field;
        // Credentials are copied into final locals so the anonymous Authenticator below can
        // capture them.
        final String sUserName = SMTPUserName_Field;
        final String sPassword = SMTPPassword_Field;
        sSMTPReplyTo = SMTPReplyTo_Field;
        Port = Port_Field;
        IsSecure = SmtpSSL_Field;

        MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Connecting to " + AccountName + "...");

        // The secure path builds a fresh Properties with an SSL socket factory on the account's
        // port. The plain path sets only host, auth and STARTTLS, with no port here.
        if (IsSecure == true)
        {
            // Registers the installed JSSE provider; Security.addProvider leaves the provider list
            // unchanged when that provider is already present.
            provider = Security.getProvider("SunJSSE");
            Security.addProvider(provider);
            props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");
            props.setProperty("mail.host", sHostName);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", Integer.toString(Port));
            props.put("mail.smtp.socketFactory.port", Integer.toString(Port));

            // Sockets are opened directly over SSL on the configured port, and fallback set to
            // false stops a retry over a plain socket when the SSL connection fails.
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.quitwait", "false");

            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.starttls.enable", "true");

            // Each call builds a new session; the anonymous Authenticator hands back the account's
            // user name and password when the server asks for them.
            session = Session.getInstance(props, new Authenticator()
            {

                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(sUserName, sPassword);
                }

            });
        }
        else
        {
            // These settings are written into the JVM-wide system properties, so they stay set for
            // any later code in the same process that reads System.getProperties.
            Properties properties = System.getProperties();
            properties.put("mail.smtp.host", sHostName);
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.starttls.enable", "false");

            // Credentials come from TSendMailAuthenticator here, which returns the same user name
            // and password as the anonymous class above.
            session = Session.getInstance(properties, new TSendMailAuthenticator(sUserName, sPassword));
        }

        // When Debug is on, JavaMail prints its protocol exchange to the console.
        session.setDebug(Debug);
        String return_status = "Ok";

        // Any exception from address parsing through sending is caught below; its text becomes the
        // return value, and the driver is released in the finally block.
        try
        {
            msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(sSMTPReplyTo));

            // Handle the TO: field.
            ToAddress = Application.parse_tokens(ToAddress);
            // Semicolons become commas so InternetAddress.parse reads a list such as a@x;b@y as
            // two TO recipients.
            msg.addRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(charutil.replaceAllSubstrings(ToAddress, ";", ",")));

            // Handle the CC: field.
            CCAddress = Application.parse_tokens(CCAddress);
            // CC and BCC are instead split on ';' and added one address at a time; a null array
            // means no recipients of that kind are added.
            String[] arCCAddress = charutil.getSubStringArray(CCAddress, ';', true);
            if (arCCAddress != null)
            {
                for (int j = 0; j < arCCAddress.length; ++j)
                {
                    msg.addRecipient(Message.RecipientType.CC, new InternetAddress(arCCAddress[j]));
                }
            }

            // Handle the BCC: field.
            BCCAddress = Application.parse_tokens(BCCAddress);
            String[] arBCCAddress = charutil.getSubStringArray(BCCAddress, ';', true);
            if (arBCCAddress != null)
            {
                for (int j = 0; j < arBCCAddress.length; ++j)
                {
                    msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(arBCCAddress[j]));
                }
            }

            SubjectText = Application.parse_tokens(SubjectText);
            msg.setSubject(SubjectText);

            objMultipart = new MimeMultipart();
            String sBodyText = BodyText;
            
            objMessageBodyPart = new MimeBodyPart();
            
            // The body is sent as HTML when "<html" appears anywhere in it, in any letter case,
            // e.g. "<Html><body>Hi"; otherwise it is sent as plain text.
            if (sBodyText.toUpperCase().indexOf("<HTML") >= 0)
            {
                // Send using HTML setting.
                objMessageBodyPart.setContent(sBodyText, "text/html");
            }
            else
                // Send text only.
                objMessageBodyPart.setText(sBodyText);
            // The body is always the first part of the multipart, ahead of any attachments.
            objMultipart.addBodyPart(objMessageBodyPart);

            // Add any attachments as needed.
            if (arAttachments != null)
            {
                for (int j = 0; j < arAttachments.length; ++j)
                {
                    // Paths may contain tokens; an empty path, or one naming no existing file, is
                    // logged and skipped, and the mail is still sent without it.
                    String FullPath = Application.parse_tokens(arAttachments[j]);
                    File AttachemnetFile = new File(FullPath);
                    if (FullPath.length() > 0 && AttachemnetFile.exists())
                    {
                        objAttachmentBodyPart = new MimeBodyPart();
                        objDataSource = new FileDataSource(FullPath);
                        objAttachmentBodyPart.setDataHandler(new DataHandler(objDataSource));
                        // The attachment's file name is built by joining the third and fourth
                        // entries returned by dosutil.splitPath.
                        String[] FileNameParts = dosutil.splitPath(FullPath);
                        objAttachmentBodyPart.setFileName(FileNameParts[2] + FileNameParts[3]);

                        objMultipart.addBodyPart(objAttachmentBodyPart);
                    }
                    else
                        MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 4, "Could not locate attachment named '" + arAttachments[j] + "'.");
                }
            }

            // Add multiple objects to Multipart
            msg.setContent(objMultipart);
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Sending mail...");
            // Transport.send connects using the session's settings, sends to all recipients and
            // closes the connection; a failure throws into the catch below.
            Transport.send(msg);
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 3, "Complete.");
        }
        catch (Exception e)
        {
            MainWin.appendToLog("TSendMail", "sendMail", Thread.currentThread(), null, 4, "Error occurred sending mail: " + e.toString());
            Application.setTokenValue("$EmailTransferStatus", "An error occurred: " + e.toString());
            // The error text is stored in $EmailTransferStatus and also returned, so any return
            // value other than "Ok" means the send failed.
            return_status = e.toString();
        }
        finally
        {
            // Runs on success or failure, releasing the driver opened above.
            driver.dispose();
        }

        return return_status;
    }

} // End of class
