/*
 * Static command entry points that scripts and menus call by name. Most take a String[] of
 * arguments and assume the caller supplies as many entries as they index. They act on the main
 * window MainWin and its Application object, which holds the tokens, menu resources, dialogs,
 * resource reloading, the log and execClassMethod. The commands fall into groups: toggling menus
 * and the toolbar, setting and expanding tokens, exporting and copying data drivers, and repeating
 * a method call once per record or once per day. Others launch processes, viewers, media and
 * scripts, or open a file chooser. Three batch jobs move data between an ODBC database, a polygon
 * shapefile, fixed-width text files and data drivers.
 */
package pub;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TFileChooser;
import controls.TFileChooserFilter;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import multimedia.JMFPlayer;

import resources.TAppDriversObject;
import resources.TAppMenuObject;
import resources.TApplication;

import scripts.TExecScript;

import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.email.TSendMail;
import utility.email.TSendMailThread;
import utility.objectutil;

public class exec
{
    /**
     * Holds the value Aspect.MainWin has when this class is initialised. Some methods below use
     * this field and others read Aspect.MainWin directly, so both refer to the same window only
     * while Aspect.MainWin is not reassigned.
     */
    public static TMainWin MainWin = Aspect.MainWin;
    /**
     * Controls only the extra log lines in launchApplication. forRecords, forDates and
     * exportCamaShapeFile declare a local Debug that hides this field.
     */
    public static boolean Debug = false;

    /**
     * cleanUp runs before System.exit so the window can release what it holds; the process then
     * ends with status 0.
     */
    public static void terminate(){ Aspect.MainWin.cleanUp(); System.exit(0); }

    public static void closeMainWin()
    {
        // In system-tray mode closing only hides the window and the process keeps running;
        // otherwise the whole application exits.
        if (TMainWin.RunInSystemTray) Aspect.MainWin.setVisible(false);
        else terminate();
    }

    public static void showConsole(String[] args)
    {
        // With no arguments the console is shown; any first argument other than "true" (any case)
        // hides it.
        if ((args.length == 0) || args[0].equalsIgnoreCase("true")) MainWin.showConsole(true);
        else MainWin.showConsole(false);
    }

    public static void addResource(String[] args)
    {
        // Fewer than three arguments are ignored without a message; the second argument is turned
        // into an integer by charutil.ival.
        if (args.length < 3) return;
        Aspect.MainWin.addResource(args[0], charutil.ival(args[1]), args[2]);
    }

    public static void disableMenuID(String[] args)
    {
        // Delegates to enableMenuID with the flag "false", so args[0] must exist.
        enableMenuID(new String[] { args[0], "false" });
    }

    /**
     * Walks every menu resource and sets Enabled on each whose MenuID matches args[0] ignoring
     * case, so duplicate IDs are all changed; args[1] is read by charutil.boolval.
     */
    public static void enableMenuID(String[] args)
    {
        TApplication App = MainWin.Application;
        boolean Enable = charutil.boolval(args[1]);
        for (int k=0; k<App.AppMenu.ResourceColl.size(); k++)
        {
            TAppMenuObject p = (TAppMenuObject)App.AppMenu.ResourceColl.get(k);
            if (p.MenuID.equalsIgnoreCase(args[0])) p.Enabled = Enable;
        }
    }

    /**
     * Same scan as enableMenuID, but the match is on MenuName's text.
     */
    public static void enableMenuName(String[] args)
    {
        TApplication App = MainWin.Application;
        boolean Enable = charutil.boolval(args[1]);
        for (int k=0; k<App.AppMenu.ResourceColl.size(); k++)
        {
            TAppMenuObject p = (TAppMenuObject)App.AppMenu.ResourceColl.get(k);
            if (p.MenuName.toString().equalsIgnoreCase(args[0])) p.Enabled = Enable;
        }
    }

    /**
     * Same scan again, matching on MenuItemName's text instead.
     */
    public static void enableMenuItem(String[] args)
    {
        TApplication App = MainWin.Application;
        boolean Enable = charutil.boolval(args[1]);
        for (int k=0; k<App.AppMenu.ResourceColl.size(); k++)
        {
            TAppMenuObject p = (TAppMenuObject)App.AppMenu.ResourceColl.get(k);
            if (p.MenuItemName.toString().equalsIgnoreCase(args[0])) p.Enabled = Enable;
        }
    }

