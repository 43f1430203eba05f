package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.consolidated.TConsolidatedHorzDriver;
import drivers.consolidated.TConsolidatedVertDriver;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import resources.TAppDriversObject;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

// Purpose: Provides access to driver metadata and data through one consistent API

public class TAspectDriver  {
	private static TMainWin MainWin = Aspect.MainWin;

	public TDriverStruct DriverStruct;
	public TAspectDriverFilter AspectDriverFilter;
	public TAppDriversObject AppDriverObj;
	public TDriverInterface F;
	public TSubtotalsDriver SubtotalsDriver;
	private TDriverStructRecord DSRecLastModified = null;
	private Hashtable hashDeleted;
	private Hashtable hashRangeTotals;
	private static boolean bProfileGetField = true;
	Hashtable hashOffset;
  	int HashOffsetRecordCount;


	// Maps the record position through the filter and evaluates the field's html formatting
	public synchronized Object getFieldForHtml(TDriverStructRecord DSRec, int RecordPosition, boolean htmlOff) {
			Object Value = null;
			int Record = AspectDriverFilter.getAbsoluteDiskIndex(RecordPosition);
			int ExternalRecordCount = this.F.getRecordCount();
			boolean bHtml = DSRec.Html.length() > 0;
			long tStart = (bProfileGetField?(new Date()).getTime():0);

			bHtml = bHtml && !htmlOff;

		 	if (Record >= 0 && Record < ExternalRecordCount) { // Table data
		 		if (bHtml) {
					Date tHtmlStart = new Date();

					if (F instanceof TConsolidatedVertDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedVertDriver) this.F).getFormulaEvaluator(Record);
						int EmbeddedRecord = ((TConsolidatedVertDriver) this.F).geTEmbeddedDriverRecord(Record);
						Value = FEvaluator.getFormulaValue(DSRec.Html,EmbeddedRecord,RecordPosition);
					} else if (F instanceof TConsolidatedHorzDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedHorzDriver) this.F).getFormulaEvaluator(DSRec,Record);

