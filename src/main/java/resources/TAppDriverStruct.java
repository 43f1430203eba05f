/*
 * Holds the rows of structure definitions as TAppDriverStructObject entries in ResourceColl,
 * grouped by StructureID compared ignoring case. removeResource pulls all rows of one structure
 * out, and addResource puts them back or adds new ones. getResourceElements reads the rows of one
 * structure without removing them.
 */
package resources;

import java.util.ArrayList;
import java.util.Date;

public class TAppDriverStruct extends TAppBase
{
	public TAppDriverStruct( TApplication EM ) { super( EM ); }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Object create_resource_object( String IN_Name, TApplication EM, int IN_Type, int IN_Status, long IN_CTime, long IN_MTime, StringBuilder IN_SB_Header_Line, String[] IN_Field_Array_val )
	{
		// Each row creation stamps this token with the current time in milliseconds, so the token
		// holds the time the last row was built.
		EM.setTokenValue( "TAppDriverStruct_Updated", Long.toString( new Date().getTime() ) );
		return( new TAppDriverStructObject( IN_Name, EM, IN_Type, IN_Status, IN_CTime, IN_MTime, IN_SB_Header_Line, IN_Field_Array_val ) );
	}
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String getResourceDescription() { return( "Structures" ); }
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String getResourceName() { return( "AppStructFile" ); }
//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int required_fields() { return( 79 ); }
//////////////////////////////////////////////////////////////////////////////////////////////////////////


	// Removes all rows of the given structure and returns them
	public ArrayList removeResource( String StructureID )
	{
		TAppDriverStructObject	ADSO;
		ArrayList								returnList = new ArrayList();
    int											z;

    // z advances only when nothing is removed, because remove shifts the later rows down one
    // place. For StructureIDs S, S, T and a request for S, index 0 is removed twice and then T is
    // kept.
    for( z = 0;  z < ResourceColl.size(); )
    {
			ADSO = (TAppDriverStructObject)ResourceColl.get( z );

      if( ADSO.StructureID.equalsIgnoreCase( StructureID ) == true )
      {
				returnList.add( ADSO );
				ResourceColl.remove( z );
      }
      else
      	z++;
    }

    return( returnList );
	}



	public void addResource( ArrayList resources )
	{
		// Appends the rows in the given order with no duplicate check, so adding back rows that
		// are still present gives two copies.
		for( int i = 0; i < resources.size(); i++ )
			ResourceColl.add( resources.get( i ) );
	}




	public ArrayList getResourceElements( String compareID )
	{
		ArrayList					ReturnColl = new ArrayList( 100 );
		TAppDriverStructObject		ADSO;

		for( int i = 0; i < ResourceColl.size(); i++ )
		{
			ADSO = (TAppDriverStructObject)ResourceColl.get( i );
			if(ADSO.StructureID.equalsIgnoreCase( compareID ))
				ReturnColl.add( ADSO );
		}

		return( ReturnColl );
	}

}
