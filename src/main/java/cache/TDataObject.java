/*
 * One typed field value of a record: the field ID, the driver field type and a creation time.
 */
package cache;

import java.util.Date;

import utility.objectutil;

public class TDataObject {
	String FieldID;
	int FieldType;
	Object Value;
	Date Added = new Date();

	public TDataObject(String FldID, int FldType, Object V) {
		FieldID = FldID;
		FieldType = FldType;
		Value = V;
	}

	public TDataObject(String FldID, int FldType, String V) {
		FieldID = FldID;
		FieldType = FldType;
		// Text input is converted to the field's type at construction.
		Value = objectutil.convertStringToFieldType(FieldType, V, -1);
	}

	public String getFieldID() { return FieldID; }
	public Object getValue() { return Value; }

	/**
	 * Text form TDataCollection.toString serializes.
	 */
	public String toString() {
		return objectutil.convertFieldTypeToString(FieldType, Value);
	}
}
