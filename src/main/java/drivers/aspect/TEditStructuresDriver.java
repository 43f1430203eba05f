package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.core.TDraroTiaEditRecordWizard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import resources.TAppDriverStructObject;
import resources.TAppDriversObject;
import resources.TApplication;

import scripts.TExecScript;

import selvelia.TSelveLia;
import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;
import utility.sql.TSqlField;

/**
 * Driver Stock Implementation of 'Edit Structures'
 * <Pre>
 This Aspect Driver operates on the Aspect_Structures table by wrapping another driver,
 * adding driver specific behavior for Aspect_Structures.
 * Fields:
   Aspect_Structures_StructureName
   Aspect_Structures_ID
   Aspect_Structures_Description
   Aspect_Structures_FieldID
   Aspect_Structures_FieldType
   Aspect_Structures_ArraySize
   Aspect_Structures_Decimals
 </pre>
 *
 */
public class TEditStructuresDriver extends TAbstractDriverWrapper {
  private TMainWin MainWin = Aspect.MainWin;
  public TAppDriversObject WrappedDriverObj;
  private static long starttime = (new Date()).getTime();

  public TEditStructuresDriver(TApplication AAspect, TAppDriversObject D,
      int driverAccess, boolean IsWrapped) {
    super(AAspect, D, driverAccess, IsWrapped);
    String WrappedID = Application.parse_tokens(AppDriversObject.WrapsDriverID1);
    WrappedDriverObj = Application.AppDrivers.getAppDriversObject(WrappedID);
    WrappedDriver = TAspectDriver.openDriver(AAspect, WrappedDriverObj, driverAccess, true);
    DriverStruct = WrappedDriver.getDriverStruct();
    if (!IsWrappedDriver) {
      FormulaEvaluator = new TFormulaEvaluator(AAspect, DriverStruct, this);
      WrappedDriver.setFormulaEvaluator(FormulaEvaluator);
    }
  }

  /**
   * The TEditStructuresDriver adds the following driver commands:<ul>
   *  <li> InitStructFromFile</li>
   *  <li> InitStructFromDatabase</li>
   *  <li> PreviewEditRecordWizard</li>
   * </ul>
   *
   */
  public ArrayList getSupportedDriverCommands() {
    ArrayList Commands = super.getSupportedDriverCommands();
    Commands.add("InitStructFromFile");
    Commands.add("InitStructFromDatabase");
    Commands.add("PreviewEditRecordWizard");
    return Commands;
  }

