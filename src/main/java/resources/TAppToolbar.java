package resources;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.toolbar.TScrollToolbar;
import selvelia.toolbar.TScrollToolbarActionButton;
import selvelia.toolbar.TScrollToolbarCheckBox;
import selvelia.toolbar.TScrollToolbarComboBox;
import selvelia.toolbar.TScrollToolbarDisplaySelection;
import selvelia.toolbar.TScrollToolbarDraroTiaButton;
import selvelia.toolbar.TScrollToolbarLabel;
import selvelia.toolbar.TScrollToolbarProgressBar;
import selvelia.toolbar.TScrollToolbarScriptButton;
import selvelia.toolbar.TScrollToolbarTextBox;
import selvelia.toolbar.TScrollToolbarTokenButton;
import selvelia.toolbar.TScrollToolbarTokenColor;
import selvelia.toolbar.TScrollToolbarTokenIcon;
import selvelia.toolbar.TScrollToolbarTokenLabel;

import utility.charutil;

//=============================================================================
//  Object: Resource class holding the toolbar element definitions.  Builds
//          vertical or horizontal toolbars from those definitions.
//=============================================================================

public class TAppToolbar extends TAppBase {
    public static TScrollToolbarTokenIcon DriverServerStatusIcon = null;
    public static TScrollToolbarTokenIcon NameServerStatusIcon = null;
    public static TScrollToolbarTokenIcon SocketDriverStatusIcon = null;

    public static TScrollToolbarProgressBar ScrollToolbarProgressBar = null;

    //=============================================================================
    //  Constructor. Does very little.
    //=============================================================================
    
    public TAppToolbar(TApplication app) {
        super(app);
    }

    //=============================================================================
    //  Create and return a toolbar resource object from the parsed fields.
    //  Disabled entries yield null.
    //=============================================================================
    
    @Override
    public Object create_resource_object(String fileName,TApplication app,int section_cntr,int line_num,
                                         long byte_offset_in_file,long length_in_bytes,
                                         StringBuilder new_line,String fields[]) {
        TAppToolbarObject toolbar = new TAppToolbarObject(fileName,app,section_cntr,line_num,
                                                          byte_offset_in_file,length_in_bytes,
                                                          new_line,fields);
        if(toolbar.Enabled == true)
            return(toolbar);
        else
            return(null);
    }

    //=============================================================================
    //  Retrieve the descriptive name of the resource file.
    //=============================================================================
    
    @Override
    public String getResourceDescription() {
        return(("Toolbars"));
    }

    //=============================================================================
    //  Retrieve the informal name of the resource ("Tabs" etc.).  May not contain
    //  spaces or special characters.
    //=============================================================================
    
    @Override
    public String getResourceName() {
        return("AppToolbarFile");
    }

    //=============================================================================
    //  Retrieve the number of required fields that exist in the resource line.
    //=============================================================================
    
    @Override
    public int required_fields() {
        return(31);
    }

    //=============================================================================
    //  Retrieve the list of all resources of this type from storage whose toolbar
    //  ID matches the parameter passed as a function argument.  An empty list is
    //  returned if no object was found.
    //=============================================================================
    
    @Override
    public ArrayList getResourceElements(String id_string) {
        ArrayList tlist = new ArrayList(100);

        for(int i = 0;i < ResourceColl.size();i++) {
            TAppToolbarObject tobj = (TAppToolbarObject) ResourceColl.get(i);

            if(tobj.ToolbarID.equalsIgnoreCase(id_string) == true)
                tlist.add(tobj);
        }

        return(tlist);
    }

    //=============================================================================
    //  Create a toolbar from resource object stored by this class with the
    //  passed toolbar ID.  Return the toolbar when completed.
    //=============================================================================
    