						if (FEvaluator != null) {
							int EmbeddedRecord = ((TConsolidatedHorzDriver) this.F).getEmbeddedDriverRecord(DSRec, Record);

							if (EmbeddedRecord >= 0) {
								Value = FEvaluator.getFormulaValue(DSRec.Html,EmbeddedRecord,RecordPosition);
							} else {
								System.out.println("getEmbeddedDriverRecord from "+this.F.getAppDriversObject().DriverID.toString()+" for ID="+DSRec.FullID+" r="+Record+" returns "+EmbeddedRecord);
							}
						} else {
							Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
						}
					} else if (F instanceof TDimensionalDriver) {
                        int[] aEmbed = ((TDimensionalDriver) this.F).getEmbeddedFieldIndex(DSRec, Record);

                        if (aEmbed.length == 0) {
                            Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
                        } else if (aEmbed.length == 1) {
                            Value = ((TDimensionalDriver) this.F).dEmbed.getFormulaEvaluator().getFormulaValue(DSRec.Html,aEmbed[0],RecordPosition);
                        } else {
                            Value = ((TDimensionalDriver) this.F).getConsolidatedValue(DSRec,Record,aEmbed);
                        }
					} else {
				 		Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
					}

					DSRec.cFormatHtml ++;
					DSRec.cFormatHtmlMs += (new Date()).getTime() - tHtmlStart.getTime();
			 	} else {
				 	if (DSRec.External_Data_Is_External) {
					 	Value = F.getExternalData(DSRec, Record);
				 	} else {
				 		Value = F.getField(DSRec, Record);
				 	}
			 	}
		 	} else { // Record is beyond the end of the external database; check to see if it is a subtotal
				if (SubtotalsDriver != null) {
		 			if (Record >= ExternalRecordCount) {
		 				Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);

		 				if (Value != null) {

		 					if (bHtml) {
								Value = SubtotalsDriver.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record - ExternalRecordCount,Record - ExternalRecordCount);
							}
						}
					}
				}
			}

			if (DSRec.IsLookup && !bHtml) {
                if (this.getFormulaEvaluator() != null)
                    this.getFormulaEvaluator().setAltRecordNumber(Record);

				Object oTemp = Value;
				Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
				if (Value == null) {
					if (oTemp == null) {
						Value = new String("");
					} else {
						Value = oTemp.toString();
					}
				}
			}

			String fp;

				if (F instanceof TTransposeDriver) {
					fp = ((TTransposeDriver) F).getPattern(Record);
				} else {
				 	fp = DSRec.FormatPattern;
				}

			if (fp.length() > 0) {

				if (objectutil.isNumberField(DSRec.FieldType) && objectutil.isZero(Value) && DSRec.SuppressZeros) {
					Value = "";
				} else {
					Value = objectutil.applyPattern(Value, fp);
				}
		 	}

			if (bProfileGetField) {
				recordFieldProfile(DSRec.FullID,"getFieldForHtml",Record >= ExternalRecordCount,(new Date()).getTime() - tStart);
			}

			return Value;
	}

	// Evaluates the section start html of a field for the given record position
	public synchronized Object getHtmlForSection(TDriverStructRecord DSRec, int RecordPosition, boolean bHtmlSectionStart) {
			Object Value = null;
			int Record = AspectDriverFilter.getAbsoluteDiskIndex(RecordPosition);
			int ExternalRecordCount = this.F.getRecordCount();
			boolean bHtml = false;
			String htmlSection = "";
			
			if (bHtmlSectionStart && DSRec.HtmlSectionStart.length() > 0) {
				bHtml = true;
				htmlSection = DSRec.HtmlSectionStart;
			}
	
		 	if (Record >= 0 && Record < ExternalRecordCount) { // native field data
		 		if (bHtml) {
					if (F instanceof TConsolidatedVertDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedVertDriver) this.F).getFormulaEvaluator(Record);
						int EmbeddedRecord = ((TConsolidatedVertDriver) this.F).geTEmbeddedDriverRecord(Record);
						Value = FEvaluator.getFormulaValue(htmlSection,EmbeddedRecord,RecordPosition);
					} else if (F instanceof TConsolidatedHorzDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedHorzDriver) this.F).getFormulaEvaluator(DSRec,Record);
	
						if (FEvaluator != null) {
							int EmbeddedRecord = ((TConsolidatedHorzDriver) this.F).getEmbeddedDriverRecord(DSRec, Record);
	
							if (EmbeddedRecord >= 0) {
								Value = FEvaluator.getFormulaValue(htmlSection,EmbeddedRecord,RecordPosition);
							} else {
								System.out.println("getEmbeddedDriverRecord from "+this.F.getAppDriversObject().DriverID.toString()+" for ID="+DSRec.FullID+" r="+Record+" returns "+EmbeddedRecord);
							}
						} else {
							Value = F.getFormulaEvaluator().getFormulaValue(htmlSection,Record,RecordPosition);
						}
					} else {
				 		Value = F.getFormulaEvaluator().getFormulaValue(htmlSection,Record,RecordPosition);
					}
	
			 	} else {
			 		Value = F.getField(DSRec, Record);
			 	}
		 	} else { // Record is beyond the end of the external database; check to see if it is a subtotal
				if (SubtotalsDriver != null) {
		 			if (Record >= ExternalRecordCount) {

						if (bHtml) {
							Value = SubtotalsDriver.getFormulaEvaluator().getFormulaValue(htmlSection,Record - ExternalRecordCount,-1);
						} else {
		 					Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);
						}
					}
				}
			}
	
			if (DSRec.IsLookup && !bHtml) {
                if (this.getFormulaEvaluator() != null)
                    this.getFormulaEvaluator().setAltRecordNumber(Record);

				Object oTemp = Value;
				Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
				if (Value == null) {
					if (oTemp == null) {
						Value = new String("");
					} else {
						Value = oTemp.toString();
					}
				}
			}
	
			if (DSRec.FormatPattern.length() > 0) {
				Value = objectutil.applyPattern(Value, DSRec.FormatPattern);
		 	}
	
			return Value;
	}

	public synchronized Object getFieldForHtmlAbsolute(TDriverStructRecord DSRec, int Record) {
		Object Value = null;
		int RecordPosition = Record;
		int ExternalRecordCount = this.F.getRecordCount();
		boolean bHtml = DSRec.Html.length() > 0;
		long tStart = (bProfileGetField?(new Date()).getTime():0);

	 	if (Record >= 0 && Record < ExternalRecordCount) {
	 		if (bHtml) {
		 		TFormulaEvaluator FEvaluator = F.getFormulaEvaluator();

				if (F instanceof TConsolidatedVertDriver) {
					 FEvaluator = ((TConsolidatedVertDriver) F).getFormulaEvaluator(Record);
				}

				Value = FEvaluator.getFormulaValue(DSRec.Html,Record, RecordPosition);
		 	} else {
			 	Value = F.getField(DSRec, Record);
		 	}
		} else { // if it is beyond the outer limit, check to see if it is a subtotal
			if (SubtotalsDriver != null) {
		 		if (Record >= ExternalRecordCount) {
					Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);
	
					if (!DSRec.CalcSubtotal && Value instanceof String) {
					}
				}
			}
		}

		if (DSRec.IsLookup && !bHtml) {
            if (this.getFormulaEvaluator() != null)
                this.getFormulaEvaluator().setAltRecordNumber(Record);

			Object oTemp = Value;
			Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
			if (Value == null) {
				if (oTemp == null) {
					Value = new String("");
				} else {
					Value = oTemp.toString();
				}
			}
		}
 		
 		if (DSRec.FormatPattern.length() > 0) {
			Value = objectutil.applyPattern(Value, DSRec.FormatPattern);
	 	}
	
		if (bProfileGetField) {
			recordFieldProfile(DSRec.FullID,"getFieldForHtmlAbsolute",Record >= ExternalRecordCount,(new Date()).getTime() - tStart);
		}

	 	return Value;
	}

	public synchronized Object getFieldAbsolute(String SID, int Record) {
        TDriverStructRecord DSRec;

		DSRec = DriverStruct.getField(SID);
		if (DSRec == null) {
			return null;
		} else {
			return getFieldAbsolute(DSRec, Record);
		}
	}

	public synchronized Object getFieldAbsolute(TDriverStructRecord DSRec, int Record) {
		Object Value = null;

		if (DSRec == null) {
			return Value;
		}

		long tStart = (bProfileGetField?(new Date()).getTime():0);

		if (Record < F.getRecordCount()) {
	 		if (DSRec.External_Data_Is_External) {
			 	Value = F.getExternalData(DSRec, Record);
		 	} else {
		 		Value = F.getField(DSRec, Record);
		 	}
		} else { // if it is beyond the outer limit, check to see if it is a subtotal
			if (SubtotalsDriver != null) {
				Value = SubtotalsDriver.getField(DSRec, Record - F.getRecordCount());
			}
		}

		if (Value instanceof String) {
	 		if (DSRec.FormatPattern.length() > 0) {
	 			if (DSRec.FormatPattern.equalsIgnoreCase("lowercase")) {
	 				Value = (((String) Value)).toLowerCase();
					} else if (DSRec.FormatPattern.equalsIgnoreCase("uppercase")) {
                        Value = (((String) Value)).toUpperCase();
					} else if (DSRec.FormatPattern.equalsIgnoreCase("titlecase")) {
                        Value = charutil.toTitleCase((String) Value);
					} else if (DSRec.FormatPattern.equalsIgnoreCase("sentencecase")) {
                        Value = charutil.toSentenceCase((String) Value);
	            	}
	            }
	        }

		if (bProfileGetField) {
			recordFieldProfile(DSRec.FullID,"getFieldAbsolute",Record < F.getRecordCount(),(new Date()).getTime() - tStart);
		}

		return Value;
	}

	public synchronized int putField(String SID, int Record, Object Value) {
		TDriverStructRecord DSRec;

		DSRec = (TDriverStructRecord) DriverStruct.getField(SID);
		if (DSRec != null) {
			return putField(DSRec, Record, Value);
		}

		MainWin.appendToLog("TAspectDriver","putField",Thread.currentThread(),null,4,"Attempt to write to an invalid field: "+SID);

		return -1;
	}

    public synchronized int putField(TDriverStructRecord DSRec, int Record, Object Value) {
		if (DSRec == null) {
			System.out.println("TAspectDriver.putField(TDriverStructRecord,int,Object) - attempting to put a field to an invalid field ID");
			return -1;
		}

		if (Value != null) {
			Record = AspectDriverFilter.getAbsoluteDiskIndex(Record);

			int iReturn = -1;

            if (DSRec.External_Data_Is_External) {
                System.out.println("TAspectDriver calling putExternalData for Field ID="+DSRec.FullID);
                if (F.putExternalData(DSRec, Record, Value)) {
                    iReturn = 1;
                } else {
                    iReturn = 0;
                }
            } else {
                iReturn = F.putField(DSRec,Record,Value);
            }

			if (DSRecLastModified != null) {
				F.putField(DSRecLastModified,Record,new Date());
			}
			return iReturn;
		}
		return -1;
	}

	public synchronized int putField(int index, int FieldNum, Object Value) {
		TDriverStructRecord DSRec;

		int FilteredFieldNum = AspectDriverFilter.getAbsoluteFieldIndex(FieldNum);

		DSRec = (TDriverStructRecord) DriverStruct.FieldColl.get(FilteredFieldNum);

		int Record = AspectDriverFilter.getAbsoluteDiskIndex(index);

		if (DSRec == null) {
			System.out.println("TAspectDriver.putField(int,int,Object) - attempting to put a field to an invalid field ID");
			return -1;
		}

		if (Record < 0) {
			return -1;
		}

		// a unique boolean may be true in one record only, so clear it everywhere first
		if (DSRec.IsUniqueBoolean && !DSRec.IsCalculated && !DSRec.IsToken) {
			if (Value instanceof Boolean) {
				if (((Boolean) Value).booleanValue()) {
					Boolean Value_false = new Boolean(false);
					int j_end = F.getRecordCount();

					for (int j = 0; j < j_end; j ++ ) {
						F.putField(DSRec, j, Value_false);
					}
				}
			}
		}

		int iReturn;

		if (DSRec.External_Data_Is_External) {
            if (F.putExternalData(DSRec, Record, Value)) {
				iReturn = 1;
			} else {
				iReturn = 0;
			}
		} else {
			iReturn = F.putField(DSRec,Record,Value);
		}

		hashDeleted.remove(new Integer(Record));
		hashRangeTotals.clear();

		if (DSRecLastModified != null) {
			F.putField(DSRecLastModified, Record,new Date());
		}

		return iReturn;
	}

	public synchronized int putFieldAbsolute(String SID, int Record, Object Value) {
		TDriverStructRecord DSRec;

		DSRec = (TDriverStructRecord) DriverStruct.getField(SID);

		if (DSRec == null) {
			MainWin.appendToLog("TAspectDriver","putFieldAbsolute",Thread.currentThread(),null,4,"Error: Invalid field ID in putFieldAbsolute(): "+SID+" in driver: "+AppDriverObj.DriverID);
			return -1;
		}

		return putFieldAbsolute(DSRec, Record, Value);
	}

	public synchronized int putFieldAbsolute(TDriverStructRecord DSRec, int Record, Object Value) {

		if (Value != null) {
			int iReturn = -1;

            if (DSRec.External_Data_Is_External) {
            	
               System.out.println("TAspectDriver calling putExternalData for Field ID="+DSRec.FullID);
                
                if (F.putExternalData(DSRec, Record, Value)) {
                    iReturn = 1;
                } else {
                    iReturn = 0;
                }
            } else {
                iReturn = F.putField(DSRec,Record,Value);
            }

			hashDeleted.remove(new Integer(Record));
			hashRangeTotals.clear();

			if (DSRecLastModified != null) {
				F.putField(DSRecLastModified, Record,new Date());
			}
			return iReturn;
        }
		return -1;
	}

	// Returns the value of a column a number of records away, caching the column's values
	public synchronized Object offset(int Record, int OffsetBy, String OffsetCol, boolean Absolute, int FallbackRecord) {
		int cRec = Absolute ? getAbsoluteRecordCount():getRecordCount();

		if (cRec != HashOffsetRecordCount) { // if the database has grown or shrunk, delete the cached version
			if (hashOffset != null) {
				Enumeration EnumOffset = hashOffset.keys();
				Object HashKey;
				ArrayList a;
				while (EnumOffset.hasMoreElements()) {
					HashKey = EnumOffset.nextElement();
					a = (ArrayList) hashOffset.get(HashKey);
					a.clear();
					hashOffset.remove(HashKey);
				}
			}

			HashOffsetRecordCount = cRec;
		}

		boolean bDebug = false;

		if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") started");}

		int TargetRecord;

		if (Absolute) {
			TargetRecord = Record + OffsetBy;
			if (bDebug) {System.out.println("TargetRecord="+TargetRecord);}
		} else {
			int iTemp = getFilteredIndex(Record);

			if (iTemp < 0 && FallbackRecord >= 0) {
				iTemp = FallbackRecord;
			}

			TargetRecord = iTemp + OffsetBy;
			if (bDebug) {System.out.println("getFilteredIndex(Record)="+getFilteredIndex(Record)+" TargetRecord="+TargetRecord);}
		}

		// define the array

		String HashKey = OffsetCol;
		int RequiredElements;
		int TargetElement;

		if (Absolute) {
			HashKey = HashKey + "Absolute";
		}

		if (OffsetBy < 0) {
			HashKey = HashKey + "Negative";
		}

		ArrayList a = null;

		if (hashOffset == null) {
			hashOffset = new Hashtable();
			a = new ArrayList();
			hashOffset.put(HashKey,a);
		} else {
			if (hashOffset.containsKey(HashKey)) {
				a = (ArrayList) hashOffset.get(HashKey);
			} else {
				a = new ArrayList();
				hashOffset.put(HashKey,a);
			}
		}

		// negative offsets cache from the first record forward, positive ones from the last record backward
		if (OffsetBy < 0) {
			RequiredElements = TargetRecord+1;
			TargetElement = TargetRecord;
		} else {
			RequiredElements = cRec - TargetRecord;
			TargetElement = cRec - TargetRecord  - 1;
		}

		TDriverStructRecord DSRec = getDriverStructRecord(OffsetCol.toUpperCase());

		if (DSRec == null) {
			DSRec = getDriverStructRecordFromDescription(OffsetCol.toUpperCase());
		}

		if (DSRec == null) {
			Object oNullVal = null;

			while (a.size() <= RequiredElements) {
				a.add(oNullVal);
			}

			System.out.println("offset cannot find field "+OffsetCol);
			return oNullVal;
		}

		if (TargetRecord < 0) {

			if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns errorvalue1: "+objectutil.getErrorValue(DSRec.FieldType));}

			return objectutil.getErrorValue(DSRec.FieldType);
		} else {
			if (TargetRecord >= cRec) {

				if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns errorvalue2: "+objectutil.getErrorValue(DSRec.FieldType));}

				return objectutil.getErrorValue(DSRec.FieldType);
			}
		}

		if (a.size() > TargetElement) {

			if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns cache value: "+a.get(TargetElement));}

			return a.get(TargetElement);
		} else {
			if (bDebug) {System.out.println("***offset a.size="+a.size()+" RecordCount="+cRec+" Record="+Record+" TargetRecord="+TargetRecord+" Absolute="+Absolute+" RequiredElements="+RequiredElements+" TargetElement="+TargetElement);}
		}

		while (a.size() < RequiredElements) { // fill the cache up to the required element
			int Index;
			Object Value;

			if (OffsetBy < 0) {
				Index = a.size();
			} else {
				Index = cRec - a.size() - 1;
			}

			if (Absolute) {
				Value = getFieldAbsolute(DSRec, Index);
			} else {
				Value = getField(DSRec, Index);
			}
			Value = TFormulaEvaluator.convertFieldTypeToFormulaType(Value);
			if (bDebug) {System.out.println("add a.size="+a.size()+" Index="+Index);}
			a.add(Value);
		}

		if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns "+a.get(TargetElement));}

		return a.get(TargetElement);
	}

    public synchronized String copyDriver(TAspectDriver AspectDrv) {
        return F.copyDriver(AspectDrv.F, null, null);
    }

    public synchronized String copyDriver(TAspectDriver AspectDrv, String[] aCols, String[] aOut) {
        return F.copyDriver(AspectDrv.F, aCols, aOut);
    }
}
