/*
 * Writes delimited text to a file one field at a time. init opens a writer, either FileWriter in
 * the platform default encoding or an OutputStreamWriter for a named charset. The writeString,
 * writeInt and writeBool methods append fields to the current line, and write_crlf ends the line.
 * dispose closes the writer. Failures clear IsValid and store ErrMsg instead of throwing.
 * writeContent builds an instance, which truncates the file, then has writeData overwrite the
 * whole file through its own stream before the writer is closed.
 */
package utility.asciifiles;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;

import utility.TFile;
import utility.charutil;

public class TAsciiOutput
    {
    private TMainWin MainWin = Aspect.MainWin;
    private String FileName;
    private OutputStreamWriter FOutput;
    /**
     * CurrentField counts fields written on the current line, so a delimiter goes before every
     * field except the first; CurrentLine counts finished lines.
     */
    private long CurrentLine, CurrentField;
    private char Delimiter;
    /**
     * Set true by init and cleared by the first open or write failure; nothing else sets it back.
     */
    private boolean IsValid;
    private String ErrMsg = "";

    public TAsciiOutput( String name, char delimiter, boolean append )
        {
        init(name,delimiter,append,"");
        }

    /**
     * An empty charset selects FileWriter. The charset must not be null, because its length is
     * read.
     */
    public void init( String name, char delimiter, boolean append, String charset )
        {
        FileName = name;
        IsValid = true;
        CurrentLine = 0;
        CurrentField = 0;
        Delimiter = delimiter;
        TFile tf = new TFile(FileName);
        tf.validatePathToFile(true);
        try {
            if(charset.length() == 0) {
                FOutput = new java.io.FileWriter(FileName,append);
            } else {
                FileOutputStream fout = new FileOutputStream(FileName,append);
                FOutput = new OutputStreamWriter(fout, charset);
                }
            }
        catch( Exception e ) {
            IsValid = false;
            MainWin.appendToLog("TAsciiOutput","init",Thread.currentThread(),e,3,"Error opening output file: "+FileName);
            ErrMsg = e.toString();
            }
        }

    public void dispose()
        {
        try {
            FOutput.close();
            }
        catch( Exception e ) {
            e.printStackTrace();
            }
        }

    public boolean isValid()
        {
        return IsValid;
        }

    public void writeString( String s )
        {
        writeString(s, false);
        }

    /**
     * Delimiters are counted only outside double quotes. If any unquoted one remains, every quote
     * is stripped and the value re-wrapped. Example with ',' and quoting on: x"y,z becomes
     * "x"y,z"; the comma falls after the second quote, so it counts and the output is "xy,z".
     */
    public void writeString( String s, boolean ShouldQuote )
        {
        int NumFields =1;
        if(ShouldQuote) s = '"'+s+'"';
        boolean InsideQuotes = false;
        for(int i=0;i<s.length();i++) {
            char ch = s.charAt(i);
            if(ch == '"') {
                InsideQuotes = !InsideQuotes;
            } else if(!InsideQuotes) {
                if(ch == Delimiter) {
                    NumFields+=1;
                    }
                }
            }
        // value holds an unquoted delimiter: drop embedded quotes and re-quote if requested
        if(NumFields>1) {
            StringBuilder sb = new StringBuilder(s);
            charutil.remove_char(sb, sb, '"');
            if(ShouldQuote) s = '"'+sb.toString()+'"';
            else s = sb.toString();
            }
        try {
            // A delimiter of char 0 means fields are written back to back with no separator.
            if((CurrentField > 0) && (Delimiter != 0)) FOutput.write(Delimiter);
            FOutput.write(s);
            }
        catch( Exception e ) {
            IsValid = false;
            ErrMsg = e.toString();
            }
        // The field counter advances even when the write failed, so later fields on the line still
        // get their delimiter.
        CurrentField+=1;
        }

    public void writeString( StringBuilder s, boolean ShouldQuote )
        {
        writeString(s.toString(), ShouldQuote);
        }

    public void writeBool( boolean b )
        {
        writeString(new Boolean(b).toString(), false);
        }

    public void writeInt( int i )
        {
        writeString(new Integer(i).toString(), false);
        }

    /**
     * Always writes CR LF whatever the platform, then resets the field count so the next field has
     * no leading delimiter.
     */
    public void write_crlf()
        {
        try {
            String crtn = "\r\n";
            FOutput.write(crtn);
            }
        catch(Exception erw) { IsValid = false; ErrMsg = erw.toString(); }
        CurrentField = 0;
        CurrentLine+=1;
        }

    /**
     * Bypasses the open writer and overwrites the file through a fresh stream; failures are
     * printed, not recorded in IsValid.
     */
    public void writeData(String s) {
        try {
            TFile tf = new TFile(FileName);
            tf.validatePathToFile(true);
            FileOutputStream fos = new FileOutputStream(tf);
            byte b[] = new byte[s.length()];
            // The cast keeps only the low 8 bits of each char.
            for(int i=0;i<b.length;i++) b[i] = (byte)s.charAt(i);
            try {
                fos.write(b);
            } finally {
                fos.close();
                }
        } catch(Exception e) {
            System.out.println(e.toString());
            }
    }

    public static void writeContent(String targetFile, String content) {
        TAsciiOutput tao = new TAsciiOutput(targetFile,(char)0,false);
        tao.writeData(content);
        tao.dispose();
    }

}
