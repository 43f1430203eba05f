/*
 * Loads resource records from comma-separated text files into one sorted collection. Subclasses
 * supply the record width, the descriptive names and the factory that turns a parsed record into
 * an object. The constructor looks up the main and alternate file names from application tokens.
 * addResource normalizes a file name and passes it to readResourceFile, which walks the lines,
 * skips comments and disabled records, joins continued lines, follows include directives
 * recursively and inserts each new object at its sorted position. The line, resource, file and
 * section counters are shared across that recursion and stamped onto each created object.
 */
package resources;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Collections;

import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;

public class TAppBase
{
  /**
   * Kept in the order given by the objects' compareTo, so binarySearch in readResourceFile can
   * find each insertion point; an object that compares equal to one already present is treated as
   * a duplicate and dropped.
   */
  public ArrayList ResourceColl = new ArrayList();
  public TApplication Application;
  public TMainWin MainWin = Aspect.MainWin;
  public String FileName;
  public String AltFileName;
  public boolean IsValid = false;
  public long LineCntr = 0;
  public long ResourceCntr = 0;
  /**
   * FileCntr rises on entering readResourceFile and falls in its finally block, so while loading
   * it equals the include nesting depth. SectionCntr only grows, once per file and once more after
   * each include returns, so records before and after an include carry different section numbers.
   */
  public int FileCntr = 0;
  public int SectionCntr = 0;

