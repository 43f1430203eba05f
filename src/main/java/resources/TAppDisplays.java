/*
 * Keeps the display layouts for drivers in a binary, driver-backed file and merges in the
 * predefined displays held in ResourceColl. Each reader and writer opens the file on first use
 * through openDisplaysFile, so callers need no set-up call. Each file row has a used flag, a
 * description, a driver ID and an is-default flag. A display is the group of used rows that share
 * a description and a driver ID. getDisplayRecords reads one group out as TAppDisplaysObject rows,
 * and writeDisplayRecords reuses matching or unused rows before it appends new ones. Deleting a
 * display means writing an empty group for it, and predefined groups are refused for deletion and
 * copied into the file when they are absent.
 */
package resources;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import utility.charutil;

public class TAppDisplays extends TAppBase
{
	/**
	 * Driver over the displays file; it stays null until openDisplaysFile succeeds and is shared
	 * by every reader and writer below.
	 */
	private TAspectDriver FDisplays = null;


	// Constructors ///////////////////////////////////////////////////////////////
	public TAppDisplays( TApplication EM ) { super( EM ); }
	/////////////////////////////////////////////////////////////////////////// end of constructors //



	// Resource Handling /////////////////////////////////////////////////////////////////////////
	public Object create_resource_object( String IN_Name, TApplication EM, int IN_Type, int IN_Status, long IN_CTime, long IN_MTime,
																																	StringBuilder IN_SB_Header_Line, String[] IN_Field_Array_val )
	{
		// Each parsed resource line becomes a TAppDisplaysObject; the methods below cast
		// ResourceColl entries to this type.
		return( new TAppDisplaysObject( IN_Name, EM, IN_Type, IN_Status, IN_CTime, IN_MTime, IN_SB_Header_Line, IN_Field_Array_val ) );
	}


	public String getResourceDescription()
	{ return( "Displays" ); }


	public String getResourceName()
	{ return( "AppDisplaysFile" ); }


	public int required_fields()
	{ return( 104 ); }
	/////////////////////////////////////////////////////////////////// end of resource handling //



	public boolean openDisplaysFile()
	{
		// Disposes any driver left from an earlier call before a new one is bound.
		if( FDisplays != null )
			FDisplays.dispose();

		TAppDriversObject		LocalAppDriversObjectz = null;
		StringBuilder						SB = new StringBuilder();

		if( Application.AppDrivers != null )
		{
			// Expands the token into the driver name to look up; if AppDrivers is null or no
			// driver matches, false is returned and FDisplays is not reassigned.
			Application.parse_tokens( SB, "{Driver_Binary_Displays}" );
			LocalAppDriversObjectz = Application.AppDrivers.getAppDriversObject( SB.toString() );
			if( LocalAppDriversObjectz != null )
			{
				FDisplays = new TAspectDriver( Application, LocalAppDriversObjectz, 1, false, "" );
				// Undo recording is turned off, so the row edits made by the methods below are not
				// recorded for undo.
				FDisplays.setUndoRecording( false );
				return( true );
			}
		}

		return( false );
	}



	public void updateLocalDisplays()
	{
		NumberFormat	N = NumberFormat.getInstance();
		String	 ErrMsg = "Updating Displays ";

		// If opening fails, FDisplays stays null and the method does nothing.
		if( FDisplays == null )
			openDisplaysFile();

		if( FDisplays != null )
		{
			TDriverStructRecord		DSR_used = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Used" );
			TDriverStructRecord		DSR_desc = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Description" );
			TDriverStructRecord		DSR_did = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_DriverID" );
			// Each key is stored as its own value, so Hashtable.contains, which searches values,
			// works here as a key lookup.
			Hashtable							HT = new Hashtable();
			String								key, desc, did;
			TAppDisplaysObject		ADO;
			int										i;

			for( i = 0; i < FDisplays.getRecordCount(); i++ )
			{
				if( ((Boolean)FDisplays.F.getField( DSR_used, i )).booleanValue() )
				{
					desc = (String)FDisplays.getField( DSR_desc, i );
					did  = (String)FDisplays.getField( DSR_did,  i );
					// For description Main and driver D7 the key is "Main|D7", compared exactly as
					// stored.
					key = desc+"|"+did;
					if( HT.contains(key) == false )
					{
						HT.put( key, key );
					}
				}
			}

			// Append predefined displays that are not yet in the file
			for( i = 0; i < ResourceColl.size(); i++ )
			{
				ADO = (TAppDisplaysObject)ResourceColl.get( i );
				key = ADO.Description + "|" + ADO.DriverID;
				if( HT.contains( key ) == false )
				{
					// Appends the missing predefined display as a new row at the current record
					// count, just past the last row.
					ADO.writeToFile( FDisplays.F, FDisplays.F.getRecordCount() );
				}
			}
		}
	}


