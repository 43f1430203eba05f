/*
 * Loads the items of one inspect menu once, at construction, and answers display questions about
 * them. The constructor filters the consolidated menu-item driver by menu ID, sorts it by
 * Sort_Order, and copies each item's fields into parallel arrays indexed by menu position, so
 * every later call works on that copy. getInspectMenuHtml builds the hidden list markup, and the
 * description, title, parameter and enable methods evaluate an item's stored expressions against a
 * record of the caller's driver. Every method that takes a menu index checks it against cMenuItem
 * first and returns a fallback value for an out-of-range index.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import utility.THtmlTag;
import utility.charutil;
import utility.objectutil;

public class TDriverInspect
{
  String InspectMenuID="";
  /**
   * Parallel arrays with one slot per menu item in Sort_Order position; cMenuItem is their length.
   */
  String[] arMenuItemID=null;
  String[] arName=null;
  String[] arDescription=null;
  String[] arViewTitle=null;
  String[] arViewID=null;
  String[] arParameters=null;
  String[] arCondition=null;
  boolean[] arHide=null;
  int cMenuItem=0;
  

//=======================================================================
  public TDriverInspect( String inspectMenuID )
  {
    InspectMenuID=inspectMenuID;

    //load the menu items of this inspect menu, in sort order
    TAspectDriver menuItemDriver = new TAspectDriver( 
      "Greenlight_Driver_Inspect_Menu_Item_Consolidated", 
      0, true, true, "");
    // The filter compares Inspect_Menu_ID with the quoted menu ID, so ID M1 gives
    // Inspect_Menu_ID="M1".
    menuItemDriver.setActiveFilter(
      "Inspect_Menu_ID"+"=\""+InspectMenuID+"\"",
      false);
    menuItemDriver.setSortOptions(new String[] {
      "Sort_Order"}, true);

    //extract individual menu item data
    cMenuItem=menuItemDriver.getRecordCount();
    arMenuItemID=new String[cMenuItem];
    arName=new String[cMenuItem];
    arDescription=new String[cMenuItem];
    arViewTitle=new String[cMenuItem];
    arViewID=new String[cMenuItem];
    arParameters=new String[cMenuItem];
    arCondition=new String[cMenuItem];
    arHide=new boolean[cMenuItem];
    for (int i=0; i<cMenuItem; i++)
    {
      arMenuItemID[i]=(String)menuItemDriver.getField("ID",i);
      arName[i]=(String)menuItemDriver.getField("Name",i);
      arDescription[i]=(String)menuItemDriver.getField("Description_Expression",i);
      arViewTitle[i]=(String)menuItemDriver.getField("Title_Expression",i);
      arViewID[i]=(String)menuItemDriver.getField("Inspect_View_ID",i);
      arParameters[i]=(String)menuItemDriver.getField("Inspect_View_Parameters",i);
      arCondition[i]=(String)menuItemDriver.getField("Enable_Expression",i);
      arHide[i]=(Boolean)menuItemDriver.getField("Hide_When_Disabled",i);
    }
    
    // The driver is disposed once its values are copied, which leaves the arrays as the only
    // source for later calls.
    menuItemDriver.dispose();
  }

  public int menuItemCount()
  {
    return cMenuItem;
  }


  public String getMenuItemID(int iMenuItem)
  {
    // An out-of-range index returns the text "error" instead of an ID.
    String error="error";
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
      return error;
    
    return (arMenuItemID[iMenuItem]);
  }

  //--This method builds a container for a single inspect menu tree.
  public String getInspectMenuHtml(TAspectDriver driverData, String parentInspectItemHashID)
  {
    THtmlTag textElement, menuContainerTag, listTag;
    
    //--menu container
    menuContainerTag = new THtmlTag("div");
    // IDs use the lowercased parent hash ID, so parent "AB12" gives "InspectMenuab12"; the same
    // lowercased value is passed to inspectMenuItemSelected.
    menuContainerTag.setProperty("ID", "InspectMenu" + parentInspectItemHashID.toLowerCase());
    menuContainerTag.setProperty("class", "inspect_menu_container");
    menuContainerTag.setProperty("style", "display:none");
    menuContainerTag.setProperty("TDID","");
    menuContainerTag.setProperty("source", 
      TMainWin.Application.getAspectHashID());
    
    listTag = new THtmlTag("ul");
    listTag.setProperty("class", "inspect_menu_ul");
    listTag.setProperty("ID", "InspectUL" + parentInspectItemHashID.toLowerCase());

    for (int i=0; i<cMenuItem; i++)
    {
      textElement = new THtmlTag("li");
      textElement.setProperty("ID", arMenuItemID[i]);
      
      //set up a click handler only if there is something useful to execute
      if (arViewID[i].length()>1 || arParameters[i].trim().length()!=0)
      {
        textElement.setProperty("class", "inspect_menu_li");
        textElement.setProperty("onClick", "inspectMenuItemSelected('"
          + parentInspectItemHashID.toLowerCase() + "','"
          + arMenuItemID[i] + "')");
      }  
  
      listTag.addContent(textElement);
    }  
  
    menuContainerTag.addContent(listTag);    
     
    return menuContainerTag.toString();
  }
  
  //===================================================================
  public String getMenuItemDescription(TAspectDriver driverData, int iRecord, int iMenuItem)
  {
    String error="Invalid MenuItemIndex: "+iMenuItem;
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
      return error;
    
    // This separator test matches the one in getInspectMenuHtml.
    if (arViewID[iMenuItem].length()<=1 
      && arParameters[iMenuItem].trim().length()==0)
      return "<hr>";
    
    // If the description expression is blank, the item's Name is used, and a blank Name gives a
    // 1-based label, so index 0 gives "Menu Item 1".
    if (arDescription[iMenuItem].trim().length()==0)
    {
      if (arName[iMenuItem].trim().length()>0)
        return arName[iMenuItem];
      else
        return "Menu Item " + (iMenuItem + 1);
    }

    // The expression is evaluated for record iRecord of the caller's driver; a null result is
    // logged and reported in the returned text.
    Object result =
      driverData.getFormulaEvaluator().getFormulaValue(arDescription[iMenuItem],iRecord,-1);
    if (result==null)
    {
      System.out.println("TDriverInspect:getMenuItemDescription null "
        +"returned for " + arDescription[iMenuItem]
        + " Record="+iRecord);
      return "Invalid description: " + arDescription[iMenuItem];
    }
    
    return objectutil.convertToString(result);
  }
  
  //===================================================================
  public String getMenuItemViewTitle(TAspectDriver driverData, int iRecord, int iMenuItem)
  {
    String error="Invalid MenuItemIndex: "+iMenuItem;
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
      return error;
    
    // Same fallback order as for descriptions, but without the separator case.
    if (arViewTitle[iMenuItem].trim().length()==0)
    {
      if (arName[iMenuItem].trim().length()>0)
        return arName[iMenuItem];
      else
        return "Menu Item " + (iMenuItem + 1);
    }  

    Object result = driverData.getFormulaEvaluator().
      getFormulaValue(arViewTitle[iMenuItem],iRecord,-1);
    if (result==null)
      return "Invalid view title: " + arViewTitle[iMenuItem];
    
    return (objectutil.convertToString(result));
  }
  
  //===================================================================
  public String getMenuItemParams(TAspectDriver driverData, int iRecord, int iMenuItem)
  {
    String error="Invalid MenuItemIndex: "+iMenuItem;
    
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
    {
      return error;
    }
    
    // The parameter expression is evaluated even when it is blank; a null result becomes an empty
    // string.
    Object result = (driverData.getFormulaEvaluator().
      getFormulaValue(arParameters[iMenuItem],iRecord,-1));
    
    String params;
    if (result==null)
      params = "";
    else
      params = objectutil.convertToString(result);  
      
    // A view ID of "0" or blank means no view, so only the parameters are returned; otherwise view
    // ID 12 with parameters a=1 gives "ViewID=12&a=1".
    if (arViewID[iMenuItem].trim().equals("0") 
      || arViewID[iMenuItem].trim().length()==0)
      return params;
    else
      return "ViewID="+arViewID[iMenuItem]+"&"+params;
  }
  
  //==========================================================================
  //--Check to see if the menu item is allowed to be selected.  This 
  // permits/prohibits selecting a menu item and the ui appearance will
  // indicate whether the item can be clicked on.
  public boolean isEnabled(TAspectDriver driverData, int iRecord, int iMenuItem)
  {
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
    {
      return false;
    }

    // A blank enable expression disables the item.
    if (arCondition[iMenuItem].trim().length()==0)
      return false;

    Object result = 
      driverData.getFormulaEvaluator().getFormulaValue(arCondition[iMenuItem], iRecord, -1);
    
    if (result==null)
    {
      return false;
    }
     
    // String results are read through charutil.boolval; any other non-null result is cast to
    // Boolean.
    if (result instanceof String)
    {
      if (charutil.boolval((String)result))
        return true;
      else
        return false;
    }
    else
    {
      if ((Boolean)result)
        return true;
      else
        return false;
    }    
  }

  //==========================================================================
  //--Determine whether a disabled menu item should be excluded from display
  //  in the treeview.  
  public boolean hideWhenDisabled(int iMenuItem)
  {
    if (iMenuItem<0 || iMenuItem>=cMenuItem)
    {
      return false;
    }
    
    // Value copied from the item's Hide_When_Disabled field.
    return arHide[iMenuItem];
  }

}
