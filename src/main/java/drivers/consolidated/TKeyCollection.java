/*
 * Keeps a sorted list of key combinations with no duplicates, each holding one value per named key
 * field and the record index it came from. addKey and addKeys insert by binary search on the
 * string forms of the values, so getKeyCombination can find entries by binary search too. Each
 * TKeyCombination is an inner instance that resolves field names against its enclosing
 * collection's arKeyFields.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Collections;

import utility.objectutil;

public class TKeyCollection
{ 
  private static TMainWin MainWin = Aspect.MainWin;
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTEmbeddedKeyCollection");
   
  private String[] arKeyFields = null;
  private ArrayList arKeyCombination; 
  
  public TKeyCollection(String[] arKeys)
  {
    // Copies the names into its own array, so later changes to arKeys do not affect lookups.
    arKeyFields = new String[arKeys.length];
    arKeyCombination = new ArrayList();
    
    for (int ii=0; ii < arKeys.length; ii ++)
        arKeyFields[ii] = arKeys[ii];  
  }
    
  public void clear ()
  {
      for (int ii=0; ii < arKeyCombination.size(); ii++)
          ((TKeyCombination)arKeyCombination.get(ii)).dispose();
      arKeyCombination.clear();
  }
  
  public void dispose()
  {
      clear();
  }
  
  public int getKeyCollectionCount()
  {
      return arKeyCombination.size();
  }
    
  public TKeyCombination getKeyAtIndex (int index)
  {
      if (index >=0 && index < arKeyCombination.size())
          return ((TKeyCombination)arKeyCombination.get(index));
      else
          return (null);
  }  
  
  public TKeyCombination getKeyCombination (TKeyCombination keyFind)
  {
      // Matches on string forms only and ignores Index, so any combination with equal values finds
      // the stored one.
      int ii = Collections.binarySearch (arKeyCombination, keyFind);
      if (ii >=0)
          return ((TKeyCombination)arKeyCombination.get(ii)); 
      else 
          return (null);
  }
   
  public void addKey(Object[] arKeyValues, int idx)
  {
      TKeyCombination kk = new TKeyCombination(arKeyValues, idx);   
      int ii = Collections.binarySearch (arKeyCombination, kk);
      // binarySearch returns -(insertion point)-1 when the key is absent, so ii = -3 inserts at 2;
      // an equal key is not added, which keeps the earlier entry and its Index.
      if (ii < 0)
          arKeyCombination.add(Math.abs(ii+1), kk);
  }    
  
  public void addKeys(TKeyCollection keycoll)
  {    
      for(int ii=0; ii < keycoll.arKeyCombination.size(); ii++)
      {
          TKeyCombination src = (TKeyCombination)keycoll.arKeyCombination.get(ii);
          // Rebuilt as an inner object of this collection, so getField on the copy uses this
          // collection's key names.
          TKeyCombination kk  = new TKeyCombination(src);   
          int idx = Collections.binarySearch (arKeyCombination, kk);
          if (idx < 0)
              arKeyCombination.add(Math.abs(idx+1), kk);
      }
  }   
  
  
  public class TKeyCombination implements java.lang.Comparable
  {
     Object[] arValues = null;
     String[] arStrings = null;      
     int Index = 0;
      
     private TKeyCombination (TKeyCombination src)
     {
        Index = src.Index;
        arValues  = new Object[src.arValues.length];
        arStrings = new String[src.arStrings.length];
        for (int ii=0; ii< src.arValues.length; ii++)
        {
            arValues[ii] = src.arValues[ii];
            arStrings[ii] = src.arStrings[ii];
        }
     }
      
     private TKeyCombination (Object[] keyValues, int idx)
     {
        Index = idx;
        arValues  = new Object[keyValues.length];
        arStrings = new String[keyValues.length];
        for (int ii=0; ii< keyValues.length; ii++)
        {
            arValues[ii] = keyValues[ii];
            arStrings[ii] = objectutil.convertToString(keyValues[ii]);
        }
     }
     
     private void dispose()
     {
     
     }
     
     /**
      * Returns the value of the first key field whose name matches ignoring case, or null if none
      * does.
      */
     public Object getField(String name)
     {
         for (int ii=0; ii < arKeyFields.length; ii++)
             if (arKeyFields[ii].equalsIgnoreCase(name))
                 return (arValues[ii]);
         return (null);
     }
     
     public int compareTo(Object otherObj) 
     {
         TKeyCombination key = (TKeyCombination)otherObj;
         int  cmp = 0;
         
         // Compares field by field as text and stops at the first difference, so numbers sort as
         // strings and '10' comes before '9'; the other key must have at least as many fields.
         for (int ii=0; cmp==0 && ii < arStrings.length; ii++)
            cmp = arStrings[ii].compareTo(key.arStrings[ii]);
          
         return (cmp);
     }      
     
     public String toString()
     {
         StringBuilder sb = new StringBuilder();
         for (int ii=0; ii < arStrings.length; ii++)
             sb.append(arStrings[ii] + " | ");
         // Drops the trailing '| ', so the values a and b give 'a | b '.
         sb.setLength(sb.length()-2);
         return sb.toString();    
     }
  }  
}