	public boolean isPredefineDisplay( String DisplayName, String DriverID )
	{
		boolean						IsPre = false;
		int								i;
		TAppDisplaysObject		ADO;

		// The loop stops at the first predefined entry whose description and driver ID both match,
		// ignoring case.
		for( i = 0; (IsPre == false) && (i < ResourceColl.size()); i++ )
		{
			ADO = (TAppDisplaysObject)ResourceColl.get( i );
			if( (charutil.strcmpi( ADO.Description, DisplayName ) == 0)  &&  (charutil.strcmpi( ADO.DriverID, DriverID ) == 0 ) )
				IsPre = true;
		}

		return( IsPre );
	}



	// Return T/F depending on if deleted / allowed to delete
	public boolean deleteDisplay( String DisplayName, String DriverID )
	{
		// A predefined display is refused with an information dialog and false. Anything else is
		// deleted by writing a null record list, which marks every matching row unused, and true
		// is returned even when no row matched.
		if( Application.AppDisplays.isPredefineDisplay( DisplayName, DriverID ) == true )
		{
			JOptionPane.showMessageDialog( null, "There is a pre-defined display that cannot be deleted.", "Information...", JOptionPane.INFORMATION_MESSAGE );
			return( false );
		}

		writeDisplayRecords( DisplayName, DriverID, null, false );
		return( true );
	}



	public ArrayList getDisplayNames( String DriverID )
	{
		ArrayList											DisplayNames = new ArrayList();
		int														i;
		String												name;
		TDriverStructRecord						DSR_used;
		TDriverStructRecord						DSR_desc;
		TDriverStructRecord						DSR_did;


		// If the file cannot be opened, an empty list is returned.
		if( FDisplays == null )
		{
			if( openDisplaysFile() == false )
			{
				return( DisplayNames );
			}
		}


		DSR_desc = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Description" );
		DSR_did  = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_DriverID"    );
		DSR_used = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Used"        );

		// Collects the distinct descriptions of used rows whose driver ID matches ignoring case
		// and outer spaces, in file order; DriverID must not be null.
		for( i = 0;  i < FDisplays.F.getRecordCount();  i++ )
		{
			if( ((Boolean)FDisplays.F.getField( DSR_used, i )).booleanValue() == true )
				if(((String)FDisplays.F.getField( DSR_did,  i )).trim().equalsIgnoreCase( DriverID.trim() ) == true)
				{
					name = (String)FDisplays.F.getField( DSR_desc, i );
					if( DisplayNames.contains( name ) == false )
						DisplayNames.add( name );
				}
		}

		return( DisplayNames );
	}



