package utility;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class xmlutil {
	private static boolean Debug=true;

	//-----------------------------------------------------------------------------
	//	Method to extract elements from the document.  The filter
	//	argument contains a comma delimited list of 
	//	TagName|ElementName=ElementValue pairs that identify filters for the elements desired.  
	//	In other words, the Tag/Element name pairs are used to filter 
	//	the collection of elements that will be extracted.  The Tag/Element
	//	pairs must be located sequentially in the filter argument.  
	//	The values argument contains a comman delimited list of the names of
	//	element values that should be extracted and returned.
	//	The function returns an array of strings that each contain a row of
	//	comma delimited values.  Each value found in a child element is
	//	surrounded by double quotes; where the named child element is missing,
	//	the text of the whole element is used instead.
	//	This function returns null if no matching elements are found or an error occurs.
	//	The TagName argument indicates what xml tag identifies the individual elements.
	public static String[] getElements( Document document,
													String filter,
													String tagName,
													String values ) {
		String tagName_ , elementName_, elementValue_, targetTagName_ ;
		int i , j , k, pos;
		Node targetNode= null;
		NodeList targetNodes = null;
		NodeList valueNodes= null;
		String[] parts;
		ArrayList< String > row = null;
		String rowValue_ = "";

		if ( Debug) System.out.println( "getElements Filter=" + filter + " TagName=" + tagName + " Values=" + values );

		try {

			//	Extract the filter elements
			String[] filrs = charutil.getSubStringArray( filter, ',',true );
			if ( Debug) System.out.println( "Filter length="  + filrs.length );

			//	Process each filter
			targetNode = null;
			for ( i=0; i < filrs.length; i++ ) {
				if ( Debug) System.out.println( "Evaluating filter: " + filrs[ i ] );
				tagName_ = "";
				elementName_ = "";
				elementValue_ = "";

				// split the filter into TAG|ELEMENT=VALUE
				pos = filrs[ i ].indexOf( '|' );
				if ( pos >= 0 ) {
					
					tagName_ = filrs[ i ].substring( 0,pos );
					elementValue_  = filrs[ i ].substring( pos + 1 );
					if ( Debug) System.out.println( "getElementsByTagName(" + tagName_ + ")" );

					targetNodes = targetNode==null ? document.getElementsByTagName( tagName_) : ( (Element) targetNode ).getElementsByTagName( tagName_ );
					
					if ( Debug) System.out.println( "	TagName=" + tagName_ + " Elements=" + targetNodes.getLength() );

					pos= elementValue_.indexOf( '=' );
					if ( pos >= 0 ) {
						elementName_ = elementValue_.substring( 0,pos );
						elementValue_ = elementValue_.substring( pos + 1 );

						if ( Debug) System.out.println( "	ElementName=" + elementName_ + " ElementValue=" + elementValue_ );
						
						//	If we found the element, search the elements to find 
						//	the one that has the desired element value.
						if ( targetNodes.getLength() == 0 ) {
							if ( Debug) System.out.println( "Could not find tag: " + tagName_ );
							return null;
						}
						if ( targetNodes.getLength() > 0 ) {
							targetNode= null;
							j = 0;
							while ( targetNode == null && j < targetNodes.getLength() ) {
								
								valueNodes = ( (Element) targetNodes.item(j)).getElementsByTagName( elementName_ );
								if ( valueNodes.getLength() > 0 ) {

									targetTagName_= valueNodes.item(0).getTextContent();
									if ( targetTagName_ != null && targetTagName_.equalsIgnoreCase( elementValue_ ) ) {
										if ( Debug ) System.out.println( "Found match: " + targetTagName_ );
										targetNode= targetNodes.item( j );										
									}
								} else {
									if ( Debug) System.out.println( "Cound not find find element: " + elementName_ + " with value: " + elementValue_ );
								}

								j++;

							}

							if ( targetNode == null ) {
								if ( Debug) System.out.println( "Could not find element with " + elementName_ + " = " + elementValue_ );
								return null;
							}
	
							
						}
					}
				}

			}

			//	Now extract the target values from the document

			//	Extract the names in the values argument into a String array
			if ( Debug ) System.out.println( "	Evaluating last element in filter" );
			String[] subParts = charutil.getSubStringArray( values, ',',true );

			//	Get all values for the specified tag name.
			if ( Debug ) System.out.println( "TagName=" + tagName );
			targetNodes=targetNode==null ?  document.getElementsByTagName( tagName ) : ( (Element) targetNode ).getElementsByTagName( tagName );
			
			//	If we found some values.
			//	for each instance we find, get the value of the each of the
			//	element names (found in the values parameter)
			j = targetNodes.getLength();
			if ( Debug) System.out.println( "Found " + j + " elements with tag name: " + tagName );
			if ( j > 0 ) {
				row = new ArrayList<>();
				for ( i=0; i < j; i++ ) {

					rowValue_ = "";
					for ( k=0; k < subParts.length; k++ ) {
						valueNodes = ( (Element) targetNodes.item(i)).getElementsByTagName( subParts[k ]);
						
						if ( Debug) System.out.println( "getting values for element " + k + ":[ " + subParts[k ] + "].  Found " + valueNodes.getLength() + " elements"  );
						if ( k > 0 ) rowValue_ += ",";
						
						if ( valueNodes.getLength() > 0 ) {
							targetTagName_= valueNodes.item(0).getTextContent();
							if ( targetTagName_ != null ) rowValue_ += "\"" + targetTagName_ + "\"";
						} else {
							rowValue_ += ((Element) targetNodes.item(i)).getTextContent();                            
						}

					}
					row.add( rowValue_ );
				}

				//	Copy the collected data into a String array
				parts = new String[ row.size() ];
				for ( i=0; i < row.size(); i++ ) {
					parts[ i ] = ( String ) row.get( i );
				}

				return parts;
			} else {
				return null;
			}
		} catch ( Exception ex ) {
			if ( Debug) System.out.println( ex );
			return null;
		}

	}
}