    /**
     * Shows each argument after token expansion, one per line, so two arguments produce the lines
     * "Args[0]= ..." and "Args[1]= ...". Arg is reused on every pass; the shown text is
     * parse_tokens' return value.
     */
    public static void test_exec_command1(String[] args)
    {
        TApplication App = MainWin.Application;
        String ArgString = "";
        StringBuilder Arg = new StringBuilder();

        for (int k=0; k<args.length; k++)
        {
            ArgString = ArgString +
                "Args[" + k + "]= " + App.parse_tokens(Arg, args[k]) + "\n" ;
        }

        JOptionPane.showMessageDialog(null,
            ArgString + "\n", "Internal Method", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void setTokenValue(String[] args)
    {
        TApplication App = MainWin.Application;
        StringBuilder TokenName = new StringBuilder();
        StringBuilder TokenValue = new StringBuilder();

        // Fewer than two arguments does nothing. Both name and value are token-expanded, but only
        // the name has its quotes stripped afterwards.
        if (args.length >= 2)
        {
            App.parse_tokens(TokenName, args[0]);
            charutil.remove_quotes(TokenName, TokenName);
            App.parse_tokens(TokenValue, args[1]);
            App.setTokenValue(TokenName, TokenValue);
        }
    }

    public static void testFormulaValue(String[] args)
    {
    }

    public static boolean execDialog(String[] args)
    {
        // Yields true only when the dialog named by args[0] returns "OK" in any case; no arguments
        // or any other result gives false.
        boolean Result = false;

        if (args.length > 0)
        {
            if (MainWin.executeDialog(args[0]).equalsIgnoreCase("OK")) Result = true;
        }
        return Result;
    }

    public static void reloadResource(String[] args)
    {
        // The count is printed even when too few arguments are given. At least two are needed: an
        // integer resource number and a string.
        System.out.println("reloadResource arg.length=" + args.length);
        if (args.length > 1)
        {
            System.out.println("reloadResource(" + args[0] + "," + args[1] + ")");
            MainWin.reloadResource(charutil.ival(args[0]), args[1]);
        }
    }

    public static void reloadResources(){ Aspect.MainWin.reloadResources(); }

    public static void exportToAscii(String[] args)
    {
        // Argument order is source file, driver name, output file, separator, append flag, then
        // optional first record, quote flag and field-name flag; only the first five are required.
        String FileName = args[0];
        String DriverName = args[1];
        String OutputFile = args[2];
        String FieldSep = args[3];
        boolean AppendRecords = charutil.boolval(args[4]);
        boolean QuoteFields = false;
        boolean PrintFieldNames = false;
        int FirstRec = 0;

        if (args.length > 5) FirstRec = charutil.ival(args[5]);
        if (args.length > 6) QuoteFields = charutil.boolval(args[6]);
        if (args.length > 7) PrintFieldNames = charutil.boolval(args[7]);

        TAppDriversObject ft =
            new TAppDriversObject(FileName, DriverName);
        // The driver is always opened with FileType set to 2, whatever the caller's file is.
        ft.FileType = 2;
        TAspectDriver Driver =
            new TAspectDriver(MainWin.Application, ft, 0, false, "");

        // The separator is passed as its position in ",|\t= ~^`": "|" gives 1 and a tab gives 2. A
        // separator not in that string gives -1. The driver is disposed whether or not it was
        // valid.
        if (Driver.isValid())
            Driver.exportToAscii(OutputFile, "", PrintFieldNames, false, false, true, ",|\t= ~^`".indexOf(FieldSep), false, QuoteFields);
        else System.out.println("invalid file name in exportToAscii: " + FileName);
        Driver.dispose();
    }

    public static void exportToBinary(String[] args)
    {
        // All four arguments are required: file, driver, output path and output type, which is
        // passed through to export_to_binary.
        String FileName = args[0];
        String DriverName = args[1];
        String OutputPath = args[2];
        String OutputType = args[3];

        TAppDriversObject ft =
            new TAppDriversObject (FileName, DriverName);
        ft.FileType = 2;
        TAspectDriver Driver =
            new TAspectDriver(MainWin.Application, ft, 0, false, "");
        Driver.export_to_binary(new StringBuilder(OutputPath), OutputType);
        Driver.dispose();
    }

    public static void forRecords(String[] args)
    {
        // Arguments are file name, driver name, file type, a method call such as "m(a)" and
        // optional extra parameters. A method call string is built once; then for each record its
        // field references are replaced by that record's values and the call is run.
        StringBuilder MethodStr = new StringBuilder();
        StringBuilder ParamStr = new StringBuilder();
        StringBuilder Str1 = new StringBuilder();
        StringBuilder Str2 = new StringBuilder();
        StringBuilder FieldID = new StringBuilder();
        int j;
        int Int1 = -1;
        Object Var1;
        TApplication App;
        String String1;

        boolean Debug = false;

        if (Debug) for (j=0; j<args.length; j++) System.out.println("args[" + j + "]=" + args[j]);
        if (args.length >= 4)
        {
            Str1 = new StringBuilder(args[0]);
            // Quotes are stripped from the file name only, not from the driver name.
            charutil.remove_quotes(Str1,Str1);
            Str2 = new StringBuilder(args[1]);
            int FileType = charutil.ival(args[2]);
            TAppDriversObject AppOb = new TAppDriversObject(Str1.toString(), Str2.toString());
            AppOb.FileType = FileType;
            TAspectDriver Driver = new TAspectDriver(MainWin.Application, AppOb, 1, false, "");
            if (Driver.isValid())
            {
                Str1 = new StringBuilder(args[3]);
                // MethodStr keeps the text of args[3] before '(' and Str1 keeps what is inside the
                // parentheses, so "m(a)" splits into "m" and "a".
                charutil.getsubstring(MethodStr, Str1, 0, '(', true);
                charutil.remove_braces(MethodStr, MethodStr, "()");
                charutil.remove_braces(Str1, Str1, "()");

                if (Debug) System.out.println("MethodStr=" + MethodStr);
                charutil.strcpy(ParamStr, Str1);

                // Arguments after the fourth are appended to the parameter list, separated by
                // commas.
                for (j=4; j<args.length; j++)
                {
                    if (!charutil.nullstr(ParamStr)) ParamStr.append(",");
                    ParamStr.append(args[j]);
                    if (Debug) System.out.println("ParamStr=" + ParamStr);
                }

                if (Debug) System.out.println("ParamStr=" + ParamStr);
                charutil.remove_braces(ParamStr, ParamStr, "()");
                if (Debug) System.out.println("ParamStr=" + ParamStr);
                App = MainWin.Application;
                // Tokens are expanded once here, before the record loop, so every record sees the
                // same token values.
                App.parse_tokens(ParamStr, ParamStr);
                if (Debug) System.out.println("ParamStr=" + ParamStr);
                // Square brackets become braces so field references written as [Field] are found
                // by the brace-token search below.
                charutil.replace_char(ParamStr, ParamStr, '[', '{');
                charutil.replace_char(ParamStr, ParamStr, ']', '}');
                MethodStr.append("(");
                MethodStr.append(ParamStr);
                MethodStr.append(")");

                if (Debug) System.out.println("MethodStr=" + MethodStr);
                // Str1 is refilled from the MethodStr template for each record, so values from one
                // record never carry into the next.
                int RecCount = Driver.getRecordCount();
                for (j=0; j<RecCount; j++)
                {
                    charutil.strcpy(Str1,MethodStr);
                    Int1 = -1;
                    // get_token_string searches from Int1+1. When a field is found, every
                    // occurrence is replaced and the search restarts at the beginning, because the
                    // replacement shifts positions. An unknown field (getField gives null) is
                    // skipped by searching on past it. The loop ends once no further token is
                    // found.
                    do
                    {
                        if (Debug) System.out.println("Int1=" + Int1 + ",  Str1=" + Str1);
                        Int1 = charutil.get_token_string(FieldID, Str1, Int1+1);
                        Var1 = null;
                        if (Int1 >= 0)
                        {
                            String1 = charutil.remove_braces(FieldID, "{}");
                            if (Debug) System.out.println("FieldID: " + String1);
                            Var1 = Driver.getField(String1, j);
                            if (Var1 != null)
                            {
                                // The value is converted to text, and replace_sub_string is
                                // repeated until it reports zero replacements.
                                String1 = objectutil.convertToString(Var1);
                                if (Debug) System.out.println("String1 = " + String1);
                                while(charutil.replace_sub_string(Str1, Str1, FieldID.toString(), String1) > 0);
                                if (Debug) System.out.println("Str1 = " + Str1);
                                Int1 = -1;
                            }
                        }
                    } while ((Int1 >=0) || (Var1 != null));
                    if (Debug) System.out.println("Executing method: " + Str1);
                    // The substituted call runs once per record, in record order from 0 to
                    // RecCount-1.
                    MainWin.execClassMethod(Str1.toString());
                }
            }
            else System.out.println("Invalid file in call to forRecords()");
            // The driver is disposed whether or not it was valid.
            Driver.dispose();
        }
        else System.out.println("Too few parameters in call to forRecords()");
    }

    public static void forDates(String[] args)
    {
        // Arguments are start date, end date (both MM-dd-yyyy), an output date pattern, a method
        // call and optional extra parameters. The call runs once per day from start to end
        // inclusive, with the $Date token set to that day.
        StringBuilder MethodStr = new StringBuilder();
        StringBuilder ParamStr = new StringBuilder();
        StringBuilder Str1 = new StringBuilder();
        int j;

        boolean Debug = false;

        if (Debug) for (j=0; j<args.length; j++) System.out.println("args[" + j + "]=" + args[j]);

        if (args.length >= 4)
        {
            SimpleDateFormat DateFormat;
            SimpleDateFormat OutputFormat;

            java.util.Date StartDate;
            java.util.Date EndDate;

            DateFormat = new SimpleDateFormat("MM-dd-yyyy");
            // args[2] is a SimpleDateFormat pattern; an invalid pattern makes the constructor
            // throw IllegalArgumentException.
            OutputFormat = new SimpleDateFormat(args[2]);

            StartDate = dateutil.parseDate(args[0], DateFormat);
            EndDate = dateutil.parseDate(args[1], DateFormat);

            // A null from parseDate means that date could not be read, and then nothing runs.
            if ((StartDate != null) && (EndDate != null))
            {
                Str1 = new StringBuilder(args[3]);
                if (Debug) System.out.println("Str1=" + Str1);
                charutil.getsubstring(MethodStr, Str1, 0, '(', true);
                charutil.remove_braces(MethodStr, MethodStr, "()");
                charutil.remove_braces(Str1, Str1, "()");
                if (Debug) System.out.println("MethodStr=" + MethodStr);
                charutil.strcpy(ParamStr, Str1);

                for (j=4; j<args.length; j++)
                {
                    if (!charutil.nullstr(ParamStr)) ParamStr.append(",");
                    ParamStr.append(args[j]);
                }

                charutil.remove_braces(ParamStr, ParamStr, "()");
                if (Debug) System.out.println("ParamStr=" + ParamStr);
                // Brackets are turned into braces only when some parameter text exists.
                if (!charutil.nullstr(ParamStr))
                {
                    charutil.replace_char(ParamStr, ParamStr, '[', '{');
                    charutil.replace_char(ParamStr, ParamStr, ']', '}');
                }
                if (Debug) System.out.println("ParamStr=" + ParamStr);
                MethodStr.append("(");
                MethodStr.append(ParamStr);
                MethodStr.append(")");

                if (Debug) System.out.println("MethodStr=" + MethodStr);
                // The end date is inclusive: a start one day before the end runs the call twice,
                // and a start after the end runs nothing.
                while (dateutil.compDate(StartDate,EndDate) <= 0)
                {
                    String String1 = OutputFormat.format(StartDate);
                    MainWin.Application.setTokenValue("$Date", String1);
                    // Unlike forRecords, tokens are expanded on each pass, so the newly set $Date
                    // is put into the call every day.
                    MainWin.Application.parse_tokens(Str1,MethodStr);
                    if (Debug) System.out.println("Executing method: " + Str1);
                    MainWin.execClassMethod(Str1.toString());
                    // GregorianCalendar adds one calendar day, handling month and year rollover.
                    // StartDate itself is changed in place, which is what moves the loop on.
                    GregorianCalendar NextDay = new GregorianCalendar();
                    NextDay.setTime(StartDate);
                    NextDay.add(Calendar.DAY_OF_MONTH, 1);
                    StartDate.setTime(NextDay.getTimeInMillis());
                    if (Debug) System.out.println("Setting date to: " + DateFormat.format(StartDate));
                }
            }
            else System.out.println("Invalid date in call to forDates()");
        }
        else System.out.println("Too few parameters in call to forDates()");
    }

    public static void echo(String[] args)
    {
        StringBuilder Str1 = new StringBuilder();
        StringBuilder Str2 = new StringBuilder();
        StringBuilder Str3 = new StringBuilder();
        int j;

        // Each argument has the two-character text backslash-n replaced by a real newline.
        // Arguments are printed back to back with no separator and no newline at the end.
        Str2.append("\\n");
        Str3.append("\n");
        for (j=0; j<args.length; j++)
        {
            charutil.strcpy(Str1, args[j]);
            while (charutil.replace_sub_string(Str1, Str1, Str2, Str3) > 0);
            System.out.print(Str1);
        }
    }

    public static void launchApplication(String[] args)
    {
        // Builds "program argument,directory,waitSeconds" for the string form, so exactly four
        // entries are required.
        launchApplication(args[0] + " " + args[1] + "," + args[2] + "," + args[3]);
    }

    public static String launchApplication(String str)
    {
        Runtime RT = Runtime.getRuntime();
        File Dir = null;
        String ReturnValue = "";
        int WaitSecs = -1;

        // After token expansion the string is split on commas into command, optional working
        // directory and optional wait seconds. For example "tool -v,/tmp,5" runs ["tool","-v"] in
        // /tmp and waits up to five seconds.
        String s1 = MainWin.Application.parse_tokens(str);
        if (Debug) MainWin.appendToLog("exec", "launchApplication", Thread.currentThread(),
                     null, 3, "Launching application: " + str);
        String[] SubStr = charutil.getSubStringArray(s1,',',false);
        // The command is split on spaces into program and arguments, so an argument containing a
        // space becomes two entries.
        String[] Command = charutil.getSubStringArray(SubStr[0],' ',false);

        if (SubStr.length > 1)
        {
            try
            {
                // Quotes are removed from the directory; a blank directory leaves Dir null, and
                // the process then gets no explicit working directory.
                String DirStr = charutil.removeQuotes(SubStr[1]).trim();
                if (DirStr.length() > 0) Dir = new File(DirStr);
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
        }
        // WaitSecs stays -1 when no third part is given, and then the wait loop below is skipped
        // entirely.
        if (SubStr.length > 2) WaitSecs = charutil.ival(SubStr[2]);
        try
        {
            TExecThread T = new TExecThread(Command, Dir, WaitSecs);
            T.start();
            String MessageString = "Launched ";
            for (int k=0; k<Command.length; k++) MessageString += "[" + Command[k] + "] ";
            if (Dir != null) MessageString = MessageString + " dir=" + Dir.toString();
            else MessageString = MessageString + " dir= (not specified)";
            if (Debug) MainWin.appendToLog("exec", "launchApplication", Thread.currentThread(),
                         null, 3, MessageString);
            Date StartTime = new Date();
            boolean Done = false;

            // The thread is polled about once a second. A WaitSecs of 0 waits until the thread
            // ends; a positive value also stops once that many seconds have passed.
            while ((WaitSecs >= 0) && !Done)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e){}

                if (!T.isAlive()) Done = true;
                else
                {
                    Date Now = new Date();
                    long Elapsed = (Now.getTime() - StartTime.getTime()) / 1000;

                    // Elapsed is in whole seconds, so with WaitSecs 5 waiting stops at the first
                    // poll where at least 6 seconds have elapsed.
                    if ((WaitSecs > 0) && (Elapsed > WaitSecs)) { Done = true; }
                }
            }
            // The result is read and destroyProcess is called in every case, including right after
            // start when WaitSecs is -1.
            ReturnValue = T.getResult();
            T.destroyProcess();
        }
        catch (Exception e)
        {
            MainWin.appendToLog("exec", "launchApplication", Thread.currentThread(),
                         e, 4, "Error launching application: " + str);
        }
        return ReturnValue;
    }

    public static String launchViewer(String[] args)
    {
        return launchViewer(args[0]);
    }

    public static String launchViewer(String str)
    {
        String ReturnVal = "";
        StringBuilder Str = new StringBuilder();

        MainWin.Application.parse_tokens(Str, str);
        // A leading '/' is dropped when a ':' appears at index 2 or later, so "/C:/docs/a.pdf"
        // becomes "C:/docs/a.pdf".
        if ((Str.length() > 0) && (Str.indexOf(":",0) > 1) && (Str.charAt(0) == '/'))
            Str.deleteCharAt(0);

        MainWin.appendToLog("exec", "launchViewer", Thread.currentThread(), null,
                    3, "Launching viewer");
        try
        {
            System.out.println("Launching " + Str.toString());
            // rundll32 with url.dll's FileProtocolHandler hands the path to the Windows handler
            // for its type. The result is "ok" once the process starts, or the exception text if
            // it fails.
            String CommandStr = "rundll32 url.dll,FileProtocolHandler \"" + Str.toString() + '"';

            Runtime RT = Runtime.getRuntime();
            RT.exec(CommandStr);
            ReturnVal = "ok";
        }
        catch (Exception e)
        {
            MainWin.appendToLog("exec", "launchViewer", Thread.currentThread(),
                                e, 4, "Error launching viewer.");
            ReturnVal = e.toString();
        }
        return ReturnVal;
    }

    public static void playMedia(String str)
    {
        boolean LoopFile = false;
        char Delim = ',';
        // '|' is used as the separator if it appears, otherwise ','. The first part is the file
        // and the optional second part is the loop flag.
        if (str.indexOf('|') >= 0) Delim = '|';
        String[] SubStr = charutil.getSubStringArray(str,Delim,true);
        if (SubStr.length > 0)
        {
            String FileName = SubStr[0];
            if (SubStr.length > 1) LoopFile = charutil.boolval(SubStr[1]);
            // Playback runs on the JMFPlayer's own thread, so this returns without waiting.
            new JMFPlayer(FileName,LoopFile).start();
        }
    }

    public static void playMedia(String[] args)
    {
        StringBuilder str = new StringBuilder();

        // Joining with '|' makes the string form split on '|'. With two or more arguments, commas
        // inside a file name therefore survive.
        for (int k=0; k<args.length; k++)
        {
            if (str.length() > 0) str.append("|");
            str.append(args[k]);
        }
        playMedia(str.toString());
    }

    public static Boolean selectFile(String[] args)
    {
        // args[0] is the start path, args[1] a filter list such as "txt=Text|csv=Data", and
        // args[2] FILE, DIRECTORY or anything else for both. On approval the chosen name is stored
        // in the $SelectFile token.
        TFileChooser FileChooser = new TFileChooser();
        boolean ReturnValue = false;
        String s;
        StringBuilder str = new StringBuilder();

        s = "";

        if (args.length > 0) MainWin.Application.parse_tokens(str,args[0]);
        if (str.length() > 0)
        {
            // Both slash kinds are converted to the platform separator before the quotes are
            // removed and the path is checked.
            charutil.replace_char(str,str,'\\',File.separatorChar);
            charutil.replace_char(str,str,'/',File.separatorChar);
            File f = new File(charutil.removeQuotes(str.toString()));
            // A directory becomes the chooser's start folder. Any other path, even one that does
            // not exist, is preselected as a file.
            if (f.isDirectory())
            {
                try
                {
                    String fname = f.getCanonicalPath();
                    FileChooser.setCurrentDirectory(new File(fname));
                }
                catch (Exception e){}
            }
            else FileChooser.setSelectedFile(f);
        }
        if (args.length > 1)
        {
            String[] ExtensionArray = charutil.getSubStringArray(args[1], '|', true);
            if (ExtensionArray != null)
            {
                TFileChooserFilter filter = new TFileChooserFilter();
                // Each "ext=description" entry adds its extension. setDescription is called for
                // every entry that has one, so the last description given is the one kept.
                for(int k=0; k<ExtensionArray.length; k++)
                {
                    String[] SubArray = charutil.getSubStringArray(ExtensionArray[k], '=', true);
                    if (SubArray != null)
                    {
                        filter.addExtension(SubArray[0]);
                        if (SubArray.length > 1) filter.setDescription(SubArray[1]);
                    }
                }
                FileChooser.setFileFilter(filter);
            }
        }
        if (args.length > 2)
        {
            if (args[2].equalsIgnoreCase("FILE")) FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            else if (args[2].equalsIgnoreCase("DIRECTORY")) FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            else FileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }

        int returnVal = FileChooser.showOpenDialog(Aspect.MainWin);

        // Cancel or error leaves $SelectFile unchanged and returns false.
        switch (returnVal)
        {
            case JFileChooser.APPROVE_OPTION:
                MainWin.Application.setTokenValue("$SelectFile", FileChooser.getFileName());
                ReturnValue = true;
                break;
            default:
                break;
        }
        return new Boolean(ReturnValue);
    }

    public static void copyFile(String[] args)
    {
        // Fewer than two arguments are ignored. Permissions default to 0 and overwrite to false
        // unless arguments three and four are given.
        if (args.length < 2) return;
        String SourcePath = args[0];
        String DestPath = args[1];
        int Permissions = 0;
        boolean Overwrite = false;

        if (args.length > 2) Permissions = charutil.ival(args[2]);
        if (args.length > 3) Overwrite = charutil.boolval(args[3]);
        dosutil.copyFile(SourcePath, DestPath, Permissions, Overwrite, "", "", "");
    }

    public static void copyDriver(String[] args)
    {
        TAspectDriver SourceDriver = null;
        TAspectDriver DestDriver = null;
        boolean Replace = false;
        boolean Append = false;
        int j;

        // Arguments are source driver name, destination driver name and up to two flags. APPEND
        // keeps existing destination records. REPLACE copies only when the destination is empty.
        if (args.length < 2)
        {
            MainWin.appendToLog("exec", "copyDriver", Thread.currentThread(),
                null, 4, "Too few arguments in call to copyDriver()");
            return;
        }
        SourceDriver = new TAspectDriver(args[0], 0, false, true, "");
        if (!SourceDriver.isValid())
        {
            MainWin.appendToLog("exec", "copyDriver", Thread.currentThread(),
                null, 4, "Invalid source driver: " + args[0]);
            SourceDriver.dispose();
            return;
        }
        DestDriver = new TAspectDriver(args[1], 1, false, true, "");
        if (!DestDriver.isValid())
        {
            MainWin.appendToLog("exec", "copyDriver", Thread.currentThread(),
                null, 4, "Invalid destination driver: " + args[1]);
            SourceDriver.dispose();
            DestDriver.dispose();
            return;
        }

        // Only args[2] and args[3] are checked for flags, in any case; other values are ignored.
        for (j=2; j<4; j++)
        {
            if (args.length > j)
            {
                if (args[j].equalsIgnoreCase("APPEND")) Append = true;
                if (args[j].equalsIgnoreCase("REPLACE")) Replace = true;
            }
        }
        if (Replace)
        {
            // With REPLACE, a destination that already has records is left untouched and both
            // drivers are disposed.
            if (DestDriver.getRecordCount() > 0)
            {
                SourceDriver.dispose();
                DestDriver.dispose();
                return;
            }
        }
        // Without APPEND, f_create is called on the destination before any record is copied.
        if (!Append) DestDriver.f_create();

        for (j=0; j<SourceDriver.getRecordCount(); j++)
        {
            // Each source record gets a new destination record. Every source field is written
            // under its FullID, so the destination needs fields with the same IDs.
            int rec = DestDriver.initializeNewRecord();

            for (int k=0; k<SourceDriver.DriverStruct.FieldColl.size(); k++)
            {
                TDriverStructRecord sr = (TDriverStructRecord)SourceDriver.DriverStruct.FieldColl.get(k);
                Object o = SourceDriver.getField(sr, j);
                DestDriver.putField(sr.FullID, rec, o);
            }
        }

        SourceDriver.dispose();
        DestDriver.dispose();
    }

    public static void readLocalPrefs(){ MainWin.readLocalPrefs(false); }

    public static void updateTaskScheduler(){ MainWin.updateTaskScheduler(); }

    public static void disableToolbar(String[] args)
    {
        // Delegates to enableToolbar with "false"; args[1] of enableToolbar is read by
        // charutil.boolval.
        enableToolbar(new String[] { args[0], "false" });
    }

    public static void enableToolbar(String[] args)
    {
        Aspect.MainWin.enableToolbar(args[0], charutil.boolval(args[1]));
    }

    public static void execScript(String[] args)
    {
        if (args.length == 0) return;
        TExecScript T = null;
        String[] SubStr;

        // Only args[0] is used. It is split on '|' if one is present, otherwise on ','; each part
        // is one script.
        if (args[0].indexOf('|') >= 0) SubStr = charutil.getSubStringArray(args[0], '|', true);
        else SubStr = charutil.getSubStringArray(args[0], ',', true);

        if (SubStr != null)
        {
            for (int k=0; k<SubStr.length; k++)
            {
                T = new TExecScript(SubStr[k], null, null);
                T.start();
                // The caller blocks until each script thread ends, yielding and sleeping 1 ms on
                // about one pass in ten. Scripts therefore run one after another, never at once.
                while (T.isAlive())
                {
                    Thread.yield();
                    if (Math.random() < 0.1) try{ Thread.sleep(1); } catch (Exception E) {}
                }
            }
        }
    }

    public static void execString(String str)
    {
        // The separators in str decide how many scripts run, just as in execScript.
        execScript(new String[] {str});
    }

    public static String sendMail(String MailHost, String MailTo, String Subject, String Body,
            String[] AttachedFiles, String UserName, String Password)
    {
        // Passes everything through to TSendMail and returns its result string unchanged.
        return TSendMail.sendMail(MailHost, MailTo, Subject, Body, AttachedFiles, UserName, Password);
    }

    public static boolean testSendMail()
    {

        String[] AttachedFiles = { "c:\\temp\\test.txt","c:\\temp\\test2.txt","c:\\temp\\googleearthpic-sula.jpg" };

        // The mail is sent on its own thread, so the true returned does not report whether sending
        // worked.
        TSendMailThread T = new TSendMailThread("mindspring", "someone@mail.example", "test subject",
            "This is the body", AttachedFiles, "", "", "");
        T.start();

        return true;
    }

    public static void setDesktop(String[] args)
    {
        // args[0] goes straight to addBackgroundPanel as the background to add.
        MainWin.Desktop.addBackgroundPanel(args[0]);
    }

    public static void exportCamaData(String[] args)
    {
        exportCamaData();
    }

    public static void exportCamaData()
    {
        // Opens an ODBC data source through the JDBC-ODBC bridge, lists its tables, and writes
        // each table's rows to a '|'-separated text file in an export folder under the home
        // directory. Any exception ends the whole export, yet "Export cama complete." is still
        // printed.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String dbname = "RaCama";
        String dbURL = "jdbc:odbc:" + dbname;
        String user = "test";
        String passwd = "test";

        try
        {
            // step2 load the dabase driver
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            // step 3 Establish a connection to the database
            con = DriverManager.getConnection(dbURL,user,passwd);
            //step 4 obtain the tables in the database (schemas)
            rs = con.getMetaData().getTables(null,null,"%",new String [] {"TABLE"});
            // The table-list metadata is printed first: its column labels, then one row per table
            // between rule lines.
            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            // get the column names
            for (int i=1; i<=numberOfColumns; i++)
            {
                System.out.print(rsmd.getColumnLabel(i) + "\t");
            }
            System.out.println();
            while(rs.next())
            {
                System.out.println();
                System.out.println("==================================================================================================================");
                String[] colname = new String[numberOfColumns];
                for (int i=1; i<=numberOfColumns; i++)
                {
                    colname[i-1] = rs.getString(i);
                    System.out.print(colname[i-1] + "\t");    
                }
                System.out.println();
                System.out.println("==================================================================================================================");
                stmt = con.createStatement();
                String sql = "select * from \"";
                String outfile = "";
                // JDBC puts TABLE_NAME in the third getTables column. With five metadata columns
                // this loop takes only index 2; with more columns, later values are joined onto
                // the name.
                for (int i=2; i<colname.length-2;i++) 
                {
                	sql += colname[i];
                	outfile += colname[i];
                }
                sql += "\"";
                System.out.println("Executing: " + sql);
                System.out.println();
                // Spaces become underscores and ".txt" is added, so "Parcel Data" gives
                // "Parcel_Data.txt" before title-casing.
                outfile = charutil.replaceAllSubstrings(outfile," ","_") + ".txt";
                TAsciiOutput Output = new TAsciiOutput(MainWin.Application.getHomeDir() + "MontanaMagic/cama/export/" + charutil.toTitleCase(outfile),'|',false);
                ResultSet rs2 = null;
                // A failed query is only printed. getResultSet may then give null, and the output
                // file already opened gets no rows.
                try{stmt.executeQuery(sql); } catch (Exception e) {System.out.println("ERROR: " + e);}
                rs2 = stmt.getResultSet();
                if (rs2 != null)
                {
                    ResultSetMetaData rsmd2 = rs2.getMetaData();
                    int n = rsmd2.getColumnCount();   
                    for (int i=1; i<=n; i++)
                    {
                        // '|' and '"' are removed from every label and value so they cannot break
                        // the '|'-separated layout. A header line of column labels comes first.
                        Output.writeString(charutil.removeChar(charutil.removeChar(rsmd2.getColumnLabel(i),'|'),'"'),false);
                    }
                    Output.write_crlf();
                    System.out.println();
                    int count=0;
                    while(rs2.next())
                    {
                        for (int i=1; i<=n; i++)
                        {
                        	String s = rs2.getString(i);
                        	// SQL NULL values are written as empty strings.
                        	if (s == null) s = "";
                        	Output.writeString(charutil.removeChar(charutil.removeChar(s,'|'),'"'),false);
                        }
                        Output.write_crlf();
                        count++;
                    }
                }
                else System.out.println("Result set is null");
                // The statement and output file are closed for each table before the next table
                // starts.
                stmt.close();
                Output.dispose();
            }
            con.close();
        } catch (Exception e)
        {
            System.out.println("ERROR: " + e);
        }
        System.out.println("Export cama complete.");
    }

    public static void exportCamaShapeFile(String[] args)
    {
        exportCamaShapeFile();
    }
    
    public static void exportCamaShapeFile()
    {
    	// Reads a polygon shapefile record by record, starting after its 100-byte header. Each
    	// point becomes one fixed-width text line. Record headers are big-endian and content is
    	// little-endian, as the shapefile format sets out; only type 5 (Polygon) records produce
    	// output.
    	long RecOffset = 100; // starts at byte 100
        int polypoints = 128;
    	int MaxPoints = 0;
    	NumberFormat YFormat = NumberFormat.getInstance();
    	NumberFormat XFormat = NumberFormat.getInstance();
        NumberFormat DFormat = NumberFormat.getInstance();
        int j,k,p;
        int Recno,Contlen,Rec1No = 0;
        int ShapeType,Parts,Points;
        double[] BBox = new double[4];
        double X, Y;
        int[] Offset = new int[polypoints];
        double[] PX = new double[16384];
        double[] PY = new double[16384];
        byte[] Data4 = new byte[4];
        byte[] Data1 = new byte[1];
        byte[] Data8 = new byte[8];
        int Int1;
        int Error;
        boolean Debug = false;
        Error = 0;
        
        System.out.println("Exporting cama shape file");
        // The patterns give Y seven integer digits and X eight, each with three decimals, and the
        // record number six zero-padded digits. With the '.' removed later, Y 1234.5 becomes
        // "0001234500".
        DecimalFormat DFormat2 = (DecimalFormat)YFormat;
        String FormatStr = "0000000.000";
        DFormat2.applyPattern(FormatStr);
        YFormat.setMinimumFractionDigits(3);
        FormatStr = "00000000.000";
        DFormat2 = (DecimalFormat)XFormat;
        DFormat2.applyPattern(FormatStr);
        XFormat.setMinimumFractionDigits(3);
        FormatStr = "000000";
        DFormat2 = (DecimalFormat)DFormat;
        DFormat2.applyPattern(FormatStr);
        String BasePath = MainWin.Application.getHomeDir() + "MontanaMagic/cama/gis/";
        String FilePath = BasePath + "cadastral.shp";
        String OutPath = BasePath + "81.txt";
        TAsciiOutput Output = new TAsciiOutput(OutPath,'|',false);
        
        try
        {
            RandomAccessFile ShapeFile = new RandomAccessFile(FilePath, "r");
            do
            {
                Rec1No = Rec1No + 1;
                ShapeFile.seek(RecOffset);
                // read the header
                ShapeFile.read(Data4,0,4);
                // The first big-endian int is the record number and the second the content length
                // in 16-bit words.
                ByteBuffer ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.BIG_ENDIAN);
                Recno = ByteB.getInt(0);
                // read the record length
                ShapeFile.read(Data4,0,4);
                ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.BIG_ENDIAN);
                Contlen = ByteB.getInt(0);
                // read the shape type
                ShapeFile.read(Data4,0,4);
                ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.LITTLE_ENDIAN);
                ShapeType = ByteB.getInt(0);
                if (Debug) System.out.print("Record: " + DFormat.format(Recno) + "\tLen: " + 
                		 Contlen + " \tShape: " + ShapeType);
                // For type 5 the content holds a four-double bounding box, part and point counts,
                // one start offset per part, then the point pairs.
                if (ShapeType == 5)
                {
                    // read bounding box
                    for (j = 0; j < 4; j++)
                    {
                        ShapeFile.read(Data8,0,8);
                        ByteB = ByteBuffer.wrap(Data8).order(ByteOrder.LITTLE_ENDIAN);
                        BBox[j] = ByteB.getDouble(0);
                    }
                    // read number of parts
                    ShapeFile.read(Data4,0,4);
                    ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.LITTLE_ENDIAN);
                    Parts = ByteB.getInt(0);
                    if (Debug) System.out.print("\tParts: " + Parts);
                    // read number of points
                    ShapeFile.read(Data4,0,4);
                    ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.LITTLE_ENDIAN);
                    Points = ByteB.getInt(0);
                    // MaxPoints is the largest point count seen so far, printed each time it
                    // grows.
                    if (Points > MaxPoints)
                    {
                    	MaxPoints = Points;
                    	System.out.println("MaxPoints: " + MaxPoints);
                    }
                    if (Debug) System.out.print("\tPoints: " + Points);
                    // read offsets
                    for (k = 0; k < Parts; k++)
                    {
                        // Part offsets are read so the stream position reaches the points; they
                        // are printed in debug mode only.
                        ShapeFile.read(Data4,0,4);
                        ByteB = ByteBuffer.wrap(Data4).order(ByteOrder.LITTLE_ENDIAN);
                        Offset[k] = ByteB.getInt(0);
                    }
                    if (Debug) {System.out.print("\tPoint Offset: ");
                    for (k = 0; k < Parts; k++)
                    {
                        System.out.print(Offset[k]);
                        if (k < Parts-1) System.out.print(",");
                    }}
                    // The first double of each pair is stored in PY and the second in PX.
                    for (p = 0; p < Points; p++)
                    {
                        ShapeFile.read(Data8,0,8);
                        ByteB = ByteBuffer.wrap(Data8).order(ByteOrder.LITTLE_ENDIAN);
                        Y = ByteB.getDouble(0);
                        PY[p] = Y;
                        ShapeFile.read(Data8,0,8);
                        ByteB = ByteBuffer.wrap(Data8).order(ByteOrder.LITTLE_ENDIAN);
                        X = ByteB.getDouble(0);
                        PX[p] = X;
                        if (Debug) 
                        	System.out.print("\t(" + XFormat.format(PX[p]) + "," +
                        		YFormat.format(PY[p]) + ")");
                        // write pointdata to output
                        String s2 = DFormat.format(Recno) + charutil.addLength("*81*",38);
                        // Each line is the six-digit record number, a literal marker padded by
                        // charutil.addLength to 38, then Y, X and a fixed suffix, with every '.'
                        // removed.
                        s2 += YFormat.format(PY[p]);
                        s2 += XFormat.format(PX[p]);
                        s2 += "2500";
                        s2 = charutil.removeChar(s2, '.');
                        Output.writeString(s2,false);
                        Output.write_crlf();
                    }
                }
                if (Debug) System.out.println();
                // The next record starts 8 header bytes plus twice the word count later, so a
                // content length of 60 words moves 128 bytes.
                RecOffset += 8 + Contlen * 2;
                // Shapefile record numbers start at 1 and rise by one. A mismatch with the counter
                // Rec1No sets Error and ends the loop after this record.
                if (Recno != Rec1No)
                {
                    System.out.println("An error occured reading the shape file.  Record numbers do not match");
                    Error = 1;
                }
                // Prints progress when Rec1No is a multiple of 1000.
                if ((double)Rec1No / 1000 == Math.floor((double)Rec1No / 1000)) System.out.println("Processed " + Rec1No + " records");
                // Reading stops once the next offset reaches the end of the file.
                if (RecOffset >= ShapeFile.length()) break;
            } while (Error == 0);
        	ShapeFile.close();
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
        }
        System.out.println("Processed " + Rec1No + " records. Complete.");
        Output.dispose();
    }
    
    public static void importCamaCoordinates(String[] args)
    {
        importCamaCoordinates();
    }

    public static void importCamaCoordinates()
    {
    	// Lines of a fixed-width text file are grouped by the six-digit number in columns 0-5.
    	// Each line adds one vertex. When the number changes, one output record is written with
    	// the GeoCode, point count, mean position and up to 40 stored vertices.
    	int vertex_buffer_size = 40;
    	TDriverStructRecord[] SR_ET= new TDriverStructRecord[vertex_buffer_size];
    	TDriverStructRecord[] SR_ENS= new TDriverStructRecord[vertex_buffer_size];
		StringBuilder Str1 = new StringBuilder();
		float[] LAT = new float[vertex_buffer_size];
		float[] LON = new float[vertex_buffer_size];
		double LATTOT, LONTOT;
		LATTOT = LONTOT = 0;
		int NPT2 = 0;
		int Error = 0;
		int pt;
    	System.out.println("Importing Nad83 Coordinates...");
        String BasePath = MainWin.Application.getHomeDir() + "MontanaMagic/cama/gis/";
        String FilePath = BasePath + "80.txt";
        TAsciiInput Input = new TAsciiInput(FilePath,(char)0);
        TAspectDriver DriverIn = new TAspectDriver("Ravalli_Cama_Shapefile_Dbf",0,false,true,"");
        TDriverStructRecord SourceSR = DriverIn.getDriverStructRecord("GeoCode");
        TAspectDriver DriverOut = new TAspectDriver("Ravalli_Cama_NAD83_Coordinates",1,false,true,"");
        // The output driver goes through f_create before any record is written.
        DriverOut.f_create();
        TDriverStructRecord DestSR = DriverOut.getDriverStructRecord("GeoCode");
        TDriverStructRecord DestSR2 = DriverOut.getDriverStructRecord("Cama_NAD83_NumPoints");
        TDriverStructRecord DestSR3 = DriverOut.getDriverStructRecord("Cama_NAD83_Center_Latitude");
        TDriverStructRecord DestSR4 = DriverOut.getDriverStructRecord("Cama_NAD83_Center_Longitude");
		for (pt=0;pt<vertex_buffer_size;pt++)   
		{
		    // Vertex fields are numbered from 1, so buffer slot 0 maps to "...[1]" and slot 39 to
		    // "...[40]".
		    SR_ET[pt] = DriverOut.getDriverStructRecord("Cama_NAD83_Latitude[" + (pt + 1) + "]");
		    SR_ENS[pt] = DriverOut.getDriverStructRecord("Cama_NAD83_Longitude[" + (pt + 1) + "]");
		}
		int Int1 = -1;
		int NewInt1;
		int RecNo = 0;
		while (Input.get_string(Str1) > 0)
		{
			NewInt1 = Integer.parseInt(Str1.substring(0,6));
			// A new group number flushes the previous group. Int1 starts at -1, so nothing is
			// flushed before the first line.
			if ((NewInt1 != Int1) && (Int1 >= 0))
			{
				if ((double)Int1 / 1000 == Math.floor((double)Int1 / 1000)) System.out.println("Processed " + Int1 + " records");
				// Group numbers are one-based while input records are zero-based, so group 1 reads
				// GeoCode from record 0.
				String O = (String)DriverIn.getField(SourceSR, Int1 - 1);
				RecNo = DriverOut.initializeNewRecord();
				DriverOut.putField(DestSR, RecNo, O);
				// NPT2 counts every vertex in the group, including those past 40 that were not
				// stored, and the means include them too.
				DriverOut.putField(DestSR2, RecNo, new Integer(NPT2));
                if (NPT2 > 0)
                {
                	DriverOut.putField(DestSR3, RecNo, new Double( LATTOT / (double)NPT2 ));
                	DriverOut.putField(DestSR4, RecNo, new Double( LONTOT / (double)NPT2 ));
                }
				for (int J = 0; J < vertex_buffer_size; J++)
				{
					if (J < NPT2)
					{
						DriverOut.putField(SR_ET[J], RecNo, new Float( LAT[J] ));
						DriverOut.putField(SR_ENS[J], RecNo, new Float( LON[J])); 
					}
					// Both buffers are zeroed after each flush so the next group starts empty.
					LAT[J] = 0;
					LON[J] = 0;
				}
                NPT2 = 0;
                LATTOT = 0;
                LONTOT = 0;
                Error = 0;
			}
	        int Hour, Minut;
	        double seconds;
	        // The latitude is degrees in columns 44-45, minutes in 46-47, whole seconds in 48-49
	        // and a fraction in 50-54. For example 46, 15, 30.00000 gives 46 + 0.25 + 0.008333 =
	        // 46.258333; each line must be at least 68 characters long.
	        Hour = Integer.parseInt(Str1.substring(44,46));
	        Minut = Integer.parseInt(Str1.substring(46,48));
	        seconds = Double.parseDouble(Str1.substring(48,50) + "." + Str1.substring(50,55));
	        double ET = Hour + (double)Minut / 60.0D + seconds / 3600.0D;
	        // The longitude works the same way, with three degree digits in columns 56-58, minutes
	        // in 59-60 and seconds in 61-67.
	        Hour = Integer.parseInt(Str1.substring(56,59));
	        Minut = Integer.parseInt(Str1.substring(59,61));
	        seconds = Double.parseDouble(Str1.substring(61,63) + "." + Str1.substring(63,68));
	        double ENS = Hour + (double)Minut / 60.0D + seconds / 3600.0D;

	        LATTOT = LATTOT + ET;
	        LONTOT = LONTOT + ENS;
	        // Past 40 vertices only the count and totals grow; the extra coordinates are not
	        // stored.
	        if (NPT2 < vertex_buffer_size)
	        {
	            LAT[NPT2] = (float)ET;
	            LON[NPT2] = (float)ENS;
	        }
	        else Error = 1;
	        NPT2++;
			Int1 = NewInt1;
		}
		// The last group has no following boundary, so it is flushed here; an empty file writes no
		// record.
		if (Int1 >= 0)
		{
			String O = (String)DriverIn.getField(SourceSR, Int1 - 1);
			RecNo = DriverOut.initializeNewRecord();
			DriverOut.putField(DestSR, RecNo, O);
			DriverOut.putField(DestSR2, RecNo, new Integer(NPT2));
            if (NPT2 > 0)
            {
            	DriverOut.putField(DestSR3, RecNo, new Double( LATTOT / (double)NPT2 ));
            	DriverOut.putField(DestSR4, RecNo, new Double( LONTOT / (double)NPT2 ));
            }
			for (int J = 0; J < vertex_buffer_size; J++)
			{
				if (J < NPT2)
				{
					DriverOut.putField(SR_ET[J], RecNo, new Float( LAT[J] ));
					DriverOut.putField(SR_ENS[J], RecNo, new Float( LON[J])); 
				}
			}
		}
		Input.dispose();
		DriverIn.dispose();
		DriverOut.dispose();
		System.out.println("Importing Nad83 Coordinates Complete.");
	}

    public static void main(String[] args)
    {
    	// Running the class directly performs only the shapefile export.
    	exportCamaShapeFile();
    }
}
