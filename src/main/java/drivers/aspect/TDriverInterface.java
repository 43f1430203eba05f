/*
 * Declares the contract of a record driver: its structure, source file and mode, record and field
 * access, filtering, undo, external data, driver commands and combo-box collections. Callers
 * address data by record index and by either a field name or a TDriverStructRecord taken from
 * getDriverStruct(). Change listeners are registered with addDriverListener and receive
 * TDriverListenerEvent objects through TDriverListenerInterface.
 */
package drivers.aspect;

import collections.TComboBoxColl;

import drarotia.TDraroTiaInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JComponent;

import resources.TAppDriversObject;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;

public interface TDriverInterface
{
  public void dispose();
  public void enableFieldProfile();
  public void writeFieldProfile();
  
  public TDriverStruct getDriverStruct();

  public void createUndoManager();
  
  public String getFileName();  
  public Date getFileModified();
  public Date getTimeOpened();
  
  public String getDriverParams();
  public void setDriverParams(String params);

  public int getMode();

  public String getKeyExpression();

  public TAppDriversObject getAppDriversObject();

  public ArrayList getSupportedDriverCommands();

  public int getMaxRecords();
  public void setMaxRecords(int maxrecords);
  
  /**
   * Set and get the TAspectDriver associated with this driver.
   */
  public void setAspectDriver(TAspectDriver a);
  public TAspectDriver getAspectDriver();

  public void addDriverListener(TDriverListenerInterface dl);

  public boolean isValid();

  public boolean isModified();
  public void setModified(boolean bModified);
  public void f_create();
    
  public int makeEditableFile() throws IOException;
  public int updateSourceFile();

  public int executeTimerEvent(TScrollTable source);

  public boolean verifySaveChanges();
  
  //--Record access methods
  public int getRecordCount();
  /**
   * Record access is by index from 0 up to getRecordCount() - 1.
   */
  public boolean isFieldDefined(String arg0);
  public boolean isLocal();
  public boolean isWriteable();
  public TFormulaEvaluator getFormulaEvaluator();
  public void setFormulaEvaluator(TFormulaEvaluator mathobj);
  public TDriverStructRecord getDriverStructRecord(String arg0_FieldName);
  public TDriverStructRecord getVirtualIndexField();
  public int getNextVirtualIndex();

  /**
   * Takes a column number and its header text and returns the text to show; TDisplaysFile's
   * version appends the subtotal type for columns 25 to 30.
   */
  public String getFieldDescription(int left_recColumn, String before_text);
  public String getFieldTooltip(int left_recColumn, String before_text);
  
  /**
   * Returns an int; TDisplaysFile's version reads mouseButtonModifier as a column number and
   * always returns 1.
   */
  public int mouseClickedOnTableHeader(int mouseButtonModifier, boolean isFiltered,
    TDriverStruct ShowHiddenFields);

  public String getKeyValue(int index) ;
  public String getKeyValue(String keyExpression, int index);

  public int getCheckSum(int index);
  public int getCheckSum(int index, String[] fieldsToSum);
  
  //--Filter methods
  public boolean isFiltered();
  /**
   * The filter and deletion checks take the key expression as either a StringBuilder or a String.
   */
  public boolean isInFilter(int arg0, StringBuilder keyExpression);
  public boolean isInFilter( int iRecord, String keyExpression);
  public boolean isDeleted(int arg0, StringBuilder key_expression);
  public boolean isDeleted(int arg0);
  public int getMatchingRecord(String arg0, int arg1);
  public Integer getMinValue(TDriverStructRecord tdr, int record);
  public Integer getMaxValue(TDriverStructRecord tdr, int record);

  //--External file support methods
  public String getExternalDataFilename(TDriverStructRecord detailsField,
    int iRecord);
  public String getExternalDataKey(TDriverStructRecord detailsField, int iRecord);
  public Object getExternalData(TDriverStructRecord detailsField, int iRecord);
  public boolean putExternalData(TDriverStructRecord detailsField, 
    int iRecord, Object value);
  public boolean deleteExternalData(TDriverStructRecord detailsField, int record);

  //--Field name/value access methods
  public Object getField(String fieldName, int iRecord);
  public Object getField(TDriverStructRecord sfs, int iRecord);
  public Object getFieldForTable(TDriverStructRecord sfs, int iRecord);
  public void clearBuffer() ;
  public void clearWriteBuffer();
  public void notifyRecordDelete();
  public int initializeNewRecord(boolean bClearOldRecord);
  public int putField(String arg0_FieldName, int iRecord, Object value);
  public int putField(TDriverStructRecord sfs, int iRecord, Object value);
  /**
   * Exchanges two records by index; TDisplaysFile.moveSelectedToTop sorts by calling it repeatedly
   * on neighbouring records.
   */
  public void swapRecords(int arg0, int arg1);

  public byte[] getRecord(int index);
  public void putRecord(int index, byte[] value);

  public String copyDriver(TDriverInterface source, 
    String[] fromKeys, String[] toKeys);

  /**
   * Undo recording can be switched off, as TDisplaysFile's constructor does.
   */
  public void setUndoRecording(boolean bUndoRecording);
  public boolean getUndoRecording();
  public void removeLastUndo();
  public void beginNewUndoOperation(String undoOperation);
  public void undo();
  public void redo();
  
  public void packRecords(StringBuilder arg0_ErrMessage);
  public String executeDriverCommand(JComponent AParentWin, String AEventCode, String Parms);
  public void sendDraroTiaMsg(String ACmdCode, String MsgData);
  public void msgDraroTiaTerminating(TDraroTiaInterface arg0_Command);
  public boolean isDraroTiaRunning(String arg0_CommandName);

  //collection methods
  public Hashtable getHashComboBoxColl();
  public void setHashComboBoxColl(Hashtable arg0_Hashcoll);
  public void initCollections();
  /**
   * Two collection lookups: the StringBuilder form also takes isDisplayHash, and it is the form
   * TDisplaysFile overrides to map row collection names to column ones.
   */
  public TComboBoxColl getComboBoxColl(String arg0_CollectionName,
    StringBuilder parentKey, TFormulaEvaluator cm, boolean mandatory, boolean isDisplayHash, int iRecord);
  public TComboBoxColl getComboBoxColl(String arg0_CollectionName,
    String arg1_ParentKey, TFormulaEvaluator cm, boolean mandatory, int iRecord);
  
}