  /**
   * Initializes a data structure from a DBF file
   * @param DriverTable
   * @param FileName
   * @param StructureName
   * @param StructureID
   * @return boolean true unless the file name is missing, the file cannot be opened or reading it fails
   */
  public boolean initializeAStructureFromDbase(TScrollTable DriverTable, String FileName, String StructureName, String StructureID) {
    StringBuilder sbScratchPad = new StringBuilder();
    InputStream fDBF = null;
    int RecordIndex = -1;
    byte header[] = new byte[32];
    boolean Done = false;
    String FieldName;
    byte FieldType;
    short TextArrayLength;
    byte FieldDecimals;
    int ArraySize = 0;
    int FieldTypeCode;

    if (FileName.length() == 0) {
      JOptionPane.showMessageDialog(null, "Missing file name.", "Problem", JOptionPane.INFORMATION_MESSAGE);
      return false;

    }
    fDBF = dosutil.getInputStream(FileName);
    if (fDBF == null) {
      JOptionPane.showMessageDialog(null, "Invalid file.", "Problem", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    TDriverStructRecord VIfield = DriverTable.AspectDriver.getVirtualIndexField();
    try {
      RecordIndex = DriverTable.AspectDriver.initializeNewRecord();
      if (RecordIndex >= 0) {
        DriverTable.AspectDriver.putFieldAbsolute(VIfield, RecordIndex, new Integer(DriverTable.AspectDriver.getNextVirtualIndex()));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_StructureName", RecordIndex, StructureName);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ID", RecordIndex, StructureID);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldID", RecordIndex, "Deleted");
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Description", RecordIndex, "Deleted");
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Decimals", RecordIndex, new Integer(0));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldType", RecordIndex, new Integer(3));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ArraySize", RecordIndex, new Integer(1));
        DriverTable.AspectDriver.addToFilterList(RecordIndex);  //Add ID selected rows
      }

      fDBF.read(header);   //Eat the first header
      do {
        if (fDBF.read(header) < 0 || header[0] == 13) {
          Done = true;
        } else {
          sbScratchPad.setLength(0);
          for (int i = 0; i < 11; i++) {
            if (header[i] > 0) {
              sbScratchPad.append((char) header[i]);
            }

          }
          FieldName = sbScratchPad.toString();
          FieldType = header[11];
          // The field length byte is unsigned
          TextArrayLength = (short) (header[16] & 0xFF);
          FieldDecimals = (byte) header[17];
          if (FieldType >= 97) {
            FieldType -= 32;
          }
          RecordIndex = DriverTable.AspectDriver.initializeNewRecord();
          if (RecordIndex >= 0) {
            DriverTable.AspectDriver.putFieldAbsolute(VIfield, RecordIndex, new Integer(DriverTable.AspectDriver.getNextVirtualIndex()));
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_StructureName", RecordIndex, StructureName);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ID", RecordIndex, StructureID);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldID", RecordIndex, FieldName);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Description", RecordIndex, FieldName);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Decimals", RecordIndex, new Integer(FieldDecimals));
            switch ((char) FieldType) {
              //   B - Binary (String)
              //   F - Float
              //   N - Numeric
              //   L - Logical (Boolean)
              //   C - String
              //   D - Date
              //   M - Memo (String)
              case 'F':

                FieldTypeCode = 7;
                ArraySize = 1;
                if (FieldDecimals > 0) {
                  FieldTypeCode = 9;
                }
                break;
              case 'N':
                FieldTypeCode = 7;
                ArraySize = 1;
                if (FieldDecimals > 0) {
                  FieldTypeCode = 9;
                }
                break;

              case 'L':
                FieldTypeCode = 1;
                ArraySize = 1;
                break;
              case 'C':
              case 'B':
              case 'M':
              case 'G':
                FieldTypeCode = 3;
                ArraySize = TextArrayLength;
                break;
              case 'D':
                FieldTypeCode = 10;
                ArraySize = 1;
                break;
              default:
                FieldTypeCode = 3;
                ArraySize = TextArrayLength;
                break;
            }
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldType", RecordIndex, new Integer(FieldTypeCode));
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ArraySize", RecordIndex, new Integer(ArraySize));
            DriverTable.AspectDriver.addToFilterList(RecordIndex);  //Add ID selected rows
          }
        }
      }
      while (!Done);
      fDBF.close();
      if (RecordIndex >= 0) {
        DriverTable.refreshTable();
        DriverTable.setSelectedRow(DriverTable.AspectDriver.getFilteredIndex(RecordIndex), true);

      }
    }
    catch (Exception e) {
      try {
        fDBF.close();
      } catch (Exception ex) {
      }
      return false;
    }
    return true;
  }

  /**
   * initializeAStructureFromCSV:  Scans a delimited file and populates the aspect_structures table
   * with the field definitions it finds there.
   * The delimited file must have a header line with the field names. The remaining rows are then scanned to determine
   * the field type of each field: whole numbers, numbers containing a '.', true/false values, or text sized in
   * blocks of 128 characters.
   * @param DriverTable TScrollTable the current driver structure table
   * @param FileName String the name of the file to load
   * @param StructureName String the name to use for the new structure
   * @param StructureID String the value for Aspect_Structures_ID
   * @param chDelimit char the delimiting character used in the file
   * @return boolean true if successful, false otherwise
   */
  public boolean initializeAStructureFromCSV(TScrollTable DriverTable, String FileName, String StructureName, String StructureID, char chDelimit) {

    if (FileName.length() == 0) {
      JOptionPane.showMessageDialog(null, "Missing file name.", "Problem", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    TAsciiInput AsciiInputFile = new TAsciiInput(FileName, chDelimit);
    if (!AsciiInputFile.isValid()) {
      JOptionPane.showMessageDialog(null, "Invalid file.", "Problem", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    TDriverStructRecord VIfield = DriverTable.AspectDriver.getVirtualIndexField();
    StringBuilder line = new StringBuilder();

    AsciiInputFile.get_string(line);
    System.out.println("initializeAStructureFromCSV header line=" + line.toString() + " chDelimit=" + chDelimit);
    String fld[] = charutil.getSubStringArray(line, chDelimit, true);
    if (fld == null || fld.length == 0) {
      JOptionPane.showMessageDialog(null, "No field descriptions found in file.", "Problem", JOptionPane.INFORMATION_MESSAGE);
      AsciiInputFile.dispose();
      return false;

    }
    int fieldType[] = new int[fld.length]; //Field Type
    int fieldSize[] = new int[fld.length];
    int fieldDec[] = new int[fld.length];
    for (int i = 0; i < fld.length; i++) {
      fieldType[i] = 7;
      fieldSize[i] = 1;
      fieldDec[i] = 0;
    }
//Scan the values to determine fieldType
    String Vals[] = null;
    while (AsciiInputFile.get_string(line) > 0) {
      Vals = charutil.getSubStringArray(line, chDelimit, true);
      for (int i = 0; i < Vals.length; i++) {
        if (i < fld.length) {
          switch (fieldType[i]) {
            case 7:
              if (charutil.isNumber(Vals[i])) {
                if (Vals[i].indexOf('.') > 0) {
                  fieldType[i] = 9;
                  String dparts[] = charutil.getSubStringArray(Vals[i], '.', true);
                  if (dparts != null) {
                    if (dparts.length > 1) {
                      fieldDec[i] = dparts[1].length();
                    }
                  }
                }
              } else {
                if (Vals[i].equalsIgnoreCase("true") || Vals[i].equalsIgnoreCase("false")) {
                  fieldType[i] = 19;
                } else {
                  fieldType[i] = 3;
                  int BlockSize = (int) (Math.floor(Vals[i].length() / 128)) + 1;  //Round up to the next multiple of 128 characters
                  BlockSize *= 128;
                  fieldSize[i] = BlockSize;
                }
              }
              break;
            case 3:
              int BlockSize = (int) (Math.floor(Vals[i].length() / 128)) + 1;  //Round up to the next multiple of 128 characters
              BlockSize *= 128;
              if (BlockSize > fieldSize[i]) {
                fieldSize[i] = BlockSize;
              }
              break;
            case 9:
              if (!charutil.isNumber(Vals[i])) {
                fieldType[i] = 3;
                BlockSize = (int) (Math.floor(Vals[i].length() / 128)) + 1;  //Round up to the next multiple of 128 characters
                BlockSize *= 128;
                fieldSize[i] = BlockSize;
              } else {
                String dparts[] = charutil.getSubStringArray(Vals[i], '.', true);
                if (dparts != null) {
                  if (dparts.length > 1) {
                    if (dparts[1].length() > fieldDec[i]) {
                      fieldDec[i] = dparts[1].length();
                    }
                  }
                }
              }
              break;
            case 19:
              if (!Vals[i].equalsIgnoreCase("true") && !Vals[i].equalsIgnoreCase("false")) {
                fieldType[i] = 3;
                BlockSize = (int) (Math.floor(Vals[i].length() / 128)) + 1;  //Round up to the next multiple of 128 characters
                BlockSize *= 128;
                fieldSize[i] = BlockSize;
              }
              break;
          }
        }
      }
    }
    int RecordIndex = -1;
    for (int i = 0; i < fld.length; i++) {
      RecordIndex = DriverTable.AspectDriver.initializeNewRecord();
      if (RecordIndex >= 0) {
        DriverTable.AspectDriver.putFieldAbsolute(VIfield, RecordIndex, new Integer(DriverTable.AspectDriver.getNextVirtualIndex()));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_StructureName", RecordIndex, StructureName);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ID", RecordIndex, StructureID);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldID", RecordIndex, fld[i]);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Description", RecordIndex, fld[i]);
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldType", RecordIndex, new Integer(fieldType[i]));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ArraySize", RecordIndex, new Integer(fieldSize[i]));
        DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Decimals", RecordIndex, new Integer(fieldDec[i]));
        DriverTable.AspectDriver.addToFilterList(RecordIndex);  //Add ID selected rows
      }
    }
    if (RecordIndex >= 0) {
      DriverTable.refreshTable();
      DriverTable.setSelectedRow(DriverTable.AspectDriver.getFilteredIndex(RecordIndex), true);
    }
    AsciiInputFile.dispose();
    return true;
  }

  public void initializeStructFromFile(TScrollTable DriverTable) {
    String PackageSource = Application.getTokenValue("Packages_Loaded_Package");
    if (PackageSource.length() == 0) {
      System.out.println("No package loaded");
      return;
    }
    String ParsedPackageSource = charutil.replaceChar(PackageSource, '\\', '/');
    String parts[] = charutil.getSubStringArray(ParsedPackageSource, '/', true);
    String PackageName = parts[parts.length - 1];
    if (PackageName.trim().length() == 0) {
      PackageName = parts[parts.length - 2];
    }
    String DriversTableFile = PackageSource + "drivers.asp";
    String cmdret = aspect.TMainWin.executeDialog("InitStructFromFile");
    if (!cmdret.equalsIgnoreCase("ok")) {
      return;
    }
    String dlm = Application.getTokenValue("$InitStructFromFile_Delimiter");
    int idlm = charutil.ival(dlm);
    char chdlm = ',';
    switch (idlm) {
      case 0:
        chdlm = ',';
        break;
      case 1:
        chdlm = '|';
        break;
      case 2:
        chdlm = '\u0009';
        break;
      case 3:
        chdlm = '=';
        break;
      case 4:
        chdlm = ' ';
        break;
      case 5:
        chdlm = '~';
        break;
      case 6:
        chdlm = '^';
        break;
      case 7:
        chdlm = '`';
        break;

    }
    System.out.println("initializeStructFromFile chDelimit=" + chdlm);
    boolean createDriver = charutil.boolval(Application.getTokenValue("$InitStructFromFile_CreateDriver"));
    TScrollTable AddToDriver = null;
    TAspectDriver InitDriver = null;
    if (createDriver) {
      TSelveLia ScrollWindow = null;
      ScrollWindow = MainWin.getSelveLiaWithDriverID("PackageSource_Driver_Drivers");
      if (ScrollWindow != null) {
        AddToDriver = ScrollWindow.TablePanel.Table;
      } else {
        AddToDriver = MainWin.getTablePanelWithDriverID("PackageSource_Driver_Drivers");
      }
      if (AddToDriver != null) {
        InitDriver = AddToDriver.AspectDriver;
      } else {
        System.out.println("Cannot locate table of drivers");
      }
    }

    String Filename = Application.getTokenValue("$InitStructFromFile_FileName");
    String fileNames[] = null;
    boolean isDir = false;
    if (dosutil.isDirectory(Filename)) {
      String Files = dosutil.listFiles(Filename, 0, true, false);
      fileNames = charutil.getSubStringArray(Files, '|', true);
      isDir = true;
    } else {
      fileNames = new String[1];
      fileNames[0] = Filename;
    }
    if (fileNames == null || fileNames.length <= 0) {
      //do nothing...
    } else {
      for (int i = 0; i < fileNames.length; i++) {

        Filename = fileNames[i];
        String StructureName = Application.getTokenValue("$InitStructFromFile_StructureName").trim();
        String StructureID = "";
        if (isDir) {
          StructureName = PackageName + "_" + dosutil.getFileName(Filename);
        } else {
          if (StructureName.length() > 0) {

          } else {
            StructureName = PackageName + "_" + dosutil.getFileName(Filename);
          }
        }
        StructureID = charutil.replaceChar(StructureName, ' ', '_');
        //Does a Structure with this ID already exist ?
        int ndx = DriverTable.AspectDriver.getMatchingRecord("Aspect_Structures_ID=\"" + StructureID + '"', 0);
        boolean OK = true;
        boolean isdbf = false;
        if (ndx >= 0) {
          System.out.println("Skipping creation of " + StructureName + " because a structure with that ID already exists");
        } else {
          if (dosutil.getFileExt(Filename).equalsIgnoreCase(".dbf")) {
            OK = initializeAStructureFromDbase(DriverTable, Filename, StructureName, StructureID);
            isdbf = true;
          } else {
            OK = initializeAStructureFromCSV(DriverTable, Filename, StructureName, StructureID, chdlm);
          }

        }
        if (OK) {
          if (createDriver) {
            if (AddToDriver != null) {
              if (InitDriver.getMatchingRecord("Aspect_Driver_ID=\"" + StructureID + '"', 0) >= 0) {
                System.out.println("Skipping creation of " + StructureName + " because a driver with that ID already exists");
              } else {
                //Add a driver for the new structure
                int ndr = InitDriver.initializeNewRecord(); // create 1 records in custom search buffer
                //Aspect_Driver_Description,Aspect_Driver_ID,Aspect_Driver_StructureID,Aspect_Driver_MaxCache,Aspect_Driver_CacheSize,Aspect_Driver_FileName,Aspect_Driver_FileType,Aspect_Driver_Delimiter,Aspect_Driver_CodePage,Aspect_Driver_UseDefaultPage,Aspect_Driver_ReadOnly,Aspect_Driver_FiltersEnabled,Aspect_Driver_EnableRecordLocking,Aspect_Driver_EnableBinaryIndex,Aspect_Driver_EnableStringIndex,Aspect_Driver_EnableVI,Aspect_Driver_EnableCmdLog,Aspect_Driver_StripCmdLog
                InitDriver.putFieldAbsolute("Aspect_Driver_Description", ndr, StructureName);   //Aspect_Driver_Description
                InitDriver.putFieldAbsolute("Aspect_Driver_ID", ndr, StructureID);   //Aspect_Driver_ID
                InitDriver.putFieldAbsolute("Aspect_Driver_StructureID", ndr, StructureID);   //Aspect_Driver_StructureID
                InitDriver.putFieldAbsolute("Aspect_Driver_FileName", ndr, '"' + fileNames[i] + '"');   //Aspect_Driver_FileName
                if (isdbf) {
                  InitDriver.putFieldAbsolute("Aspect_Driver_FileType", ndr, Integer.valueOf(3)); //Aspect_Driver_FileType
                } else {
                  InitDriver.putFieldAbsolute("Aspect_Driver_FileType", ndr, Integer.valueOf(4)); //Aspect_Driver_FileType
                  InitDriver.putFieldAbsolute("Aspect_Driver_Delimiter", ndr, new Integer(idlm)); //Aspect_Driver_Delimiter
                }

                AddToDriver.AspectDriver.addToFilterList(ndr);                          //Add as the first selected record
                AddToDriver.refreshTable();                                              //Update the display
                AddToDriver.setSelectedRow(AddToDriver.AspectDriver.getFilteredIndex(ndr), true);
              }
            }
          }
        }
      }
    }
    if (createDriver) {
      if (AddToDriver != null) {
        long elapsed = (new Date()).getTime() - starttime;
        if (elapsed > 60000) {
          Application.setTokenValue("Packages_Desktop_Source_Modified", "Modified");
          TExecScript EDRS = new TExecScript("Packages_updateModifiedIndicator", null, null);
          EDRS.setParameters("PackageSource_Driver_Drivers");
          EDRS.start();
          long n = 0;
          while (EDRS.isAlive()) {
            try {
              Thread.sleep(100);
            } catch (Exception ex9) {
            }

            if (n > 100) {
              System.out.println("TEditStructuresDriver thread stuck n=" + n);
            }
          }
        }
      }
    }
    return;
  }

  /**
   * initializeStructFromDatabase: This creates a structure and driver description based on the definition of a database table.
   * The field definitions are requested through the getWidget formula using the database parameters entered in the dialog.
   * @param DriverTable TScrollTable a table displaying the structures table
   */
  public void initializeStructFromDatabase(TScrollTable DriverTable) {
    String PackageSource = Application.getTokenValue("Packages_Loaded_Package");
    if (PackageSource.length() == 0) {
      System.out.println("No package loaded");
      return;
    }
    String ParsedPackageSource = charutil.replaceChar(PackageSource, '\\', '/');
    String parts[] = charutil.getSubStringArray(ParsedPackageSource, '/', true);
    String PackageName = parts[parts.length - 1];
    if (PackageName.trim().length() == 0) {
      PackageName = parts[parts.length - 2];
    }
    String DriversTableFile = PackageSource + "drivers.asp";
    String cmdret = aspect.TMainWin.executeDialog("InitStructFromDatabase");
    if (!cmdret.equalsIgnoreCase("ok")) {
      return;
    }
//Get all the needed parameters from the dialog
    String source = Application.getTokenValue("$Database_Source");
    if (source.trim().length() == 0) {
      source = Application.getAspectHashID();
    }
    String dbType = Application.getTokenValue("$Database_Type").trim();
    String dbCred = Application.getTokenValue("$Database_Cred").trim();
    String DatabaseName = Application.getTokenValue("$Database_Name");
    String UserName = Application.getTokenValue("$User_Name");
    String PassWord = Application.getTokenValue("$Password");
    String TableName = Application.getTokenValue("$Table_Name");
    boolean createDriver = charutil.boolval(Application.getTokenValue("$CreateDriver"));
    if (dbType.length() == 0 || dbType.equalsIgnoreCase("-1")) {
      System.out.println("Error: No database type selected");
      return;
    }
    TScrollTable AddToDriver = null;
    TAspectDriver InitDriver = null;
    if (createDriver) {
      TSelveLia ScrollWindow = null;
      ScrollWindow = MainWin.getSelveLiaWithDriverID("PackageSource_Driver_Drivers");
      if (ScrollWindow != null) {
        AddToDriver = ScrollWindow.TablePanel.Table;
      } else {
        AddToDriver = MainWin.getTablePanelWithDriverID("PackageSource_Driver_Drivers");
      }
      if (AddToDriver != null) {
        InitDriver = AddToDriver.AspectDriver;
      } else {
        System.out.println("Cannot locate table of drivers");
      }
    }

//Aspect_Structures_StructureName,Aspect_Structures_ID,Aspect_Structures_FieldID,Aspect_Structures_Description,Aspect_Structures_Decimals,Aspect_Structures_FieldType,Aspect_Structures_ArraySize

    TDriverStructRecord VIfield = DriverTable.AspectDriver.getVirtualIndexField();
    int RecordIndex = -1;
    System.out.println("Adding table: " + TableName);
    String StructureName = PackageName + " " + DatabaseName + " " + TableName;
    String StructureID = charutil.replaceChar(StructureName, ' ', '_');
    RecordIndex = DriverTable.AspectDriver.getMatchingRecord("Aspect_Structures_ID=\"" + StructureID + '"', 0);
    if (RecordIndex < 0) {
      String url = "Source=" + source + "&DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Notification Queries" + "&query=getDatabaseFields&dbType=" + dbType;
      if (dbCred.length() > 0 && !dbCred.equalsIgnoreCase("0")) {
        url = url + "&dbCred=" + dbCred;
      } else {
        url = url + "&dbName=" + DatabaseName + "&dbUser=" + UserName + "&dbPass=" + PassWord;
      }
      url = url + "&dbTable=" + TableName;
      TFormulaEvaluator JC = new TFormulaEvaluator();
      String gfcmd = "getWidget(\"" + url + "\")";
      Object ret = JC.getFormulaValue(gfcmd);
      String fieldmap = (String) ret;
      if (fieldmap.trim().length() == 0) {
        System.out.println("No fields returned for table");
        return;
      }
      fieldmap = fieldmap.trim();
      String lines[] = charutil.getSubStringArray(fieldmap, '\n', false);
      TSqlField tsqlfields[] = new TSqlField[lines.length];
      for (int i = 0; i < lines.length; i++) {
        tsqlfields[i] = new TSqlField(lines[i]);
      }
      if (tsqlfields != null) {
        for (int i = 0; i < tsqlfields.length; i++) {
          String fields = tsqlfields[i].getName();
          String description = tsqlfields[i].getLabel();
          if (description.length() == 0) {
            description = fields;
          }
          int FieldTypeCode = 3;
          int ArraySize = 1;
          int FieldDecimals = 0;
          switch (tsqlfields[i].getSqlType()) {
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
              FieldDecimals = tsqlfields[i].getScale();
              if (FieldDecimals == 0) {
                FieldTypeCode = 7;
              } else {
                FieldTypeCode = 9;
              }
              break;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.BIGINT:
            case -6:
              FieldTypeCode = 7;
              break;
            case java.sql.Types.REAL:
            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
              FieldDecimals = tsqlfields[i].getScale();
              if (FieldDecimals == 0) {
                FieldTypeCode = 7;
              } else {
                FieldTypeCode = 9;
              }
              break;
            case java.sql.Types.CHAR:
              FieldTypeCode = 3;
              ArraySize = tsqlfields[i].getPrecision();
              if (ArraySize == 0) {
                ArraySize = 256;
              }
              break;
            case java.sql.Types.VARCHAR:
              FieldTypeCode = 3;
              ArraySize = tsqlfields[i].getPrecision();
              if (ArraySize == 0) {
                ArraySize = 256;
              }
              break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
              FieldTypeCode = 21;
              break;
           
            case java.sql.Types.BOOLEAN:
              FieldTypeCode = 19;
              break;
            default:
          }
          RecordIndex = DriverTable.AspectDriver.initializeNewRecord();
          if (RecordIndex >= 0) {
            DriverTable.AspectDriver.putFieldAbsolute(VIfield, RecordIndex, new Integer(DriverTable.AspectDriver.getNextVirtualIndex()));
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_StructureName", RecordIndex, StructureName);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ID", RecordIndex, StructureID);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldID", RecordIndex, fields);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Description", RecordIndex, description);
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_Decimals", RecordIndex, new Integer(FieldDecimals));
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_FieldType", RecordIndex, new Integer(FieldTypeCode));
            DriverTable.AspectDriver.putFieldAbsolute("Aspect_Structures_ArraySize", RecordIndex, new Integer(ArraySize));
            DriverTable.AspectDriver.addToFilterList(RecordIndex);  //Add ID selected rows
          }
        }
        if (RecordIndex >= 0) {
          DriverTable.refreshTable();
          DriverTable.setSelectedRow(DriverTable.AspectDriver.getFilteredIndex(RecordIndex), true);
        }
      }
    } else {
      System.out.println("Structure named " + StructureID + " already exists");
    }
    if (createDriver) {
      if (AddToDriver != null) {
        if (InitDriver.getMatchingRecord("Aspect_Driver_ID=\"" + StructureID + '"', 0) >= 0) {
          System.out.println("Skipping creation of " + StructureID + " because a driver with that ID already exists");
        } else {
          //Add a driver for the new structure
          String dparams = "Name=" + DatabaseName + "|Table=" + TableName + "|User=" + UserName + "|pass=" + PassWord;
          int ndr = InitDriver.initializeNewRecord(); // create 1 records in custom search buffer
          //Aspect_Driver_Description,Aspect_Driver_ID,Aspect_Driver_StructureID,Aspect_Driver_MaxCache,Aspect_Driver_CacheSize,Aspect_Driver_FileName,Aspect_Driver_FileType,Aspect_Driver_Delimiter,Aspect_Driver_CodePage,Aspect_Driver_UseDefaultPage,Aspect_Driver_ReadOnly,Aspect_Driver_FiltersEnabled,Aspect_Driver_EnableRecordLocking,Aspect_Driver_EnableBinaryIndex,Aspect_Driver_EnableStringIndex,Aspect_Driver_EnableVI,Aspect_Driver_EnableCmdLog,Aspect_Driver_StripCmdLog
          InitDriver.putFieldAbsolute("Aspect_Driver_Description", ndr, StructureName);   //Aspect_Driver_Description
          InitDriver.putFieldAbsolute("Aspect_Driver_ID", ndr, StructureID);   //Aspect_Driver_ID
          InitDriver.putFieldAbsolute("Aspect_Driver_StructureID", ndr, StructureID);   //Aspect_Driver_StructureID
          InitDriver.putFieldAbsolute("Aspect_Driver_FileName", ndr, "\"\"");   //Aspect_Driver_FileName
          InitDriver.putFieldAbsolute("Aspect_Driver_FileType", ndr, Integer.valueOf(29)); //Aspect_Driver_FileType
          AddToDriver.AspectDriver.addToFilterList(ndr);                          //Add as the first selected record
          AddToDriver.refreshTable();                                              //Update the display
          AddToDriver.setSelectedRow(AddToDriver.AspectDriver.getFilteredIndex(ndr), true);
        }
      }
    }
    if (createDriver) {
      if (AddToDriver != null) {
        long elapsed = (new Date()).getTime() - starttime;
        if (elapsed > 60000) {
          Application.setTokenValue("Packages_Desktop_Source_Modified", "Modified");
          TExecScript EDRS = new TExecScript("Packages_updateModifiedIndicator", null, null);
          EDRS.setParameters("PackageSource_Driver_Drivers");
          EDRS.start();
        }
      }
    }
    return;
  }

  public ArrayList getStructResourceElements(String ID) {
    ArrayList rstruct = new ArrayList();
    StringBuilder sbkey = new StringBuilder();
    TDriverStructRecord VI = getVirtualIndexField(); //obtain a reference to the virtual index field
    TDriverStructRecord CI = DriverStruct.getField("Aspect_Structures_ID");
    if (VI == null || CI == null) {
      return rstruct;
    }
    TDriverStructRecord KeyFields[] = new TDriverStructRecord[DriverStruct.FieldColl.size() - 5];
    for (int i = 5; i < DriverStruct.FieldColl.size(); i++) {
      KeyFields[i - 5] = DriverStruct.getDriverStructRecord(i);
    }
    for (int i = 0; i < getRecordCount(); i++) {
      Object cid = getField(CI, i);
      if (Application.parse_tokens((String) cid).equalsIgnoreCase(ID)) {
        Object vi = getField(VI, i);
        int VirtualIndex = ((Integer) vi).intValue();
        sbkey.setLength(0);
        for (int j = 0; j < KeyFields.length; j++) {
          if (!KeyFields[j].IsVirtual) {
            Object ofld = (Object) getField(KeyFields[j], i);
            sbkey.append('"' + objectutil.convertToString(ofld) + '"');
            if (j < KeyFields.length - 1) {
              sbkey.append(",");
            }
          }
        }
        String Vals[] = charutil.getSubStringArray(sbkey, ',', true);  //Array of the field values
        TAppDriverStructObject newobj = (TAppDriverStructObject) Application.AppDriverStruct.create_resource_object("", Application, -1, -1, -1, VirtualIndex, sbkey, Vals);
        int ndx = Collections.binarySearch(rstruct, newobj);
        if (ndx < 0) {
          // a) ndx < 0 implies that the key has not been found (binary search lemma)
          // b) Therefore, need to calculate index
          ndx = Math.abs(ndx + 1);
          rstruct.add(ndx, newobj);
        }
      }
    }
    return rstruct;
  }

  /**
   * TEditStructuresDriver::previewWizard
   * Preview the EditRecordWizard of the structure in the selected row
   *
   * @param DriverTable TScrollTable containing the structures table.
   */
  public void previewWizard(TScrollTable DriverTable) {
    int currentRow = DriverTable.getSelectedRow();
    if (currentRow < 0) {
      return;
    }

    Object o = AspectDriver.getField("Aspect_Structures_ID", currentRow);
    if (o == null || !(o instanceof String)) {
      return;
    }
    String ID = Application.parse_tokens((String) o);

    ArrayList resource = getStructResourceElements(ID);
    ArrayList current = Application.AppDriverStruct.removeResource(ID);
    Application.AppDriverStruct.addResource(resource);

    // Create a temporary driver.
    TAppDriversObject tempAppDriversObject = new TAppDriversObject("", ID);
    tempAppDriversObject.FileType = 22;
    TAspectDriver tempAspectDriver = new TAspectDriver(Application, tempAppDriversObject, 1, false, "");

    // Wizard parameters
    String param = "Record=New,Placement=Insert";
    TDraroTiaEditRecordWizard wiz = new TDraroTiaEditRecordWizard("", param);
    tempAspectDriver.setUndoRecording(false);
    wiz.setAspectDriver(tempAspectDriver);
    wiz.initialize();
    wiz.run();
    tempAspectDriver.dispose();

    // Restore original resource.
    Application.AppDriverStruct.removeResource(ID);
    Application.AppDriverStruct.addResource(current);
  }

  /**
   * TEditStructuresDriver implements these specific driver commands:
   * <ul>
   * <li> PreviewEditRecordWizard</li>
   * <li> InitStructFromFile</li>
   * <li> InitStructFromDatabase</li>
   * </ul>
   *
   */
  public String executeDriverCommand(JComponent DisplayContainer, String name,
      String Parameter) {
    String result = "ok";
    if (DisplayContainer instanceof TScrollTable) {
      if (name.equalsIgnoreCase("InitStructFromFile")) {
        initializeStructFromFile((TScrollTable) DisplayContainer);
      } else if (name.equalsIgnoreCase("InitStructFromDatabase")) {
        initializeStructFromDatabase((TScrollTable) DisplayContainer);
      } else if (name.equalsIgnoreCase("PreviewEditRecordWizard")) {
        previewWizard((TScrollTable) DisplayContainer);
      } else {
        result = super.executeDriverCommand(DisplayContainer, name, Parameter);
      }
    } else {
      result = super.executeDriverCommand(DisplayContainer, name, Parameter);
    }
    return result;
  }

}