  /**
   * Subclasses must override these four methods because the base versions throw InternalError;
   * required_fields is the minimum length the split record is padded to before it reaches the
   * factory.
   */
  public int required_fields()
  {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
  
  public String getResourceDescription()
  {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
  
  public String getResourceName()
  {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
  
  public Object create_resource_object(String pkgID,TApplication app, int fileCntr, int sectionCntr, long resourceCntr, long line, StringBuilder record, String sarr[])
  {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
  
  /**
   * get_file_names calls getResourceName, so the subclass override runs during this super
   * constructor, before the subclass's own field initializers.
   */
  public TAppBase(TApplication app)
  {
    Application=app;
    get_file_names();
  }

  public void dispose()
  {
    ResourceColl.clear();
  }

  /**
   * Reads the token named by getResourceName and then the same name with "Alt" appended, e.g.
   * "AppDialogsFile" and "AppDialogsFileAlt" for dialogs. Each file-name field is set only when
   * its token value is non-empty.
   */
  public void get_file_names()
  {
    StringBuilder s = new StringBuilder();
    StringBuilder currentToken=new StringBuilder();

    currentToken.setLength(0);
    currentToken.append(getResourceName());

    Application.getTokenValue(s, currentToken);

    if(!charutil.nullstr(s))
    {
      dosutil.formatURL(s, s);
      FileName=s.toString();
    }

    charutil.strcat(currentToken, "Alt");

    Application.getTokenValue(s, currentToken);

    if(!charutil.nullstr(s))
    {
      dosutil.formatURL(s, s);
      AltFileName=s.toString();
    }
  }

  public ArrayList getResourceElements(String elementName)
  {
    return null;
  }
  
  /**
   * Synchronized, like readResourceFile, because both change the shared collection and counters.
   */
  public synchronized void addResource(String pkgID, String resourceFileName)
  {
    StringBuilder resourceName = new StringBuilder();

    resourceName.setLength(0);
    resourceName.append(resourceFileName);
    
    charutil.remove_quotes(resourceName, resourceName);
    dosutil.formatURL(resourceName, resourceName);
    readResourceFile(pkgID, resourceName.toString());
  }
  
  public synchronized void readResourceFile(String pkgID, String fileName)
  {
    StringBuilder record = new StringBuilder();
    StringBuilder field = new StringBuilder();
    StringBuilder extraRecord = new StringBuilder();
    StringBuilder inclFileName = new StringBuilder();

    long addedResources = 0;
    int lineIndex = 0;
    boolean inComments = false;
    boolean app = false;
    boolean isDisabled = false;

    TAsciiInput asciiInput = new TAsciiInput(fileName, ',', true);

    FileCntr++;
    SectionCntr++;
    try
    {
    
    if(asciiInput.isValid())
    {
      if(TMainWin.VerboseMode) MainWin.appendToLog("TAppBase", "readResourceFile", Thread.currentThread(), null, 8, "\tLoading " + getResourceDescription() + " from " + fileName);

      ArrayList arraylist = asciiInput.getAllLines();

      // Lines are trimmed first; a line that is empty after trimming is neither parsed nor counted
      // in LineCntr.
      while(lineIndex < arraylist.size())
      {
        record.setLength(0);
        record.append(((String)arraylist.get(lineIndex)).trim());
        lineIndex++;
        
        if(app)
        {
          System.out.println("Resource line: " + LineCntr + "= " + record);
        }
        
        if(record.length() > 0)
        {
          if(inComments)
          {
            if(charutil.pos("*/", record) >= 0) inComments = false;
          }
          else
          {
            int l = 0;

            // the first five fields are the line number, three unused fields and the disabled flag
            charutil.getsubstring(field, record, 0, ',', true, false);
            // Each getsubstring call with start 0 returns the next field and consumes it from the
            // front of record. The first field becomes the line number passed to the factory.
            l = charutil.ival(field);

            charutil.getsubstring(field, record, 0, ',', true, false);
            field.toString();

            charutil.getsubstring(field, record, 0, ',', true, false);
            field.toString();
            charutil.getsubstring(field, record, 0, ',', true, false);
            field.toString();

            charutil.getsubstring(field, record, 0, ',', true, false);
            isDisabled = charutil.boolval(field);
            // A record that is flagged disabled, or has nothing after the five header fields, is
            // skipped but still counted in LineCntr.
            if(record.length() > 0 && !isDisabled)
            {
              label0: if(charutil.pos("/*", record) >= 0)
              {
                inComments = true;
                if(charutil.pos("*/", record) >= 0) inComments = false;
              }
              else
              {
                int k = 1;

                // a trailing '_' continues the record on the next line
                while(k > 0 && record.length() > 0 && record.charAt(record.length() - 1) == '_')
                {
                  record.setLength(record.length() - 1);
                  k = (lineIndex < arraylist.size()) ? 1 : 0;
                  field.setLength(0);
                  if(k > 0) field.append((String)arraylist.get(lineIndex++));
                  charutil.getsubstring(extraRecord, field, 0, ',', true, false);
                  charutil.getsubstring(extraRecord, field, 0, ',', true, false);
                  charutil.getsubstring(extraRecord, field, 0, ',', true, false);
                  charutil.getsubstring(extraRecord, field, 0, ',', true, false);
                  charutil.getsubstring(extraRecord, field, 0, ',', true, false);
                  charutil.trimstr(field, field);
                  record.append(field);
                }
                char c = record.charAt(0);

                // Records whose first character is '/', '*' or ';' are comments.
                if(c == '/' || c == '*' || c == ';') break label0;
                String subR[] = charutil.getSubStringArray(record, ',', true);
                char c1 = 0;

                if(subR[0].length() > 0) c1 = subR[0].charAt(0);

                // "!INCLUDE" and "$INCLUDE" are eight characters, so substring(9) also skips one
                // separator. For example, "!INCLUDE more.txt;note" yields "more.txt" after the cut
                // at ';' and the trim, and tokens are then expanded.
                if((c1 == '!' || c1 == '$') && (subR[0].toUpperCase().startsWith("!INCLUDE") || subR[0].toUpperCase().startsWith("$INCLUDE")))
                {
                  inclFileName.setLength(0);
                  inclFileName.append(subR[0].substring(9, subR[0].length()));

                  int m = charutil.pos(";", inclFileName);

                  if(m >= 0) charutil.left(inclFileName, inclFileName, m);

                  charutil.trimstr(inclFileName, inclFileName);
                  Application.parse_tokens(inclFileName, inclFileName);
                  if(!inclFileName.toString().toUpperCase().startsWith("HTTP://") && !inclFileName.toString().toUpperCase().startsWith("WWW."))
                  {
                    String fileV[] = dosutil.splitPath(inclFileName.toString());

                    // a bare file name is resolved relative to the including file
                    if(fileV[0] == null && fileV[1] == null)
                    {
                      String splitPath[] = dosutil.splitPath(fileName);

                      String incl_File = inclFileName.toString();

                      inclFileName.setLength(0);
                      if(splitPath[0] != null) inclFileName.append(splitPath[0]);
                      if(splitPath[1] != null) inclFileName.append(splitPath[1]);
                      inclFileName.append(incl_File);
                      charutil.replace_char(inclFileName, inclFileName, '\\', '/');
                    }
                  }
                  // The recursive call shares this collection and the counters; incrementing
                  // SectionCntr afterwards separates the records that follow the include.
                  readResourceFile(pkgID, inclFileName.toString());
                  SectionCntr++;
                }
                else
                {
                  // Short records are grown to required_fields and their null slots are filled
                  // with "", so factories can index every position (86 for dialogs). Longer
                  // records pass unchanged.
                  if(subR.length < required_fields())
                  {
                    subR = (String [])charutil.arrayGrow(subR, required_fields());
                    for(int n = 0; n < subR.length; n++)
                    {
                      if(subR[n] == null) subR[n] = "";
                    }

                  }

                  Object tad = create_resource_object(pkgID, Application, FileCntr, SectionCntr, ResourceCntr, l, record, subR);
                  if(tad != null)
                  {
                    // When the object is absent, binarySearch returns -(insertion point)-1, so
                    // Math.abs(resourceFound + 1) is the insertion point; for example, -4 gives 3.
                    // Duplicates leave ResourceCntr unchanged.
                    int resourceFound = Collections.binarySearch(ResourceColl, tad);

                    if(resourceFound < 0)
                    {
                      ResourceColl.add(Math.abs(resourceFound + 1), tad);
                      ResourceCntr++;
                      addedResources++;
                    }
                    else if(TMainWin.VerboseMode) MainWin.appendToLog("TAppBase", "readResourceFile", Thread.currentThread(), null, 4, "\tDuplicate resource in record " + record);
                  }
                }
              }
            }
          }
          LineCntr++;
        }
      }
      // Set once any file opens and is read, and never cleared by a later file that fails to open.
      IsValid = true;
    }
    }
    finally
    {
      // Runs even if parsing throws, so FileCntr always returns to its value before this call.
      asciiInput.dispose();
      FileCntr--;
    }
  }
}
