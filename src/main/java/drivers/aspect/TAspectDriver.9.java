package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import resources.TAppDisplaysObject;
import resources.TAppDriversObject;
import resources.TApplication;
import utility.TFormulaEvaluator;
import utility.THtmlTag;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;

public class TAspectDriver {
  private static TMainWin MainWin = Aspect.MainWin;

  public TApplication Application;
  public TDriverStruct DriverStruct;

  public TAspectDriverFilter AspectDriverFilter;

  public TAppDriversObject AppDriverObj;
  public TDriverInterface F;
  public TSubtotalsDriver SubtotalsDriver;

  public class TExportHtmlOutput {
    StringBuilder sContent = new StringBuilder();

    public void writeString(String sValue) {
      if (sValue.trim().length() > 0) {
        sContent.append(sValue);
      }
    }

    public void writeString(String sValue, boolean checkWhiteSpace) {
      if (sValue.trim().length() > 0) {
        if (checkWhiteSpace) {
          sContent.append('"' + sValue + '"');
        }
        else {
          sContent.append(sValue);
        }
      }
    }

    public void write_crlf() {
      sContent.append("\r\n");
    }

    public String getContent() {
      return sContent.toString();
    }

  }

  public synchronized String exportToHtml(String sPassword,
      boolean bClassPrefixedByColumn, String sTableClass, String sStyle,
      boolean bTHead, boolean bBorder, String sCaption, int nStartRecord,
      int nMaxRecords, String sTableID, Hashtable options,
      String sDocumentID, String sWidget, String sContainerItemID,
      TDriverDisplay display, String sTableIDPlusVersion) {
    if (AspectDriverFilter.ColumnList == null) {
      if (AspectDriverFilter.FilteredList.size() == 0) {
        AspectDriverFilter.loadDisplay("", true);
      }
      if (AspectDriverFilter.ColumnList == null) {
        AspectDriverFilter.initializeDisplayFromStructure();
      }
    }

    TAppDisplaysObject column;
    TDriverStructRecord field;
    String key;
    String value;

    // Fields on which we have to start new sections
    String sSortFields[] = null;

    ArrayList sectionRecord = new ArrayList();

    // Fields beginning with __TABLEROW
    TDriverStructRecord rowFields[];
    ArrayList rowFieldList = new ArrayList();

    boolean sectionCollapse = false;
    String sectionID = "";

    // The table class is used as the column class prefix.  If bClassPrefixedByColumn is set, the cells get the
    // class <tableclass>_<columnid>, so you can specify column-specific formatting.
    String columnClassPrefix = sTableClass.toLowerCase();

    THtmlTag tag;
    StringBuilder sTDclass;

    String sError = "";
    int maxRecords;
    int countRecords = getRecordCount();
    maxRecords = nMaxRecords > 0 ? Math.min(countRecords, nStartRecord + nMaxRecords) : countRecords;
    int countColumns;

    NumberFormat numberFormat;

    // The record index used for the select list; it is also used afterwards when evaluating cell classes outside the row loop.
    int nSelectRecordIndex = 0;

    Date dNow = new Date();

    String sLoadingImageUrl = Application.getTokenValue("ImageHostUrl");

    // Create an array indexed just as the columns in the column list, so we don't have to do a lookup every record later.
    TDriverStructRecord column_field[] = new TDriverStructRecord[AspectDriverFilter.ColumnList.size()];
    for (int i = 0; i < AspectDriverFilter.ColumnList.size(); i++) {
      column = (TAppDisplaysObject) AspectDriverFilter.ColumnList.get(i);
      column_field[i] = (TDriverStructRecord) DriverStruct.getField(column.StructureFieldID);
    }
    countColumns = column_field.length;

    int nFieldCollIndex;
    for (nFieldCollIndex = 0; nFieldCollIndex < DriverStruct.FieldColl.size(); nFieldCollIndex++) {
      TDriverStructRecord dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(nFieldCollIndex);
      if (dsRec.ID.toUpperCase().startsWith("__TABLEROW")) {
        rowFieldList.add(dsRec);
      }
    }

    rowFields = new TDriverStructRecord[rowFieldList.size()];
    for (int i = 0; i < rowFieldList.size(); i++) {
      rowFields[i] = (TDriverStructRecord) rowFieldList.get(i);
    }

    sSortFields = AspectDriverFilter.getSortFields();

    if (sSortFields != null) {
      for (int i = 0; i < sSortFields.length; i++) {
        field = (TDriverStructRecord) DriverStruct.getField(sSortFields[i]);
        if (field.Html_Enable_Sections) {
          sectionRecord.add(field);
        }
      }
    }
    else {
      System.out.println("no sort fields defined for driver: " + AppDriverObj.DriverID);
    }


    boolean bFilterForSubtotal = display.subtotalsOnly();
    String sSubtotalFieldList = "";

    if (bFilterForSubtotal) {
      String[] subtotalFieldList = display.getSubtotalFields();
      if (subtotalFieldList != null) {
        for (int i = 0; i < subtotalFieldList.length; i++) {
          sSubtotalFieldList += "|" + subtotalFieldList[i] + "|";
        }
      }
      sSubtotalFieldList = sSubtotalFieldList.toUpperCase();
    }

    // Get the necessary options
    boolean bCanSelect = (options.containsKey("CANSELECT")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANSELECT"))));
    boolean bCanAdd = (options.containsKey("CANADD")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANADD"))));
    if (display.subtotalsOnly()) {   // we can't add records to a subtotaled table.
      bCanAdd = false;
    }

    boolean bCanDelete = (options.containsKey("CANDELETE")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANDELETE"))));
    boolean bCanEdit = (options.containsKey("CANEDIT")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANEDIT"))));

    boolean bDialogOnly = (options.containsKey("DIALOGONLY")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("DIALOGONLY"))));

    String sInsertPosition = (options.containsKey("INSERTPOSITION")) ?
        charutil.removeQuotes((String) options.get("INSERTPOSITION")) :
        "TOP";
    boolean bPrepareEmail = (sTableIDPlusVersion.toUpperCase().indexOf("PREPAREEMAIL=TRUE") >= 0);
    if (bPrepareEmail) {
      bCanEdit = false;
      bCanDelete = false;
      bCanAdd = false;
      bCanSelect = false;
    }

    boolean bIsDisplayed = true;
    if (options.containsKey("STYLE")) {
      if (((String) options.get("STYLE")).toUpperCase().indexOf("DISPLAY:NONE") >= 0) {
        bIsDisplayed = false;
      }
    }

    // Get the Inspect Menu - first from the export options, otherwise from the #InspectMenu constant.
    boolean bInspectMenu = false;
    TDriverInspect inspectMenu = null;
    String sInspectMenu;
    if (bPrepareEmail == false) {
      sInspectMenu = "";
      if (options.containsKey("INSPECTMENU")) {
        bInspectMenu = charutil.removeQuotes((String) options.get("INSPECTMENU")).trim().length() > 0;
        if (bInspectMenu) {
          sInspectMenu = charutil.removeQuotes((String) options.get("INSPECTMENU")).trim();
          inspectMenu = new TDriverInspect(sInspectMenu);
        }
      }
      if (bInspectMenu == false) {
        if (getFormulaEvaluator().getConstant("#InspectMenu") != null) {
          sInspectMenu = objectutil.convertToString(getFormulaEvaluator().getConstant("#InspectMenu"));
          if (sInspectMenu.length() > 0) {
            inspectMenu = new TDriverInspect(sInspectMenu);
            bInspectMenu = true;
          }
        }
      }
    }

    // Subtotal-only displays are not editable.
    if (display.subtotalsOnly()) {
      bCanEdit = false;
    }

    boolean bCanCloseDialog;
    if (options.containsKey("CANCLOSEDIALOG")) {
      bCanCloseDialog = charutil.boolval(charutil.removeQuotes((String) options.get("CANCLOSEDIALOG")));
    }
    else {
      bCanCloseDialog = true;
    }

    boolean bReadOnly;
    if (options.containsKey("READONLY")) {
      bReadOnly = charutil.boolval(charutil.removeQuotes((String) options.get("READONLY")));
    }
    else {
      bReadOnly = false;
    }

    boolean bAllFieldsVisible;
    if (options.containsKey("ALLFIELDSVISIBLE")) {
      bAllFieldsVisible = charutil.boolval(charutil.removeQuotes((String) options.get("ALLFIELDSVISIBLE")));
    }
    else {
      bAllFieldsVisible = false;
    }

    boolean bIsMobileDoc = (options.containsKey("ISMOBILEDOC")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("ISMOBILEDOC"))));

    boolean bRefreshOnInterval = (options.containsKey("REFRESHONINTERVAL")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("REFRESHONINTERVAL"))));

    boolean bTimeStamp;
    if (options.containsKey("TIMESTAMP")) {
      bTimeStamp = charutil.boolval(charutil.removeQuotes((String) options.get("TIMESTAMP")));
    }
    else {
      bTimeStamp = true;
    }

    boolean bDisplayDialog;
    if (options.containsKey("DISPLAYDIALOG")) {
      bDisplayDialog = charutil.boolval(charutil.removeQuotes((String) options.get("DISPLAYDIALOG")));
    }
    else {
      bDisplayDialog = true;
    }

    // If we are emailing the display, we don't need the dialog or the timestamp.
    if (bPrepareEmail) {
      bTimeStamp = false;
      bDisplayDialog = false;
    }

    // Determine the key description
    String kfDescription = "ID";
    TDriverStructRecord kFieldDS = null;
    if (options.containsKey("KEYDESCRIPTION")) {
      kfDescription = charutil.removeQuotes((String) options.get("KEYDESCRIPTION"));
    }  // Field in which to look for the readable key description
    kFieldDS = (TDriverStructRecord) DriverStruct.getField(kfDescription);

    int nCountColumns = countColumns;
    if (bCanSelect) {
      nCountColumns += 1;
    }
    if (bCanEdit) {
      nCountColumns += 1;
    }
    if (bInspectMenu) {
      nCountColumns += 1;
    }

    Hashtable htLastSectionValues = new Hashtable();
    String sPathToCache = Application.getTokenValue("packageurl_greenlight");
    StringBuilder rowCRCsTotal;

    // Write the table parms as a data element on the page.
    TExportHtmlOutput srv = new TExportHtmlOutput();
    if (options.containsKey("VER")) {
      if (charutil.dval(charutil.removeQuotes((String) options.get("VER"))) == 2) {
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "' class='OuterTableDiv' ' style='display:block;position:initial'>", false);
      }
      else {
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "' class='OuterTableDiv' ' style='display:block'>", false);
      }
      srv.write_crlf();
    }
    else {
      System.out.println("Ver not specified");
    }

    if (bInspectMenu) {
      srv.writeString(inspectMenu.getInspectMenuHtml(this, sTableID.toLowerCase()));
    }

    if (bPrepareEmail == false) {
      if (bDisplayDialog) {
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "pageargs' style='display:none'>__PageArgs__</div>", false);
        srv.write_crlf();
      }
    }

    boolean bTableMenu = true;
    if (options.containsKey("TABLEMENU")) {
      bTableMenu = charutil.boolval(charutil.removeQuotes((String) options.get("TABLEMENU")));
    }
    if (bPrepareEmail == false) {
      if (bTableMenu) {
        THtmlTag menuDiv = new THtmlTag("div");
        menuDiv.setProperty("ID", "TableMenu" + sTableID.toLowerCase());
        menuDiv.setProperty("class", "TableMenu");
        menuDiv.setProperty("style", "display:none");
        menuDiv.append(getTableMenu(sTableID, display, options));
        srv.writeString(menuDiv.toString());
        srv.write_crlf();
      }
    }

    // Write the dialog box for editing records
    String genericEditDialogID = "GenericEdit" + sTableID.toLowerCase();
    String EditDialogID = "";
    String originalEditDialogID = "";

    String cachedDialog = "";
    if (options.containsKey("ORIGINALEDITDIALOGID")) {
      EditDialogID = charutil.removeQuotes((String) options.get("ORIGINALEDITDIALOGID"));
      originalEditDialogID = EditDialogID;
    }
    else if (options.containsKey("EDITDIALOGID")) {
      EditDialogID = charutil.removeQuotes((String) options.get("EDITDIALOGID"));
      originalEditDialogID = EditDialogID;
    }

    if ((bCanEdit || bDialogOnly) && (bRefreshOnInterval == false) && (!EditDialogID.equalsIgnoreCase("none")))  // a referenced dialog is read from the cache, otherwise a generic dialog is built
    {
      if ((EditDialogID.length() > 0) && (!EditDialogID.toUpperCase().startsWith("GENERIC"))) {
        String documentID;
        String widget;
        String containerID;

        String idStrings[] = charutil.getSubStringArray(EditDialogID, '|', true);
        if (idStrings != null && idStrings.length >= 4) {
          documentID = idStrings[0];
          widget = idStrings[1];
          containerID = idStrings[2];
          String getPath = "DocumentID=" + documentID +
              "&Widget=" + widget +
              "&ContainerItemID=" + containerID +
              "&text=true";

          cachedDialog =
              TFormulaEvaluator.getCache().getCachedContent(0,
                  Application.getAspectHashID(),
                  getPath,
                  false,
                  "",
                  "");

          if (idStrings.length == 5) {
            // OK, we have the Dialog's HashID (a child dialog was selected)
            cachedDialog = charutil.replaceAllSubstrings(cachedDialog, "__DialogID__", idStrings[4]);
            EditDialogID = idStrings[3] + idStrings[4];
          }
          else {
            cachedDialog = charutil.replaceAllSubstrings(cachedDialog, "__DialogID__", idStrings[3]);
            EditDialogID = idStrings[3];
          }
          srv.writeString(cachedDialog);
          srv.write_crlf();
        }
      }
      else {
        EditDialogID = genericEditDialogID;
        originalEditDialogID = EditDialogID;
        options.put("EDITDIALOGID", EditDialogID);
        tag = new THtmlTag("div");
        tag.setProperty("ID", EditDialogID);
        tag.setProperty("class", "default_table_dialog");
        tag.setProperty("style", "height:auto; width:100%; max-width:500px; display:none; padding:5px");
        THtmlTag subTag = new THtmlTag("div");
        subTag.setProperty("class", "EditDialogCloseIcon");
        subTag.setProperty("onClick", "setVisible('" + EditDialogID + "',false)");
        tag.addContent(subTag);
        THtmlTag table = new THtmlTag("table");
        table.setProperty("style", "width:100%");
        THtmlTag subTable = new THtmlTag("tr");
        subTag = new THtmlTag("td");
        subTag.setProperty("content", "<b>Edit Record</b>");
        subTable.addContent(subTag.toString());
        table.addContent(subTable.toString());
        subTable = new THtmlTag("table");
        for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
          if ((((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).IsEditable) &&
              (!((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).IsCalculated)) {
            THtmlTag subTag0 = new THtmlTag("tr");
            subTag = new THtmlTag("td");
            subTag.setProperty("content", ((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).Description);
            subTag0.addContent(subTag.toString());
            subTag = new THtmlTag("td");
            THtmlTag valueTag = formatHtmlValue((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl),
                getFieldForHtml((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl), 0),
                0, nFieldCollIndex, -1, -1, true);
            valueTag.setProperty("onChange", "submitDialogCell(this)");
            valueTag.setProperty("name", ((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).FullID);
            subTag.addContent(valueTag);
            subTag0.addContent(subTag.toString());
            subTable.addContent(subTag0.toString());
          }
        }
        tag.addContent(subTable.toString());
        srv.writeString(tag.toString());
        srv.write_crlf();
      }
    }

    TDriverStructRecord ds;
    boolean bEmbed = false;
    String[] parms = null;
    String sEmbedValues = "";
    if (options.containsKey("EMBEDVALUES")) {
      sEmbedValues = charutil.removeQuotes((String) options.get("EMBEDVALUES")).trim();
    }
    if (bCanEdit || bCanAdd || (sEmbedValues.length() > 0) || bDialogOnly) {
      // --- Determine which fields to include in the Embedded Values - need the key and all fields for editing
      StringBuilder sb = new StringBuilder();
      if (options.containsKey("EMBEDVALUES")) {
        sb.append(sEmbedValues);
      }
      else {
        System.out.println("No EmbedValues parameter specified");
      }

      // --- Add any fields in the dialog box, so that you don't have to add fields to the embed field list when you paste the dialog in from the library ----
      if (cachedDialog.length() > 0) {
        String upperCachedDialog = cachedDialog.toUpperCase();
        String sFieldID;
        int pos, pos2;
        pos = -1;
        do {
          pos = upperCachedDialog.indexOf("NAME=\"", pos + 1);
          if (pos >= 0) {
            pos2 = upperCachedDialog.indexOf("\"", pos + 6);
            if (pos2 >= 0) {
              sFieldID = upperCachedDialog.substring(pos + 6, pos2);
              if (!sFieldID.startsWith("_")) {
                ds = DriverStruct.getField(sFieldID);
                if (ds == null) {
                  sError += "Invalid field in dialog.  Begin name with an underscore to suppress this message. " +
                      sFieldID + "<br>";
                  MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                      null, 4, "Invalid field in dialog: " + sFieldID);
                }
                else {
                  if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                    sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                    MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                        null, 4, "Use full ID - " + ds.FullID + " in dialog");
                  }

                  // if this field is a unique field (not in the list), add it.
                  if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                    sb.append("," + ds.FullID);
                  }
                }
              }
            }
          }
        }
        while (pos > 0);

        // Now check the single-quoted name attributes
        pos = -1;
        do {
          pos = upperCachedDialog.indexOf("NAME='", pos + 1);
          if (pos >= 0) {
            pos2 = upperCachedDialog.indexOf("'", pos + 6);
            if (pos2 >= 0) {
              sFieldID = upperCachedDialog.substring(pos + 6, pos2);
              ds = DriverStruct.getField(sFieldID);
              if (ds != null) {
                if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                  sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                  MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                      null, 4, "Use full ID - " + ds.FullID + " in dialog");
                }

                // if this field is a unique field (not in the list), add it.
                if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                  sb.append("," + ds.FullID);
                }
              }
            }
          }
        }
        while (pos > 0);

        // Now check the Select dialog field
        // EXPRESSION:HTMLSELECT("tablenumberDefault","ISACTIVEDEFAULT","ID","DESCRIPTION",1, "Table Number","100",1))
        pos = -1;
        do {
          pos = upperCachedDialog.indexOf("EXPRESSION:HTMLSELECT(", pos + 1);
          if (pos >= 0) {
            pos = upperCachedDialog.indexOf(",\"", pos + 1);
            if (pos > 0) {
              pos2 = upperCachedDialog.indexOf("\"", pos + 2);
              if (pos2 >= 0) {
                sFieldID = upperCachedDialog.substring(pos + 2, pos2);
                ds = (TDriverStructRecord) DriverStruct.getField(sFieldID);
                if (ds != null) {
                  if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                    sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                    MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                        null, 4, "Use full ID - " + ds.FullID + " in dialog");
                  }

                  // if this field is a unique field (not in the list), add it.
                  if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                    sb.append("," + ds.FullID);
                  }
                }
              }
            }
          }
        }
        while (pos > 0);
      }

      // Add all external and editable fields that are not calculated
      for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
        ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);

        if (sb.indexOf("," + ds.ID) < 0) {   // field does not exist in list.  Skip the field if it is calculated, add otherwise.
          if (ds.IsExternalStructField && (ds.IsCalculated == false)) {
            sb.append("," + ds.ID);
          }
          else if (ds.IsCalculated == false) {
            if (ds.Html_Permit_Editing || ds.IsEditable) {
              sb.append("," + ds.ID);
            }
          }
        }
      }  // next field

      // Make sure the fields of the key expression are embedded.
      String keyFields[] = getFormulaEvaluator().getFieldIDsInExpression(F.getKeyExpression());
      if ((keyFields == null) || (keyFields.length <= 0)) {
        if (sError.length() > 0)
          sError += "<br>";
        sError += "No fields in key: " + F.getKeyExpression();
      }
      else {
        String sEmbed = sb.toString().toUpperCase() + ",";
        for (int x = 0; x < keyFields.length; x++) {
          if (sEmbed.indexOf("," + keyFields[x].toUpperCase() + ",") < 0) {
            sb.append("," + keyFields[x]);
            sEmbed = sb.toString().toUpperCase() + ",";
          }
        }
      }

      for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
        ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);
        if ((ds.DefaultOnDelete.length() > 0) && ((ds.External_Data_Is_External == false) ||
            (ds.External_Data_Filename.trim().length() == 0))) {
          if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.ID.toUpperCase() + ",") < 0) {
            sb.append("," + ds.ID);
          }
        }
      }  // next Field Description

      if (sb.length() > 0) {
        bEmbed = true;
        if (sb.charAt(0) == ',') {
          sb.deleteCharAt(0);
        }
        parms = charutil.getSubStringArray(sb.toString(), ',', true);
      }
    }

    if (F.getKeyExpression().trim().length() == 0) {
      sError += "Missing key expression";
      MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
          null, 4,
          "Missing key expression in driver " + F.getAppDriversObject().DriverID.toString());
    }

    String sDisplayOptionsCRC = "";
    if ((bDisplayDialog) && (options.containsKey("VER"))) {
      ArrayList fieldList;
      ArrayList includeList = null;
      ArrayList excludeList = null;
      String[] fieldMask;
      TDriverStructRecord dsRec;

      if (options.containsKey("INCLUDEFIELDS")) {
        fieldMask = charutil.getSubStringArray(
            charutil.removeQuotes((String) options.get("INCLUDEFIELDS")).toUpperCase(), ',', true);
        if (fieldMask != null) {
          if (fieldMask.length > 0) {
            includeList = new ArrayList();
            for (int x = 0; x < fieldMask.length; x++) {
              includeList.add(fieldMask[x]);
            }
          }
        }
      }
      if (options.containsKey("EXCLUDEFIELDS")) {
        fieldMask = charutil.getSubStringArray(
            charutil.removeQuotes((String) options.get("EXCLUDEFIELDS")).toUpperCase(), ',', true);
        if (fieldMask != null) {
          if (fieldMask.length > 0) {
            excludeList = new ArrayList();
            for (int x = 0; x < fieldMask.length; x++) {
              excludeList.add(fieldMask[x]);
            }
          }
        }
      }

      fieldList = new ArrayList();

      // use the include and exclude lists to determine which columns to display
      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(x);
        if (dsRec.Visible) {
          if (includeList == null) {
            if (excludeList == null) {
              fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
            }
            else {
              if (!excludeList.contains(dsRec.ID.toUpperCase())) {
                fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
              }
            }
          }
          else {
            if (includeList.contains(dsRec.ID.toUpperCase())) {
              fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
            }
          }
        }
        else {
          if (bAllFieldsVisible) {
            fieldList.add(dsRec.Description.trim() + " [hidden]" + "^" + dsRec.FullID);
          }
        }
      }

      String[] columns = new String[fieldList.size()];
      for (int x = 0; x < fieldList.size(); x++) {
        columns[x] = (String) fieldList.get(x);
      }

      ArrayList nonPivotableFieldList;
      ArrayList pivotableFieldList;

      String[] pivotableFields = null;
      nonPivotableFieldList = new ArrayList();   // numeric fields
      pivotableFieldList = new ArrayList();      // pivot name and pivot total fields
      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(x);
        if ((dsRec.IsPivotNameField) || (dsRec.IsPivotTotal)) {
          pivotableFieldList.add(dsRec.FullID);
        }
        else if ((dsRec.IsLookup == false) && (objectutil.isNumberField(dsRec.FieldType))) {
          nonPivotableFieldList.add(dsRec.FullID);
        }
      }
      pivotableFields = new String[pivotableFieldList.size()];
      for (int x = 0; x < pivotableFieldList.size(); x++) {
        pivotableFields[x] = (String) pivotableFieldList.get(x);
      }

      String[] nonPivotableFields = new String[nonPivotableFieldList.size()];
      for (int x = 0; x < nonPivotableFieldList.size(); x++) {
        nonPivotableFields[x] = (String) nonPivotableFieldList.get(x);
      }

      String sSelectRecordsJS = "";
      String sHtml;
      sHtml = display.toHtmlDialog(sTableID.toLowerCase(), columns, pivotableFields, nonPivotableFields);

      if (kFieldDS != null) {
        TComboBoxColl cboRows = new TComboBoxColl(true, maxRecords - nStartRecord + 1);
        Object rawKeyValue;

        for (nSelectRecordIndex = nStartRecord;
             nSelectRecordIndex < maxRecords;
             nSelectRecordIndex++) {
          rawKeyValue = getField(kFieldDS, nSelectRecordIndex);
          if (rawKeyValue != null) {
            if (kFieldDS.IsLookup) { // determine what to send as the description.
              rawKeyValue = convertFieldValueToComboboxString(kFieldDS, rawKeyValue, nSelectRecordIndex);
            }
            if (rawKeyValue != null) {
              cboRows.add(getKeyValue(nSelectRecordIndex), rawKeyValue);
            }
          }
        }

        sSelectRecordsJS = cboRows.toHtmlSelect("");
        sHtml = charutil.replaceAllSubstrings(sHtml, "$SelectRecord$", sSelectRecordsJS);
        if (bCanCloseDialog) {
          sHtml = charutil.replaceAllSubstrings(sHtml, "$CanCloseDialog$", "inline");
        }
        else {
          sHtml = charutil.replaceAllSubstrings(sHtml, "$CanCloseDialog$", "none");
        }
      }
      else {
        sHtml = charutil.replaceAllSubstrings(sHtml, "$SelectRecord$", sSelectRecordsJS);
      }

      sDisplayOptionsCRC = charutil.crc(sHtml);
      if (bRefreshOnInterval == false) { // if we are refreshing regularly, no need to send text for dialog options.
        srv.writeString(sHtml, false);
        srv.write_crlf();
      }
    }

    if (options.containsKey("TITLE")) {
      StringBuilder sMessage = new StringBuilder();
      sMessage.setLength(0);
      sMessage.append(charutil.removeQuotes((String) options.get("TITLE")));
      srv.writeString(sMessage.toString(), false);
      srv.write_crlf();
    }

    // Write the errors
    if (bDisplayDialog) {
      StringBuilder sMessage = new StringBuilder();
      sMessage.append("<div ID='TableError" + sTableID.toLowerCase() + "' class='errortextbold' style='width:auto;height:auto'>");
      sMessage.append(sError);
      sMessage.append("</div>");
      srv.writeString(sMessage.toString(), false);
      srv.write_crlf();
    }

    // Write the start of the table.  Also note the 'Fields' we are including in the tag, so the client side knows which fields to embed when it grabs the values.
    tag = new THtmlTag("table");
    if (!bPrepareEmail) {
      tag.setProperty("class", sTableClass.toLowerCase());
    }
    tag.setProperty("aspectclass", sTableClass.toLowerCase());
    tag.setProperty("id", sTableID.toLowerCase());
    tag.setProperty("aspectid", sTableID.toLowerCase());
    tag.setProperty("style", sStyle.toLowerCase());
    tag.setProperty("aspectstyle", sStyle.toLowerCase());
    tag.setProperty("aspectdisplay_metadata", display.getMetadata());
    tag.setProperty("aspectDisplayOptionsCRC", sDisplayOptionsCRC);
    if (bBorder) {
      tag.setProperty("border", "1");
    }
    else {
      tag.setProperty("border", "0");
    }

    StringBuilder sb;
    if (!bPrepareEmail) {
      if (options.containsKey("VER")) {
        Enumeration parmList = options.keys();
        while (parmList.hasMoreElements()) {
          key = (String) parmList.nextElement();
          if (!key.equalsIgnoreCase("fields") &&
              (!key.equalsIgnoreCase("ID")) &&
              (!key.equalsIgnoreCase("StartRecord")) &&

              (!key.toUpperCase().startsWith("XDISPLAY")) &&
              (!key.toUpperCase().startsWith("XEXTERNAL")))
          {
            value = charutil.removeQuotes((String) options.get(key));
            if (key.equalsIgnoreCase("EditDialogID")) {
              tag.setProperty("EditDialogID", EditDialogID);
              tag.setProperty("aspectEditDialogID", EditDialogID);
              tag.setProperty("aspectOriginalEditDialogID", originalEditDialogID);
            }
            else if (key.equalsIgnoreCase("Filter")) {
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
              tag.setProperty("aspectFilterActive", charutil.replaceAllSubstrings(display.getFilter(), "\"", "'"));
            }
            else if (key.equalsIgnoreCase("Params")) {
              value = charutil.setElementValue(value, "metadata", display.getMetadata(), '|');
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
              value = getDriverParams();
              if (F instanceof TDimensionalDriver) {
                value = charutil.replaceAllSubstrings(value, "opening=true", "");
              }
              tag.setProperty("aspectParamsActive", value);
              tag.setProperty("ParamsActive", value);
            }
            else if (key.equalsIgnoreCase("State")) {
              if (AppDriverObj.State_Expression.trim().length() > 0) {
                String srcExpr = charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\'');
                if (srcExpr.startsWith("=")) {
                  srcExpr = srcExpr.substring(1);
                }
                String stateExpr = charutil.replaceChar(AppDriverObj.State_Expression, '"', '\'');
                if (stateExpr.startsWith("=")) {
                  stateExpr = stateExpr.substring(1);
                }
                value = "crc(" + srcExpr + "+" + stateExpr + ")";
              }

              value = charutil.replaceAllSubstrings(value, "+", "%2B");
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
            }
            else if ((key.equalsIgnoreCase("AspectParamsActive")) ||
                (key.equalsIgnoreCase("ParamsActive"))) {
              value = getDriverParams();
              if (F instanceof TDimensionalDriver) {
                value = charutil.replaceAllSubstrings(value, "opening=true", "");
              }
              tag.setProperty("ParamsActive", value);
              tag.setProperty("aspectParamsActive", value);
            }
            else if (bEmbed && key.equalsIgnoreCase("EMBEDVALUES")) {
              sb = new StringBuilder();
              for (int xField = 0; xField < parms.length; xField++) {
                if (sb.length() > 0) {
                  sb.append(",");
                }
                sb.append(parms[xField]);
              }
              value = sb.toString();

              tag.setProperty("EMBEDVALUES", value);
              tag.setProperty("aspectEMBEDVALUES", value);
            }
            else if (key.equalsIgnoreCase("Display_Metadata")) {
              tag.setProperty("DISPLAY_METADATA", display.getMetadata());
            }
            else if (key.equalsIgnoreCase("ChartType")) {
              tag.setProperty("aspectChartType", display.getChartType());
            }
            else {
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
            }
          }
        }    // next Key

        // Add the state string
        if (AppDriverObj.Check_Dependencies && (!options.containsKey("STATE")))
        {
          tag.setProperty("STATE", charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\''));
          tag.setProperty("aspectSTATE", charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\''));
        }
        tag.setProperty("aspectDocumentID", sDocumentID);
        tag.setProperty("aspectWidget", sWidget);
        tag.setProperty("aspectContainerItemID", sContainerItemID);
        tag.setProperty("aspectKeyExpression", F.getKeyExpression());
        tag.setProperty("aspectStartRecord", Integer.toString(nStartRecord));
        tag.setProperty("aspectDriverStructID", F.getAppDriversObject().DriverID.toString());

        // ----------- Write the Fields
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          sb.append("," + column_field[x].FullID);
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectFields", sb.toString());

        // Write the field types
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          sb.append("," + Integer.toString(column_field[x].FieldType));
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectFieldType", sb.toString());

        // Loop through the fields - add all pivot name and total fields to the pivot fields, and all other numeric non-lookup fields to the possible pivot values
        sb = new StringBuilder();
        StringBuilder pivotable = new StringBuilder();
        for (int xfieldColl = 0; xfieldColl < DriverStruct.FieldColl.size(); xfieldColl++) {
          ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xfieldColl);
          if (ds.IsPivotNameField || ds.IsPivotTotal) {
            sb.append("," + ds.FullID);
          }
          else if ((ds.IsLookup == false) && (objectutil.isNumberField(ds.FieldType))) {
            pivotable.append("," + ds.FullID);
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectPivotFields", sb.toString());

        if (pivotable.length() > 0) {
          pivotable.deleteCharAt(0);
        }
        tag.setProperty("aspectPossiblePivotValues", pivotable.toString());

        // The format patterns as a comma delimited string
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          // The commas in the pattern are replaced by a vertical bar (|).
          if (column_field[x].FormatPattern.startsWith("=")) {
            sb.append(",");  // we are using an expression to set the pattern.
          }
          else {
            sb.append("," + charutil.replaceAllSubstrings(column_field[x].FormatPattern, ",", "|"));
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }

        sb = new StringBuilder();
        String defaultDeleteValue;
        for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
          ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);
          if ((ds.DefaultOnDelete.length() > 0) && ((ds.External_Data_Is_External == false) ||
              (ds.External_Data_Filename.trim().length() == 0))) {
            defaultDeleteValue = objectutil.convertToString(
                F.getFormulaEvaluator().getFormulaValue(ds.DefaultOnDelete, 0, -1));
            sb.append("|" + ds.ID + "^" + Integer.toString(ds.FieldType) + "^" + defaultDeleteValue);
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectOnDelete", sb.toString());
      }
    }
    else {
      if (options.containsKey("STYLE")) {
        String tableStyle = charutil.removeQuotes((String) options.get("STYLE")) +
            ";border-collapse:collapse;border-top:none;border-right:none;border-bottom:none;border-left:none";
        if (tableStyle.startsWith("=")) {
          tableStyle = tableStyle.substring(1);
        }
        System.out.println("=============== sStyle=" + tableStyle);
        tag.setProperty("style", tableStyle);
      }
      tag.setProperty("aspectChartType", display.getChartType());
    }

    // Determine if there is a virtual index field
    TDriverStructRecord virtualIndexDS = getVirtualIndexField();
    if (bPrepareEmail == false) {
      tag.setProperty("aspectAllFieldPattern", getEmbeddedFieldInfo(-1, 3, parms, null));
      if (bEmbed) {
        tag.setProperty("aspectAllFieldID", getEmbeddedFieldInfo(-1, 0, parms, null));
      }
      if (bEmbed) {
        tag.setProperty("aspectAllFieldType", getEmbeddedFieldInfo(-1, 1, parms, null));
      }

      if (virtualIndexDS != null) {
        tag.setProperty("aspectVirtualIndex", virtualIndexDS.FullID);
      }
    }

    srv.writeString(tag.getOpeningTag(), false);
    srv.write_crlf();

    // Write the table controls
    if (bPrepareEmail == false) {
      StringBuilder sb2 = new StringBuilder();

      boolean bTableControls;
      if (options.containsKey("TABLECONTROLS")) {
        bTableControls = charutil.boolval(charutil.removeQuotes((String) options.get("TABLECONTROLS")));
      }
      else {
        bTableControls = true;
      }

      boolean bRecordCount;
      if (options.containsKey("RECORDCOUNT")) {
        bRecordCount = charutil.boolval(charutil.removeQuotes((String) options.get("RECORDCOUNT")));
      }
      else {
        bRecordCount = true;
      }

      boolean bTimeStampOption;
      if (options.containsKey("TIMESTAMP")) {
        bTimeStampOption = charutil.boolval(charutil.removeQuotes((String) options.get("TIMESTAMP")));
      }
      else {
        bTimeStampOption = true;
      }

      if (bTableControls) {
        if (options.containsKey("VER")) {
          THtmlTag thead = new THtmlTag("thead");
          thead.setProperty("print", "false");
          THtmlTag subTag0 = new THtmlTag("tr");
          THtmlTag subTag1 = new THtmlTag("th");
          subTag1.setProperty("colspan", Integer.toString(nCountColumns));
          subTag1.setProperty("style", "margin:0px;padding:0px;border:none");
          THtmlTag subTag2 = new THtmlTag("table");
          subTag2.setProperty("border", "0");
          subTag2.setProperty("cellspacing", "0");
          subTag2.setProperty("cellpadding", "0");
          subTag2.setProperty("class", "table_controls");
          THtmlTag tdTables = getSelectDisplayControl(sTableID, display, options);
          THtmlTag tdTableMenu = oldgetTableMenu(sTableID, display, options);
          THtmlTag tdRecordCount = getTableRecordCount(sTableID, display, options, nStartRecord, maxRecords, bRecordCount);
          THtmlTag tdTableTimestamp = getTableTimestamp(sTableID, display, options, bTimeStamp, bTimeStampOption);
          THtmlTag tdTableControlIcons = getTableControlIcons(sTableID, display, options, display.getChartType(),
              countRecords, nMaxRecords,
              bCanAdd, bCanDelete, bCanSelect);

          if (bIsMobileDoc) {
            THtmlTag tr = new THtmlTag("tr");
            tr.append(tdTables);
            subTag2.append(tr);
            tr = new THtmlTag("tr");
            tr.append(tdTableMenu);
            subTag2.append(tr);
            tr = new THtmlTag("tr");
            tr.append(tdTableControlIcons);
            subTag2.append(tr);
          }
          else {
            THtmlTag tr = new THtmlTag("tr");
            THtmlTag td = new THtmlTag("td");
            td.setProperty("class", "TableHeaderTD");
            td.setProperty("style", "padding:0px;margin:0px;border:none");
            THtmlTag tmpTag = new THtmlTag("ul");
            tmpTag.setProperty("class", "TableHeaderUL");
            tmpTag.append(tdTables);
            THtmlTag thl;
            {
              thl = new THtmlTag("li");
              thl.setProperty("class", "TableHeaderLISub1");
              THtmlTag liTag = new THtmlTag("ul");
              liTag.setProperty("class", "TableHeaderULSub1");
              liTag.append(tdRecordCount);
              liTag.append(tdTableTimestamp);
              thl.append(liTag);
              tmpTag.append(thl);
            }

            tmpTag.append(tdTableControlIcons);
            td.append(tmpTag);
            tr.append(td);
            subTag2.append(tr);
          }
          subTag1.append(subTag2);
          subTag0.append(subTag1);
          thead.append(subTag0);

          tag = thead;
          sb2.append(tag.toString() + "\r\n");

          srv.writeString(sb2.toString(), false);
          srv.write_crlf();
        }
      }
    }

    // Build the column header HTML; it is written once here, or repeated below each section header.
    THtmlTag subTag;
    String sValue;
    Object objValue;
    String tooltip;
    tag = null;
    StringBuilder columnHeaderHtml = new StringBuilder();
    if (((bPrepareEmail) && (bIsDisplayed == false) && (bCanEdit == false)) == false) {
      if (bTHead) {
        THtmlTag thead = new THtmlTag("thead");
        thead.setProperty("class", sTableClass.toLowerCase());
        thead.setProperty("valign", "bottom");
        if (sectionRecord.size() == 0) {
          columnHeaderHtml.append(thead.getOpeningTag() + "\r\n");  // print the thead because there are no sections.
        }

        THtmlTag subTag1 = new THtmlTag("TR");
        subTag1.setProperty("class", sTableClass.toLowerCase());
        subTag1.setProperty("valign", "bottom");
        if (bPrepareEmail == false)
          subTag1.setProperty("headerid", "~headerid~");
        if (bPrepareEmail == false)
          subTag1.setProperty("IsTableHeader", "true");
        subTag1.setProperty("style", "~headerstyle~");
        columnHeaderHtml.append(subTag1.getOpeningTag() + "\r\n");

        if (bCanSelect) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("content", "<input ID='SelectRecords" + sTableID.toLowerCase() + "' type='checkbox' onClick=\"selectTableRecords('" + sTableID.toLowerCase() + "',this,'~headerid~')\">");
          subTag.setProperty("align", "center");
          subTag.setProperty("style", "text-align:center");
          subTag.setProperty("name", "selectrecord");
          subTag.setProperty("class", "selectRecordTH");
          columnHeaderHtml.append(subTag.toString());
        }
        if (bInspectMenu) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("name", "inspectrecord");
          subTag.setProperty("class", "inspectRecordTH");
          subTag.setProperty("valign", "bottom");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "inspectRecordTHDiv");
          subTag.append(tmpTag);
          columnHeaderHtml.append(subTag.toString());
        }
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("name", "editrecord");
          subTag.setProperty("class", "OpenEditDialogTH");
          subTag.setProperty("valign", "bottom");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "OpenEditDialogTHDiv");
          subTag.append(tmpTag);
          columnHeaderHtml.append(subTag.toString());
        }

        for (int x = 0; x < countColumns; x++) {
          if ((bFilterForSubtotal == false)    // not filtering for subtotal or if so, the calculate subtotal is turned on or it is on the break by list
              || (column_field[x].CalcSubtotal || column_field[x].SubtotalAsFormula)
              || (sSubtotalFieldList.indexOf("|" + column_field[x].ID.toUpperCase() + "|") >= 0)) {
            value = charutil.replaceAllSubstrings(column_field[x].Description, "\\", " ");
            if (column_field[x].Tooltip.length() > 0) {
              tooltip = column_field[x].Tooltip;
              tooltip = charutil.replaceAllSubstrings(tooltip, "\n", "<br>");
              tooltip = charutil.replaceAllSubstrings(tooltip, "\r", "");
              tooltip = charutil.replaceAllSubstrings(tooltip, "&#33;", "||quot||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "\"", "||quot||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "&#39;", "||apos||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "'", "||apos||");
              value = "<span onMouseOver=\"javascript:showTooltip(event,'" + tooltip + "',10,10);\" onMouseOut=\"javascript:showTooltip(event,'',0,0);\"" + ">" + value + "</span>";
            }

            subTag = new THtmlTag("TH");
            if (column_field[x].TDClass.length() > 0) {
              sValue = charutil.replaceAllSubstrings(column_field[x].TDClass, "{FieldID}", column_field[x].ID);
              objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(nSelectRecordIndex), -1);
              sTDclass = new StringBuilder();
              if (objValue != null) {
                sTDclass.append(objectutil.convertToString(objValue));
              }
              subTag.setProperty("class", sTDclass.toString());
            }
            else if (bClassPrefixedByColumn) {
              subTag.setProperty("class", columnClassPrefix + "_" + column_field[x].ID.toLowerCase());
            }

            if (!bClassPrefixedByColumn) {
              switch (column_field[x].RendererHorzLabelPosition) {
                case 0: // automatic: numbers are centered, others are left-aligned
                  if (objectutil.isNumberField(column_field[x].FieldType)) {
                    subTag.setProperty("align", "center");
                  }
                  else {
                    subTag.setProperty("align", "left");
                  }
                  break;
                case 1:
                case 4:
                  subTag.setProperty("align", "left");
                  break;
                case 2:
                case 5:
                  subTag.setProperty("align", "right");
                  break;
                case 3:
                  subTag.setProperty("align", "center");
                  break;
                default:
                  break;
              }  // end of horizontal label position switch

              subTag.setProperty("valign", "bottom");
              subTag.setProperty("style", "vertical-align:bottom");
            }
            else {
              subTag.setProperty("valign", "bottom");
              subTag.setProperty("style", "vertical-align:bottom");
            }

            if (bPrepareEmail) {
              subTag.setProperty("style", subTag.getProperty("style") + ";background-color:white; vertical-align:bottom; border:none; padding:2px 10px 2px 3px;");
            }
            subTag.setProperty("content", value);
            columnHeaderHtml.append(subTag.toString());
          }
        }

        columnHeaderHtml.append(subTag1.getClosingTag());  // </tr></thead>

        if (sectionRecord.size() == 0) {
          columnHeaderHtml.append(thead.getClosingTag() + "\r\n");  // print the thead because there are no sections.
        }
      }
    }
    if (sectionRecord.size() == 0) {   // we add the ID so that we can subtotal per entire table when we have no sections
      srv.writeString(charutil.replaceAllSubstrings(columnHeaderHtml.toString(), "~headerid~", "NoHeaders"), false);
      srv.write_crlf();
    }
    else if (countRecords == 0) {     // no sections when no records
      srv.writeString(columnHeaderHtml.toString(), false);
      srv.write_crlf();
    }

    numberFormat = NumberFormat.getInstance();

    srv.writeString("<tbody class=\"" + sTableClass.toLowerCase() + "\">", false);  // start a body section before we start writing records.

    // This section adds the template row, to be used when we hit Insert,
    // so that the 'row' appears immediately on the screen where the record will appear in the table.
    int subtotalID = -1;
    if (bPrepareEmail == false) {
      if (bCanAdd && !bReadOnly && !bFilterForSubtotal) {
        // Add hidden row, styled to not display, to use as the source for the InsertRecord function.
        tag = new THtmlTag("tr");
        tag.setProperty("ID", "InsertTemplate" + sTableID.toLowerCase());
        tag.setProperty("istemplate", "true");

        tag.setProperty("style", "display:none");

        Hashtable hCRCs = new Hashtable();
        String sValues = getNewRecordDefaults(parms, hCRCs);
        int xK = sValues.indexOf("|");
        tag.setProperty("KeyValue", sValues.substring(0, xK));
        tag.setProperty("aspectAllValues", sValues.substring(xK + 1));
        tag.setProperty("aspectsubtotallevel", subtotalID);
        tag.setProperty("IsInitialized", "true");

        // Add the _TableRow fields as properties of the row.
        for (int xField = 0; xField < rowFields.length; xField++) {
          TDriverStructRecord tmpDS = rowFields[xField];
          key = tmpDS.ID.substring(10);
          value = objectutil.convertToString(getField(tmpDS, nSelectRecordIndex));
          if ((key.trim().length() > 0) && (value.trim().length() > 0)) {
            tag.setProperty(key, value);
          }
        }

        if (virtualIndexDS != null) {
          int n = 0;
          if (sInsertPosition.equalsIgnoreCase("bottom")) {
            n = getNextVirtualIndex();
          }
          tag.setProperty("VirtualIndex", Integer.toString(n));
        }

        // ----------------------------------------------------------------------------------
        if (bCanSelect) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "selectrecord");
          subtag2.setProperty("content", "<input type='checkbox' align='center'>");
          subtag2.setProperty("valign", "center");
          subtag2.setProperty("align", "center");
          subtag2.setProperty("style", "text-align:center");
          subtag2.setProperty("class", "selectRecordTD");
          tag.addContent(subtag2);
        }
        if (bInspectMenu) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "inspectrecord");
          subtag2.setProperty("class", "inspectRecordTD");

          String sa = TPasswordService.generateSalt(8);
          subtag2.setProperty("ID", sa);
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "inspectRecordTDDiv");
          tmpTag.setProperty("onClick", "showInspectMenu('" + sa + "','" + sTableID.toLowerCase() + "')");
          subtag2.append(tmpTag);
          tag.addContent(subtag2);
        }
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "editrecord");
          subtag2.setProperty("class", "OpenEditDialogTD");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "OpenEditDialogTDDiv");
          tmpTag.setProperty("onClick", "showTableEditDialog(this)");
          subtag2.append(tmpTag);
          tag.addContent(subtag2);
        }

        for (int xField = 0; xField < countColumns; xField++) {
          subTag = new THtmlTag("TD");
          sb = new StringBuilder();

          if (bClassPrefixedByColumn) {
            sb.append(columnClassPrefix + "_" + column_field[xField].ID.toLowerCase() +
                " subtotal" + Integer.toString(subtotalID));
          }
          else {
            sb.append(columnClassPrefix);
          }
          if (column_field[xField].TDClass.length() > 0) {
            sValue =
                charutil.replaceAllSubstrings(column_field[xField].TDClass, "{FieldID}", column_field[xField].ID);
            objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(nSelectRecordIndex), -1);
            if (objValue != null) {
              sb.append(objectutil.convertToString(objValue));
            }
          }

          if (!bClassPrefixedByColumn) {
            switch (column_field[xField].RendererHorzLabelPosition) {
              case 0: // automatic: numbers are centered, others are left-aligned
                if (objectutil.isNumberField(column_field[xField].FieldType)) {
                  subTag.setProperty("align", "center");
                }
                else {
                  subTag.setProperty("align", "left");
                }
                break;
              case 1:
              case 4:
                subTag.setProperty("align", "left");
                break;
              case 2:
              case 5:
                subTag.setProperty("align", "right");
                break;
              case 3:
                subTag.setProperty("align", "center");
                break;
              default:
                break;
            }  // end of horizontal label position switch

            switch (column_field[xField].RendererVertLabelPosition) {
              case 2:
                subTag.setProperty("valign", "bottom");
                break;
              case 3:
                subTag.setProperty("valign", "center");
                break;
              default:
                break;
            } // end of vertical label position switch
          }
          else {
            subTag.setProperty("valign", "top");
          }

          ds = (TDriverStructRecord) column_field[xField];

          // if embedded DS Field
          if ((F instanceof TDimensionalDriver) && (!column_field[xField].IsExternalStructField)) {
            ds = ((TDimensionalDriver) F).getEmbeddedDSRec((TDriverStructRecord) column_field[xField]);
          }

          boolean bEditable = ds.Html_Permit_Editing && (bCanEdit);

          // Use the default value of the new record for this field.
          Object fo = hCRCs.get(ds.FullID);
          THtmlTag subtag2;

          if (ds.IsLookup) {
            subtag2 = new THtmlTag("text");
          }
          else {
            subtag2 = formatHtmlValue(ds, fo, 0, xField, -1, ds.ArraySize, bEditable);
          }

          if (bEditable) {
            if (objectutil.isDateField(ds.FieldType)) {
              subtag2.setProperty("onChange", "validateDateInput(this);submitTableCell(this);");
            }
            else {
              subtag2.setProperty("onChange", "submitTableCell(this)");
            }
            subtag2.setProperty("onkeydown", "return keyDown(event,this);");
          }
          subTag.addContent(subtag2);

          if ((column_field[xField].FormatPattern.trim().length() > 0) &&
              (!column_field[xField].FormatPattern.startsWith("=")) && (bPrepareEmail == false)) {
            subTag.setProperty("pattern", column_field[xField].FormatPattern);
          }
          if (bPrepareEmail == false) {
            subTag.setProperty("CellIndex", Integer.toString(xField));
          }

          // Number fields are right aligned.
          if ((column_field[xField].IsLookup == false) &&
              (objectutil.isNumberField(column_field[xField].FieldType))) {
            subTag.setProperty("style", "text-align:right;");
            subTag.setProperty("align", "right");
          }
          else if (column_field[xField].RendererHorzLabelPosition == 0) {
            subTag.setProperty("style", "text-align:left;");
            subTag.setProperty("align", "left");
          }

          tag.addContent(subTag);
        }
        srv.writeString(tag.toString(), false);
        srv.write_crlf();
      }
    }

    String sKey;
    String ts;

    rowCRCsTotal = new StringBuilder();  // Collect the row CRCs; the CRC of all rows is written after the table.
    boolean bSkipRows = (bPrepareEmail) && (bIsDisplayed == false) && (!bCanEdit);
    if (bSkipRows == false) {
      // Loop through the records and print the rows
      for (int i = nStartRecord; i < maxRecords; i++) {
        for (int xSection = 0; xSection < sectionRecord.size(); xSection++) {
          sKey = ((TDriverStructRecord) sectionRecord.get(xSection)).FullID;
          ds = (TDriverStructRecord) sectionRecord.get(xSection);
          String sSectionValue = objectutil.convertFieldTypeToString(ds.FieldType, getFieldForHtml(ds, i));
          String sLastSectionValue = (String) htLastSectionValues.get(sKey);

          // Insert a new section header if the value of the section field has changed
          if ((sLastSectionValue == null) || (sSectionValue == null) || (sSectionValue.equalsIgnoreCase(sLastSectionValue) == false)) {
            if (sSectionValue != null) {
              htLastSectionValues.put(sKey, sSectionValue);
            }
            sectionID = charutil.removeChar(charutil.removeChar(sKey + "|TableHeader|" + getKeyValue(i), '\\'), '/');

            sectionCollapse = ((TDriverStructRecord) sectionRecord.get(xSection)).HtmlCollapseSection;  // collapse the entire section

            Object jSectionFO = getHtmlForSection(ds, i, true);
            String jSectionPattern = ds.FormatPattern;
            if (jSectionPattern.length() == 0) {
              jSectionPattern = objectutil.getDefaultPattern(ds.FieldType);
            }
            String jSection = objectutil.applyPattern(jSectionFO, jSectionPattern);
            String sSection = "<span class=\"hyperlink\" style=\"text-decoration:none\" onClick=\"toggleTableRows('" + sTableID.toLowerCase() + "','" + sectionID + "')\">" + jSection + "</span>";

            THtmlTag tr = new THtmlTag("tr");
            tr.setProperty("class", "section");

            if (bPrepareEmail == false) {
              tr.setProperty("issectionheader", "true");
            }
            if (bPrepareEmail == false) {
              tr.setProperty("headerid", sectionID);
            }
            tr.setProperty("headerkey", sKey + "|" + getKeyValue(i));

            tr.setProperty("style", "border:none;");

            tag = new THtmlTag("TD");
            tag.setProperty("colspan", nCountColumns);
            tag.setProperty("style", "padding-left:0px; border:none;");

            tag.setProperty("content", sSection);
            tr.addContent(tag);
            srv.writeString(tr.toString(), false);
            srv.write_crlf();

            // Write the column header below the last section header, hidden if the section is collapsed.
            if (xSection == (sectionRecord.size() - 1)) {
              ts = charutil.replaceAllSubstrings(columnHeaderHtml.toString(), "~headerid~", sectionID);
              if (sectionCollapse) {
                ts = charutil.replaceAllSubstrings(ts, "~headerstyle~", "display:none");
              }
              else {
                ts = charutil.replaceAllSubstrings(ts, "~headerstyle~", "");
              }

              srv.writeString(ts, false);
              srv.write_crlf();
            }
          }
        }  // next section field

        tag = new THtmlTag("tr");

        // These tags identify the record.
        if (bPrepareEmail == false) {
          if (isSubtotal(i)) {
            tag.setProperty("KeyValue", SubtotalsDriver.getKeyValue(AspectDriverFilter.getAbsoluteDiskIndex(i) - F.getRecordCount()));
          }
          else {
            tag.setProperty("KeyValue", getKeyValue(i));
            tag.setProperty("onclick", "tableRowClicked(this)");
          }
        }

        if (virtualIndexDS != null) {
          objValue = getField(virtualIndexDS, i);
          tag.setProperty("VirtualIndex", objectutil.convertFieldTypeToString(virtualIndexDS.FieldType, objValue));
        }

        if (sectionRecord.size() == 0) {
          if (bPrepareEmail == false) {
            tag.setProperty("headerid", "NoHeaders");  // used to add all records in all table, so that we can subtotal
          }
        }
        else {
          if (bPrepareEmail == false) {
            tag.setProperty("headerid", sectionID);
          }
        }

        // If there are _TABLEROW fields, create properties for them
        for (int xField = 0; xField < rowFields.length; xField++) {
          TDriverStructRecord tmpDS = rowFields[xField];
          key = tmpDS.ID.substring(10);
          String tmpValue = objectutil.convertToString(getField(tmpDS, i));
          if ((key.trim().length() > 0) && (tmpValue.trim().length() > 0)) {
            tag.setProperty(key, tmpValue);
          }
        }

        if (sectionCollapse) {
          tag.setProperty("style", tag.getProperty("style") + ";display:none");
        }

        int subtotalLevel = getSubtotalLevel(i);
        if (bPrepareEmail == false) {

          tag.setProperty("AspectSubtotalLevel", subtotalLevel);
          if (isSubtotal(i))    {
            tag.setProperty("IsGrandTotal",
                Boolean.toString(
                    isGrandTotalAbsolute(
                        AspectDriverFilter.getAbsoluteDiskIndex(i))));
            tag.setProperty("SubtotalIndex",
                Integer.toString(
                    AspectDriverFilter.getAbsoluteDiskIndex(i) - F.getRecordCount()));
          }

          // Determine the key description
          if (kFieldDS != null) {
            Object fco = getField(kFieldDS, i);
            if (fco != null) {
              if (kFieldDS.IsLookup) { // determine what to send as the description.
                fco = convertFieldValueToComboboxString(kFieldDS, fco, i);
              }
              if (fco != null) {
                tag.setProperty("keydescription", objectutil.convertToString(fco));
              }
              else {
                tag.setProperty("keydescription", "Record " + Integer.toString(i));
              }
            }
          }
          else {
            tag.setProperty("keydescription", "Record " + Integer.toString(i));
          }
        }

        if (bCanSelect) {
          subTag = new THtmlTag("TD");
          if (subtotalLevel < 0) {
            subTag.setProperty("name", "selectrecord");
            subTag.setProperty("valign", "center");
            subTag.setProperty("align", "center");
            subTag.setProperty("style", "text-align:center");
            subTag.setProperty("class", "selectRecordTD");
            subTag.setProperty("content", "<input type='checkbox'>");
          }
          else {
            subTag.setProperty("name", "selectrecord");
            subTag.setProperty("content", "&nbsp;");
          }
          tag.addContent(subTag);
        }

        if (bInspectMenu) {
          subTag = new THtmlTag("TD");
          subTag.setProperty("name", "inspectrecord");
          subTag.setProperty("class", "inspectRecordTD");
          String sa = TPasswordService.generateSalt(8);
          subTag.setProperty("ID", sa);
          int tp = 0;
          for (int itemCount = 0; itemCount < inspectMenu.menuItemCount(); itemCount++) {

            // Check security for this inspect menu item
            int yI = AspectDriverFilter.getAbsoluteDiskIndex(i);
            boolean bMenuItemEnabled = inspectMenu.isEnabled(this, yI, itemCount);
            boolean bHide = inspectMenu.hideWhenDisabled(itemCount);
            if ((bMenuItemEnabled) || (bHide == false)) {  // Write the drill parms (even if disabled)
              subTag.setProperty("InspectParams" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemParams(this, yI, itemCount));
              subTag.setProperty("InspectTitle" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemViewTitle(this, yI, itemCount));
              subTag.setProperty("InspectDescription" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemDescription(this, yI, itemCount));

              // Write an indication of whether of not this choice is enabled
              if (bMenuItemEnabled)    {
                subTag.setProperty("InspectEnabled" + inspectMenu.getMenuItemID(itemCount), "true");
              }
              else {
                subTag.setProperty("InspectEnabled" + inspectMenu.getMenuItemID(itemCount), "false");
              }
              tp++;
            }
          }   // next InspectMenu Item

          if (tp > 0) {
            THtmlTag tmpTag = new THtmlTag("div");
            tmpTag.setProperty("class", "inspectRecordTDDiv");
            tmpTag.setProperty("onClick", "showInspectMenu('" + sa + "','" + sTableID.toLowerCase() + "')");
            subTag.append(tmpTag);
          }

          // If there are no menu items for this record, the div is not written, but the cell still is.
          tag.addContent(subTag);
        }  // end of the inspect menu cell
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          subTag = new THtmlTag("TD");
          if (subtotalLevel < 0) {
            subTag.setProperty("name", "editrecord");
            subTag.setProperty("class", "OpenEditDialogTD");
            THtmlTag tmpTag = new THtmlTag("div");
            tmpTag.setProperty("class", "OpenEditDialogTDDiv");
            tmpTag.setProperty("onClick", "showTableEditDialog(this)");
            subTag.append(tmpTag);
          }
          else {
            subTag.setProperty("name", "editrecord");
            subTag.addContent("&nbsp;");
          }
          tag.addContent(subTag);
        }

        // Add all values
        if ((subtotalLevel < 0) && (bEmbed)) {
          tag.setProperty("aspectAllValues", charutil.replaceAllSubstrings(getEmbeddedFieldInfo(i, 2, parms, null), "\"", "//quote//"));
        }

        // Output the values for each column
        for (int x = 0; x < countColumns; x++) {
          if ((bFilterForSubtotal == false)    // not filtering for subtotal or if so, the calculate subtotal is turned on or it is on the break by list
              || (column_field[x].CalcSubtotal || column_field[x].SubtotalAsFormula)
              || (sSubtotalFieldList.indexOf("|" + column_field[x].ID.toUpperCase() + "|") >= 0)) {
            subTag = new THtmlTag("TD");

            String sClass = columnClassPrefix;
            if (bClassPrefixedByColumn) {
              sClass = sClass + "_" + column_field[x].ID.toLowerCase();
            }

            boolean bHasClass = column_field[x].TDClass.length() > 0;
            if (bHasClass) {
              sValue =
                  charutil.replaceAllSubstrings(column_field[x].TDClass, "{FieldID}", column_field[x].ID);
              objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(i), -1);

              if (objValue != null) {
                sClass = objectutil.convertToString(objValue);
              }
            }

            if (isSubtotal(i)) {
              sClass += "_subtotal";
            }
            if (subtotalLevel >= 0) {
              sClass += Integer.toString(subtotalLevel);
            }
            if ((bClassPrefixedByColumn) || (bHasClass) || (isSubtotal(i))) {
              subTag.setProperty("class", sClass);
            }

            // Write the horizontal and vertical alignment for the display values.
            if (!bClassPrefixedByColumn) {
              switch (column_field[x].RendererHorzLabelPosition) {
                case 0: // automatic: numbers are centered, others are left-aligned
                  if (objectutil.isNumberField(column_field[x].FieldType)) {
                    subTag.setProperty("align", "center");
                  }
                  else {
                    subTag.setProperty("align", "left");
                  }
                  break;
                case 1:
                case 4:
                  subTag.setProperty("align", "left");
                  break;
                case 2:
                case 5:
                  subTag.setProperty("align", "right");
                  break;
                case 3:
                  subTag.setProperty("align", "center");
                  break;
                default:
                  break;
              }  // end of horizontal label position switch

              switch (column_field[x].RendererVertLabelPosition) {
                case 2:
                  subTag.setProperty("valign", "bottom");
                  break;
                case 3:
                  subTag.setProperty("valign", "center");
                  break;
                default:
                  break;
              }  // end of vertical label position switch
            }
            else {
              subTag.setProperty("valign", "top");
            }

            // Add the special attributes to the table cell.
            if (column_field[x].TDAttributes.length() > 0) {
              Object fo = F.getFormulaEvaluator().getFormulaValue(column_field[x].TDAttributes, getAbsoluteDiskIndex(i), -1);
              if (fo != null) {
                String[] props = charutil.getSubStringArray(objectutil.convertToString(fo), ' ', false);
                subTag.setProperties(props);
              }
            }

            Object foVal;
            if ((subtotalLevel < 0) && (column_field[x].Html_Permit_Editing) && (bCanEdit) && (column_field[x].IsLookup)) {
              foVal = getField(column_field[x], i);
            }
            else if (column_field[x].FormatPattern.startsWith("=")) {
              foVal = getField(column_field[x], i);
            }
            else {
              foVal = getFieldForHtml(column_field[x], i);
            }

            if (foVal != null) {

              ds = (TDriverStructRecord) column_field[x];

              // if embedded DS Field
              if ((F instanceof TDimensionalDriver) && (!column_field[x].IsExternalStructField)) {
                if (!column_field[x].IsCalculated) {
                  TDriverStructRecord ds2 = ((TDimensionalDriver) F).getEmbeddedDSRec((TDriverStructRecord) column_field[x]);
                  if (ds2 != null) {
                    ds = ds2;
                  }
                }
              }

              boolean bEditable = ds.Html_Permit_Editing && (bCanEdit) && (subtotalLevel < 0) && (bReadOnly == false);
              THtmlTag oTag = formatHtmlValue(ds, foVal, i, x, -1, ds.ArraySize, bEditable);

              if (bEditable) {

                if (objectutil.isDateField(ds.FieldType)) {
                  oTag.setProperty("onChange", "validateDateInput(this);submitTableCell(this)");
                }
                else {
                  oTag.setProperty("onChange", "submitTableCell(this)");
                }
                oTag.setProperty("onkeydown", "return keyDown(event,this);");
              }
              subTag.addContent(oTag);
            }

            // Add the format pattern for this field, so that the client can use the pattern without another round trip.
            if ((column_field[x].FormatPattern.trim().length() > 0) &&
                (!column_field[x].FormatPattern.startsWith("=")) && (bPrepareEmail == false)) {
              subTag.setProperty("pattern", column_field[x].FormatPattern);
            }

            if (bPrepareEmail == false) {
              subTag.setProperty("CellIndex", Integer.toString(x));
            }

            if ((column_field[x].IsLookup == false) &&
                (objectutil.isNumberField(column_field[x].FieldType))) {
              subTag.setProperty("style", "text-align:right;");
              subTag.setProperty("align", "right");
            }
            else if (column_field[x].RendererHorzLabelPosition == 0) {
              subTag.setProperty("style", "text-align:left;");
              subTag.setProperty("align", "left");
            }

            if (bPrepareEmail) {
              subTag.setProperty("style", subTag.getProperty("style") + ";vertical-align:top; border-width:1px; border-style:solid; border-color:#b8b8b8; padding:2px 10px 2px 3px;");
            }

            tag.addContent(subTag);
          }
        }

        String sCRC = tag.getCRC();
        if (bPrepareEmail == false) {
          tag.setProperty("crc", sCRC);
        }
        rowCRCsTotal.append(sCRC);

        srv.writeString(tag.toString(), false);
        srv.write_crlf();
      }  // Next record
    }

    srv.writeString("</tbody>", false);
    srv.write_crlf();

    srv.writeString("</table>", false);
    srv.write_crlf();

    if (options.containsKey("VER")) {
      srv.writeString("</div>", false);
      srv.write_crlf();
    }

    srv.writeString("<span style=\"display:none\" ID=\"" + sTableID + "CRC" + "\">" +
        charutil.crc(rowCRCsTotal.toString()) + "</span>", false);
    srv.write_crlf();

    String nameValuePair = "<constant name:ContainsTextFields" + sTableID + "; value:\"";
    for (int xField = 0; xField < countColumns; xField++) {
      if (xField > 0) {
        nameValuePair += "+";
      }
      nameValuePair += column_field[xField].ID;
    }
    srv.writeString(nameValuePair + "\">", false);
    srv.write_crlf();

    return srv.getContent();
  }      // end of exportToHtml

}