    public TScrollToolbar makeToolbar(Component parent,String toolbar_string_id) {
        TAppActionObject action;
        Object o2, op, obj_arr[], value;
        TScrollToolbar scroll_toolbar;
        TScrollDialogPanel scroll_dialog_panel;
        TAspectDriver aspect_driver;
        TAppDriversObject driver_obj;
        TAppCollectionsObject coll_obj;
        TActionObject raw_action;
        int i,postimer, mc;
        StringBuilder sb = new StringBuilder();
        StringBuilder temp_sb = new StringBuilder();

        //-------------------------------------------------------------
        //  Retrieve all toolbar records that match this toolbar ID.
        //-------------------------------------------------------------

        scroll_toolbar = null;
        obj_arr = null;
        value = null;
        o2 = null;
        op = null;
        coll_obj = null;
        postimer = 0;
        mc = 0;

        for(i = 0;i < ResourceColl.size();i++) {
            TAppToolbarObject tobj = (TAppToolbarObject) ResourceColl.get(i);

            if(tobj.ToolbarID.equalsIgnoreCase(toolbar_string_id) == true) {

                //-----------------------------------------------------------------
                //  Create an empty toolbar of the appropriate orientation unless
                //  it was done earlier in this loop.
                //-----------------------------------------------------------------

                if(scroll_toolbar == null) {
                    if(tobj.Location == 0 ||
                       tobj.Location == 1 ||
                       tobj.Location == 3 ||
                       tobj.Location == 5 ||
                       tobj.Location == 6)
                    	scroll_toolbar = new TScrollToolbar(parent,Application,tobj.ToolbarID,tobj.Description,SwingConstants.HORIZONTAL);
                    else
                        scroll_toolbar = new TScrollToolbar(parent,Application,tobj.ToolbarID,tobj.Description,SwingConstants.VERTICAL);
                    Application.addListener(scroll_toolbar);

                    //-------------------------------------------------------------------
                    //  Set other information, Margins, Floatable, etc.
                    //-------------------------------------------------------------------
                    
                    scroll_toolbar.setFloatable(tobj.IsFloatable);
                    scroll_toolbar.setMargin(new Insets(0, 0, 0, 0));
                    postimer = tobj.CallbackTime;
                }

                //-----------------------------------------------------------------
                //  Get the action now for inclusion into the component.
                //-----------------------------------------------------------------
                
                action = Application.AppAction.getAppActionObject(tobj.ActionID);

                if(action != null) {
                    raw_action = action.ActionObject;
                    //-----------------------------------------------------------------
                    //  Set the icon and Action Text Position values for the button.  This
                    //  is normally one-time only but in this instance the action is shared
                    //  for all buttons that have this action based so the position values
                    //  may change from button to button.
                    //-----------------------------------------------------------------

                    if(tobj.HorzLabelPosition != 0)
                        raw_action.putValue("HorzLabelPosition",new Integer(tobj.HorzLabelPosition));
                    if(tobj.VertLabelPosition != 0)
                        raw_action.putValue("VertLabelPosition",new Integer(tobj.VertLabelPosition));
                    if(tobj.HorzIconPosition != 0)
                        raw_action.putValue("HorzIconPosition",new Integer(tobj.HorzIconPosition));
                    if(tobj.VertIconPosition != 0)
                        raw_action.putValue("VertIconPosition",new Integer(tobj.VertIconPosition));
                }
                else {
                    raw_action = new TActionObject();
                    raw_action.putValue("Name",tobj.LabelText);
                    raw_action.putValue("HorzLabelPosition",new Integer(tobj.HorzLabelPosition));
                    raw_action.putValue("VertLabelPosition",new Integer(tobj.VertLabelPosition));
                    raw_action.putValue("HorzIconPosition",new Integer(tobj.HorzIconPosition));
                    raw_action.putValue("VertIconPosition",new Integer(tobj.VertIconPosition));
                }

                //-----------------------------------------------------------------
                //  Add the tool tip as appropriate.  If there is no tool tip,
                //  leave it as-is.
                //-----------------------------------------------------------------
                
                if(tobj.ToolTip.length() > 0) {
                    raw_action.putValue("ShortDescription",charutil.wrapAsHtml(tobj.ToolTip));
                    raw_action.putValue("LongDescription",charutil.wrapAsHtml(tobj.ToolTip));
                }

                //-----------------------------------------------------------------
                //  Create an appropriate component based on the control type.
                //-----------------------------------------------------------------
                
                if(tobj.ControlType == 1)
                    scroll_toolbar.addSeparator();
                else if(tobj.ControlType == 0) {
                    TScrollToolbarActionButton abutton = new TScrollToolbarActionButton(scroll_toolbar,tobj,raw_action);

                    //-----------------------------------------------------------------
                    //  Assign the current icon and action text position conditions
                    //  for the button as well.
                    //-----------------------------------------------------------------
                    
                    abutton.setHorizontalTextAlignment(((Integer) raw_action.getValue("HorzLabelPosition")).intValue());
                    abutton.setVerticalTextAlignment(((Integer) raw_action.getValue("VertLabelPosition")).intValue());
                    abutton.setHorizontalIconAlignment(((Integer) raw_action.getValue("HorzIconPosition")).intValue());
                    abutton.setVerticalIconAlignment(((Integer) raw_action.getValue("VertIconPosition")).intValue());
                    scroll_toolbar.add(abutton);
                }
                else if(tobj.ControlType == 13) {
                    TScrollToolbarDraroTiaButton bcmd_button = new TScrollToolbarDraroTiaButton(scroll_toolbar,tobj,raw_action);

                    //-----------------------------------------------------------------
                    //  Assign the current icon and action text position conditions
                    //  for the button as well.
                    //-----------------------------------------------------------------

                    bcmd_button.setHorizontalTextAlignment(((Integer) raw_action.getValue("HorzLabelPosition")).intValue());
                    bcmd_button.setVerticalTextAlignment(((Integer) raw_action.getValue("VertLabelPosition")).intValue());
                    bcmd_button.setHorizontalIconAlignment(((Integer) raw_action.getValue("HorzIconPosition")).intValue());
                    bcmd_button.setVerticalIconAlignment(((Integer) raw_action.getValue("VertIconPosition")).intValue());

                    if(action == null)
                    	bcmd_button.addActionListener(scroll_toolbar.getToolbarListener());
                    scroll_toolbar.add(bcmd_button);
                }
                else if(tobj.ControlType == 15) {
                    TScrollToolbarScriptButton scriptbutton = new TScrollToolbarScriptButton(scroll_toolbar,tobj,raw_action);

                    //-----------------------------------------------------------------
                    //  Assign the current icon and action text position conditions
                    //  for the button as well.
                    //-----------------------------------------------------------------

                    scriptbutton.setHorizontalTextAlignment(((Integer) raw_action.getValue("HorzLabelPosition")).intValue());
                    scriptbutton.setVerticalTextAlignment(((Integer) raw_action.getValue("VertLabelPosition")).intValue());
                    scriptbutton.setHorizontalIconAlignment(((Integer) raw_action.getValue("HorzIconPosition")).intValue());
                    scriptbutton.setVerticalIconAlignment(((Integer) raw_action.getValue("VertIconPosition")).intValue());
                    if(action == null)
                    	scriptbutton.addActionListener(scroll_toolbar.getToolbarListener());
                    scroll_toolbar.add(scriptbutton);
                }
                else if(tobj.ControlType == 14) {
                    TScrollToolbarTokenButton tokenbutton = new TScrollToolbarTokenButton(scroll_toolbar,tobj,raw_action);

                    //-----------------------------------------------------------------
                    //  Assign the current icon and action text position conditions
                    //  for the button as well.
                    //-----------------------------------------------------------------

                    tokenbutton.setHorizontalTextAlignment(((Integer) raw_action.getValue("HorzLabelPosition")).intValue());
                    tokenbutton.setVerticalTextAlignment(((Integer) raw_action.getValue("VertLabelPosition")).intValue());
                    tokenbutton.setHorizontalIconAlignment(((Integer) raw_action.getValue("HorzIconPosition")).intValue());
                    tokenbutton.setVerticalIconAlignment(((Integer) raw_action.getValue("VertIconPosition")).intValue());
                    if(action == null)
                    	tokenbutton.addActionListener(scroll_toolbar.getToolbarListener());
                    scroll_toolbar.add(tokenbutton);
                }
                else if(tobj.ControlType == 2) {
                    TScrollToolbarLabel toolbarlabel = new TScrollToolbarLabel(scroll_toolbar,tobj,action);
                    toolbarlabel.setHorizontalTextAlignment(((Integer) raw_action.getValue("HorzLabelPosition")).intValue());
                    toolbarlabel.setVerticalTextAlignment(((Integer) raw_action.getValue("VertLabelPosition")).intValue());
                    toolbarlabel.setHorizontalIconAlignment(((Integer) raw_action.getValue("HorzIconPosition")).intValue());
                    toolbarlabel.setVerticalIconAlignment(((Integer) raw_action.getValue("VertIconPosition")).intValue());
                    scroll_toolbar.add(toolbarlabel);
                }
                else if(tobj.ControlType == 3)
                    scroll_toolbar.add(new TScrollToolbarCheckBox(scroll_toolbar,tobj,raw_action));
                else if(tobj.ControlType == 4)
                    scroll_toolbar.add(new TScrollToolbarTextBox(scroll_toolbar,tobj,raw_action));
                else if(tobj.ControlType == 5 ||
                        tobj.ControlType == 6)
                    scroll_toolbar.add(new TScrollToolbarComboBox(scroll_toolbar,tobj,raw_action,
                    		Application.AppCollections.getCollection(tobj.CollectionID,null,null,false,"",""),
                    		3));
                else if(tobj.ControlType == 7) {
                    if(tobj.DriverID.length() > 0) {

                        //-----------------------------------------------------------------
                        //  Retrieve the Driver Object as defined by the Driver ID.  Then
                        //  create an Aspect Driver based on the retrieved driver object
                        //  and then a dialog panel based on the Aspect Driver.
                        //  Add a dialog panel listener so the toolbar is told when the
                        //  contents of the panel change.
                        //-----------------------------------------------------------------
                        
                        driver_obj = Application.AppDrivers.getAppDriversObject(tobj.DriverID);

                        if(driver_obj != null) {

                            //-----------------------------------------------------------------
                            //  Create our custom aspect driver from the previously
                            //  retrieved driver object.
                            //-----------------------------------------------------------------

                            aspect_driver = new TAspectDriver(Application,driver_obj,1,true,"");

                            //-----------------------------------------------------------------
                            //  Create the scroll dialog panel based on the driver we just
                            //  created.
                            //-----------------------------------------------------------------

                            scroll_dialog_panel = new TScrollDialogPanel(Application,aspect_driver,driver_obj.DialogIDStart.toString());
                            scroll_dialog_panel.createPanel();
                            scroll_dialog_panel.addScrollDialogPanelListener(scroll_toolbar.getScrollDialogPanelListener());
                            scroll_dialog_panel.transferValues(0,0);

                            //-----------------------------------------------------------------
                            //  If the toolbar entry specifies a left margin then modify the
                            //  border of the panel to reflect that state.
                            //-----------------------------------------------------------------

                            if(tobj.LeftMargin > 0)
                                scroll_dialog_panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,tobj.LeftMargin,0,0,scroll_toolbar.getBackground()),scroll_dialog_panel.getBorder()));
                            scroll_toolbar.add(scroll_dialog_panel);
                        }
                    }
                }
                else if(tobj.ControlType == 8) {
                    scroll_toolbar.add(new TScrollToolbarTokenLabel(scroll_toolbar,tobj,raw_action));
                }
                else if(tobj.ControlType == 9) {
                    scroll_toolbar.add(new TScrollToolbarTokenColor(scroll_toolbar,tobj,raw_action));
                }
                else if(tobj.ControlType == 10) {

                    //-------------------------------------------------------------------------
                    //  If the icon is used as the driver server, name server or socket
                    //  driver status icon, remember the icon that we created in the
                    //  matching global reference.
                    //-------------------------------------------------------------------------
                    
                    TScrollToolbarTokenIcon tmp_icon = new TScrollToolbarTokenIcon(scroll_toolbar,tobj,raw_action);
                    scroll_toolbar.add(tmp_icon);
                    
                    if(tobj.AssociatedToken.equalsIgnoreCase("$DriverServerStatusIcon") == true)
                        DriverServerStatusIcon = tmp_icon;
                    else if(tobj.AssociatedToken.equalsIgnoreCase("$NameServerStatusIcon") == true)
                    	NameServerStatusIcon = tmp_icon;
                    else if(tobj.AssociatedToken.equalsIgnoreCase("$SocketDriverStatusIcon") == true)
                    	SocketDriverStatusIcon = tmp_icon;
                }                
                else if(tobj.ControlType == 11) {

                    //-------------------------------------------------------------------------
                    //  Create the progress bar component.  Assign it to a global so it
                    //  can be reached from elsewhere.
                    //-------------------------------------------------------------------------

                    TScrollToolbarProgressBar tempbar = new TScrollToolbarProgressBar(scroll_toolbar,tobj,raw_action);
                    scroll_toolbar.add(tempbar);
                    ScrollToolbarProgressBar = tempbar;
                }                                                
                else if(tobj.ControlType == 12) {

                	//-----------------------------------------------------------------
                	//  Give the display selection its own standalone combo box
                	//  collection so that it can be different for each instance.
                	//-----------------------------------------------------------------
                	
                	TComboBoxColl mycoll = new TComboBoxColl(true,0);
            		TScrollToolbarDisplaySelection toolbar_display_select = 
                		new TScrollToolbarDisplaySelection(scroll_toolbar,tobj,raw_action,parent,mycoll,3);

                	//-----------------------------------------------------------------
            		//  Add action and listeners to the component.
            		//-----------------------------------------------------------------
            		
            		toolbar_display_select.setAction(raw_action);
            		toolbar_display_select.addActionListener(scroll_toolbar.getToolbarListener());
            		toolbar_display_select.addItemListener(scroll_toolbar.getToolbarListener());
            		scroll_toolbar.add(toolbar_display_select);
                }                                                                
            }
        }

        if(postimer > 0)
            scroll_toolbar.installAndStartTimer(postimer);
        return(scroll_toolbar);
    }
}
