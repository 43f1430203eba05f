/*
 * Runs one TSendMail.sendMail call on its own thread, so a caller can start a send and carry on
 * without waiting. The constructor stores every argument, and run passes them on unchanged. The
 * status string returned by sendMail is discarded, so the outcome shows only in the log and the
 * $EmailTransferStatus token.
 */
package utility.email;

// ----------------------------------------------------------------------------
// ------------------------ class TSendMailThread -----------------------------
// ----------------------------------------------------------------------------
public class TSendMailThread extends Thread
{
    // --------------------------- constructor ----------------------------------

    public TSendMailThread(String AccountName_in, String ToAddress_in, java.lang.String SubjectText_in, java.lang.String BodyText_in, java.lang.String[] arAttachments_in, String CCAddress_in, String BCCAddress_in, String FromAddress_in)
    {
        // Store parms.
        AccountName = AccountName_in;
        ToAddress = ToAddress_in;
        CCAddress = CCAddress_in;
        BCCAddress = BCCAddress_in;
        SubjectText = SubjectText_in;
        BodyText = BodyText_in;
        FromAddress = FromAddress_in;

        // The attachment array is copied, so later changes to the caller's array do not affect the
        // send; a null array stays null.
        arAttachments = null;
        if (arAttachments_in != null)
        {
            arAttachments = new String[arAttachments_in.length];
            System.arraycopy(arAttachments_in, 0, arAttachments, 0, arAttachments_in.length);
        }

        // The thread gets the lowest priority, so the scheduler may run other threads ahead of the
        // send.
        this.setPriority(MIN_PRIORITY);
    }

    // --------------------------- run -----------------------------------

    @Override
    public void run()
    {
        TSendMail.sendMail(AccountName, ToAddress, SubjectText, BodyText, arAttachments, CCAddress, BCCAddress, FromAddress);
    }

    // --------------------------- fields ------------------------------------

    private String AccountName = "";
    /**
     * The constructor overwrites these defaults before run can read them.
     */
    private String ToAddress = "";
    private String CCAddress = "";
    private String BCCAddress = "";
    private String SubjectText = "";
    private String BodyText = "";
    private String[] arAttachments = null;
    private String FromAddress = "";
} /* ---------------------------- class TSendMailThread ---------------------------- */