	public ArrayList getDisplayRecords( StringBuilder ReturnDisplayName, String DisplayName, String DriverID, boolean LookForPredefined )
	{
		ArrayList											DefaultDisplay = null;
		String												DefaultDisplayName = "";
		ArrayList											FirstlookDisplay = null;
		String												FirstlookDisplayName = "";
		ArrayList											FoundDisplay = null;
		int														i;
		TDriverStructRecord						DSR_used;
		TDriverStructRecord						DSR_desc;
		TDriverStructRecord						DSR_did;
		TDriverStructRecord						DSR_default;
		String												name;
    int														length = 0;
		StringBuilder									SB = new StringBuilder();
    TAppDisplaysObject						ADOP;

    boolean DebugTAppDisplays = Application.getTokenValueAsBool( "DebugTAppDisplays" );


    if( DebugTAppDisplays == true )
    	MainWin.appendToLog( "TAppDisplays", "getDisplayRecords", Thread.currentThread(), null, 10, "Getting display records.  Driver=" + DriverID + "  Name=" + DisplayName + "  UsePredefined=" + LookForPredefined );

		// In this mode only ResourceColl is searched, and ReturnDisplayName is left untouched.
		if( LookForPredefined == true )
		{
			ArrayList		predefinedDisplays;
			predefinedDisplays = new ArrayList();

			for( i = 0;  i < ResourceColl.size();  i++ )
			{
				ADOP = (TAppDisplaysObject)ResourceColl.get( i );

				if( charutil.strcmpi( ADOP.Description, DisplayName ) == 0  &&  charutil.strcmpi( ADOP.DriverID, DriverID ) == 0 )
				{
					predefinedDisplays.add(ADOP);
				}
			}

			return predefinedDisplays;
		}

		if( FDisplays == null )
			openDisplaysFile();


		if( FDisplays != null )
		{
     	if( DisplayName != null )
     		length = DisplayName.length();

     	DSR_desc = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Description" );
			DSR_did  = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_DriverID"    );
			DSR_used = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Used"        );
			DSR_default = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_IsDefault" );

			for( i = 0;  i < FDisplays.F.getRecordCount();  i++ )
			{
				if( ((Boolean)FDisplays.F.getField( DSR_used, i )).booleanValue() == true )
				{
					if(((String)FDisplays.F.getField( DSR_did, i )).trim().equalsIgnoreCase( DriverID.trim() ) == true )
					{
						name  = (String)FDisplays.F.getField( DSR_desc, i );
						// A non-empty name selects the rows with that exact description, ignoring
						// case; a null or empty name falls back to a default display or else to
						// the first display met.
						if( length > 0 )
						{
							if( name.equalsIgnoreCase( DisplayName ) == true )
							{
								if( FoundDisplay == null )
								{
									FoundDisplay = new ArrayList();
								}

								FoundDisplay.add( new TAppDisplaysObject( FDisplays.F, i ) );
							}
						}
						else
						{
							// Only rows of the first description met are gathered, so
							// FirstlookDisplay holds one whole display, not a mix.
							if( (FirstlookDisplay == null)  ||  (FirstlookDisplayName.equalsIgnoreCase( name ) == true) )
							{
								if( FirstlookDisplay == null )
								{
									FirstlookDisplay = new ArrayList();
									FirstlookDisplayName = name;
								}

								FirstlookDisplay.add( new TAppDisplaysObject( FDisplays.F, i ) );
							}

							// For rows A, B(default), A, B(default), FirstlookDisplay gets both A
							// rows and DefaultDisplay gets both B rows, and B is returned because
							// a default wins.
							if( ((Boolean)FDisplays.F.getField( DSR_default, i )).booleanValue() == true )
							{
								if( (DefaultDisplay == null)  ||  (DefaultDisplayName.equalsIgnoreCase( name ) == true) )
								{
									if( DefaultDisplay == null )
									{
										DefaultDisplay = new ArrayList();
										DefaultDisplayName = name;
									}

									DefaultDisplay.add( new TAppDisplaysObject( FDisplays.F, i ) );
								}
							}
						}
					}
				}
			}
		}

		// If the file could not be opened, length stays zero and the result is null with an empty
		// name.
		ReturnDisplayName.setLength( 0 );
		if( length > 0 )
		{
			// With a name given, the result is null when no row matched, but ReturnDisplayName
			// still gets the requested name.
			ReturnDisplayName.append( DisplayName );
			return( FoundDisplay );
		}
		else
		{
			if( DefaultDisplay != null )
			{
				ReturnDisplayName.append( DefaultDisplayName );
				return( DefaultDisplay );
			}
			else
			{
				ReturnDisplayName.append( FirstlookDisplayName );
				return( FirstlookDisplay );
			}
		}
	}



	// Turns used=false in last loc on detection
	// !!!!!!!!!!!!!! when Recdata==null this means delete
	public void writeDisplayRecords( String DisplayName, String DriverID, ArrayList Recdata, boolean MakeDefault )
	{
		StringBuilder				SB = new StringBuilder();
		int														i, loc = 0;
		int														recordCount = 0;
		Boolean												Bval = new Boolean( false );
		TAppDisplaysObject						ADO;
		TDriverStructRecord						DSR_used;
		TDriverStructRecord						DSR_desc;
		TDriverStructRecord						DSR_did;
		TDriverStructRecord						DSR_default;
		int														debugDisplayRecords = 0;
		boolean DebugTAppDisplays = Application.getTokenValueAsBool( "DebugTAppDisplays" );


    if( DebugTAppDisplays == true )
    	MainWin.appendToLog( "TAppDisplays", "writeDisplayRecords", Thread.currentThread(), null, 10, "Writing display records.  Driver=" + DriverID + "  Name=" + DisplayName + "  MakeDefault=" + MakeDefault );


		// A null Recdata leaves the count at zero, so no row is written and every matching row is
		// marked unused below.
		if( Recdata != null )
		{
			recordCount = Recdata.size();
		}

		if( FDisplays == null )
		{
			if( openDisplaysFile() == false )
			{
				return;
			}
		}

		if( FDisplays != null )
		{
			if( DebugTAppDisplays == true )
	    {
				System.out.println( "\n-----------------------------------" );
				System.out.println(    "TAppDisplays.writeDisplayRecords: " + DisplayName );
				System.out.println(    "-----------------------------------" );
			}


			// Modify all records with display name
			for( i = 0; i < recordCount; i++ )
			{
				ADO = (TAppDisplaysObject)Recdata.get( i );
				ADO.Description.setLength( 0 );
				ADO.Description.append( DisplayName );
				if( MakeDefault == true )
					ADO.IsDefault = true;

				if( DebugTAppDisplays == true )
					System.out.println( "Item " + i + " Field: " + ADO.StructureFieldID );
			}

			// Method 1, try setting the records at the next available unused record
			DSR_desc    = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Description" );
			DSR_did     = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_DriverID"    );
			DSR_used    = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_Used"        );
			DSR_default = FDisplays.getDriverStructRecord( "Aspect_Displays_Resource_IsDefault"   );
			// Walks every row once. Rows of this display are overwritten in order with the
			// supplied rows, matches beyond the supplied count are marked unused, and unused rows
			// met on the way are claimed for supplied rows. For example, with two supplied rows,
			// an unused row 1 and matches at rows 3 and 7, row 1 gets item 0, row 3 gets item 1,
			// and row 7 is marked unused.
			for( i = 0; i < FDisplays.F.getRecordCount(); i++ )
			{
				if( ((Boolean)FDisplays.F.getField(DSR_used, i)).booleanValue() == true )
				{
					if(((String)FDisplays.F.getField( DSR_did, i )).equalsIgnoreCase( DriverID ) == true )
					{
						if(((String)FDisplays.F.getField( DSR_desc, i )).trim().equalsIgnoreCase( DisplayName.trim() ) == true )
						{
							if(loc < recordCount)
							{
								ADO = (TAppDisplaysObject)Recdata.get( loc );
								ADO.writeToFile( FDisplays.F, i );
							}
							else
							{
								FDisplays.F.putField( DSR_used, i, Bval );
							}

							loc++;
						}
						else
						{
							if( MakeDefault == true )
							{
								// Making this display the default clears the default flag on the
								// rows of the driver's other displays.
								FDisplays.F.putField( DSR_default, i, Bval );
							}
						}
					}
				}
				else
				{
					if( loc < recordCount )
					{
						ADO = (TAppDisplaysObject)Recdata.get( loc );
						FDisplays.F.putField( DSR_used, i, Boolean.TRUE );
						ADO.writeToFile( FDisplays.F, i );
						loc++;
					}
				}
			}

			// Method 2, try adding the records to the end
			for( ; loc < recordCount; loc++)
			{
				ADO = (TAppDisplaysObject)Recdata.get( loc );
				ADO.writeToFile( FDisplays.F, FDisplays.F.getRecordCount() );
			}

		}
	}
}
