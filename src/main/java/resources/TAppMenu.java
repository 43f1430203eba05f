/*
 * Builds Swing and AWT menu bars and popup menus from the loaded menu rows held in ResourceColl.
 * Each row names a menu ID, a parent menu and an item. createMainMenu makes one top-level JMenu
 * per parent name and fills it through add_menu_items. add_menu_items recurses whenever
 * is_sub_menu finds that an item name is also used as a menu name under the same ID, and the popup
 * builders and addNoSwingMenuItems follow the same shape. Disabled rows are skipped and row order
 * in ResourceColl sets item order; checkbox items also report to this object, so actionPerformed
 * can copy their state into a token.
 */
package resources;

import controls.TMenuBar;

import java.awt.Color;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import utility.charutil;
import utility.objectutil;

public class TAppMenu
	extends TAppBase
	implements ActionListener {

	public TAppMenu(TApplication app){
		super(app);
	}

	public Object create_resource_object(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
	{
		// The tokens are resolved in place on a copy, so the caller's table_id builder is left
		// unchanged.
		StringBuilder parsedTblId = new StringBuilder(table_id.toString());

		Application.parse_tokens(parsedTblId,parsedTblId);

		return new TAppMenuObject(filename,master_app,section_counter,line_number,file_position,data_length,parsedTblId,field_parts);
	}
	
	public String getResourceDescription() {
		return "Menu";
	}

	public String getResourceName() {
		return "AppMenuFile";
	}

	public int required_fields() {
		// Matches the fields TAppMenuObject reads, indexes 0 to 13.
		return 14;
	}

	/**
	 * Linear scan that returns the first row whose item name matches ignoring case, or null. Menu
	 * IDs are not checked, so when the same item name appears under two IDs, whichever row comes
	 * first is returned.
	 */
	public TAppMenuObject getAppMenuObjectByName(String menu_item_name)
	{
		for (TAppMenuObject tmp : (ArrayList<TAppMenuObject>) ResourceColl)
			if (tmp.MenuItemName.toString().equalsIgnoreCase(menu_item_name))
				return tmp;

		return null;

	}

	/*
		Determines if a name is used both as a menu name and as a menu item
		name within the given menu ID, i.e. the item opens a sub menu.
	*/

	public boolean is_sub_menu(String item_name, String menu_id)
	{
		boolean menu_name_exists = false;
		boolean item_name_exists = false;

		// The two flags may come from different rows, and disabled rows count too. With rows
		// (Main, File, Recent) and (Main, Recent, Doc1), asking for Recent in Main sets
		// item_name_exists on the first row and menu_name_exists on the second, which then returns
		// true.
		for (int i=0;i<ResourceColl.size(); i++)
		{
			TAppMenuObject obj = (TAppMenuObject) ResourceColl.get(i);

			if (obj.MenuID.equalsIgnoreCase(menu_id))
			{
				if (charutil.strcmpi(obj.MenuName,item_name) == 0)
					menu_name_exists = true;

				if (charutil.strcmpi(obj.MenuItemName,item_name) == 0)
					item_name_exists = true;
			}

			if (menu_name_exists && item_name_exists)
				return true;

		}

		return false;
	}

	/**
	 * Returns the position of the first top-level menu whose text matches by charutil.strcmpi, or
	 * -1; createMainMenu uses this to avoid building a top-level menu twice.
	 */
	public int index_of_menu(JMenuBar main_menu, String item_name)
	{
		for (int i=0; i<main_menu.getMenuCount(); i++)
			if (charutil.strcmpi(main_menu.getMenu(i).getText(),item_name) == 0)
				return i;

		return -1;
	}
	
	/**
	 * Fills new_menu with each enabled row of menu_name whose parent name equals the menu's text.
	 * A row whose item name is itself a menu name becomes a nested JMenu, filled by a recursive
	 * call with the same listener. Any other row becomes an item only when it has Parameters.
	 */
	public void add_menu_items(JMenu new_menu, String menu_name,ActionListener actionListener)
	{
		TAppMenuObject menu_obj = null;

		int menu_counter = 1;

		for (int k = 0; k<ResourceColl.size(); k++)
		{
			menu_obj = (TAppMenuObject) ResourceColl.get(k);

			if (!menu_obj.Enabled)
				continue;

			if (menu_obj.MenuID.equalsIgnoreCase(menu_name))
			{

				if (charutil.strcmpi(new_menu.getText(),menu_obj.getMenuName()) == 0)
				{

					if (Application.AppMenu.is_sub_menu(menu_obj.getMenuItemName(), menu_name))
					{

						// A separator is added only if the menu already holds something, so no
						// menu starts with one.
						if (menu_obj.isSeparator() && new_menu.getItemCount() > 0)
							new_menu.addSeparator();

						JMenu sub_menu = new JMenu(menu_obj.MenuItemName.toString());

						objectutil.setFont(sub_menu,menu_obj.FontName,menu_obj.FontSize,menu_obj.FontStyle);
						sub_menu.setForeground(new Color(menu_obj.FontColor));

						if (menu_obj.MenuMnemonic != 0)
							sub_menu.setMnemonic(menu_obj.MenuMnemonic);

						new_menu.add(sub_menu);

						// The nested menu's text is the item name, so the recursion picks up the
						// rows whose parent name is that item.
						this.add_menu_items(sub_menu,menu_name,actionListener);

					}


					else
					{
						if (menu_obj.isSeparator() && new_menu.getItemCount() > 0)
							new_menu.addSeparator();

						if (!charutil.nullstr(menu_obj.Parameters))
						{
							// Parameters is the action key. JMenuItem(Action) takes its text and
							// icon from the action, and the lines below override them.
							TActionObject action_obj = Application.AppAction.getActionObject(menu_obj.Parameters);

							JMenuItem menu_item = null;

							if (menu_obj.IsCheckBox)
							{
								menu_item = new JCheckBoxMenuItem(action_obj);
								// Checkbox items also report to this object, so actionPerformed
								// can store their state in the row's associated token.
								menu_item.addActionListener(this);
							}

							else
								menu_item = new JMenuItem(action_obj);

							if (actionListener != null)
								menu_item.addActionListener(actionListener);

							// Set after construction so that the row's label, with its mnemonic
							// markers already removed, replaces the action's name.
							menu_item.setText(menu_obj.MenuItemName.toString());

							if (menu_obj.MenuItemMnemonic != 0)
								menu_item.setMnemonic(menu_obj.MenuItemMnemonic);

							if (action_obj != null)
							{
								// The accelerator is stored as a KeyStroke description string such
								// as "control S" and is parsed here.
								Object accelerator = action_obj.getValue("ActionAccelerator");

								if (accelerator != null)
									menu_item.setAccelerator(javax.swing.KeyStroke.getKeyStroke( (String) accelerator));
							}

							// Removes the icon that the action supplied when the row turns icons
							// off.
							if (!menu_obj.ShowIcon)
								menu_item.setIcon(null);

							objectutil.setFont(menu_item,menu_obj.FontName,menu_obj.FontSize,menu_obj.FontStyle);

							// FontColor is a packed RGB int, so the default of 0 gives black.
							menu_item.setForeground(new Color(menu_obj.FontColor));

							new_menu.add(menu_item);

						}

					}

				}

			}

		}

	}

	/**
	 * AWT counterpart of add_menu_items with the same row selection and recursion. Items get only
	 * a label and actionListener: no fonts, colours, mnemonics, checkboxes or accelerators.
	 */
	public void addNoSwingMenuItems(Menu new_menu, String menu_name, ActionListener actionListener)
	{
		TAppMenuObject menu_obj = null;

		int menu_counter = 1;

		for (int k = 0; k<ResourceColl.size(); k++)
		{
			menu_obj = (TAppMenuObject) ResourceColl.get(k);

			if (!menu_obj.Enabled)
				continue;

			if (menu_obj.MenuID.equalsIgnoreCase(menu_name))
			{

				if (new_menu.getLabel().equalsIgnoreCase(menu_obj.getMenuName()))
				{

					if (Application.AppMenu.is_sub_menu(menu_obj.getMenuItemName(), menu_name))
					{

						if (menu_obj.isSeparator() && new_menu.getItemCount() > 0)
							new_menu.addSeparator();

						Menu sub_menu = new Menu(menu_obj.MenuItemName.toString());
						new_menu.add(sub_menu);

						this.addNoSwingMenuItems(sub_menu,menu_name,actionListener);

					}


					else
					{
						if (menu_obj.isSeparator() && new_menu.getItemCount() > 0)
							new_menu.addSeparator();

						if (!charutil.nullstr(menu_obj.Parameters))
						{
							TActionObject action_obj = Application.AppAction.getActionObject(menu_obj.Parameters);

							MenuItem menu_item = new MenuItem();

							if (actionListener != null)
								menu_item.addActionListener(actionListener);

							menu_item.setLabel(menu_obj.MenuItemName.toString());

							new_menu.add(menu_item);

						}

					}

				}

			}

		}

	}
	
	/**
	 * Builds the menu bar for one menu ID. Each distinct parent name that is not itself a sub menu
	 * becomes a top-level JMenu, placed in the order of its first enabled row.
	 */
	public TMenuBar createMainMenu(String menu_name)
	{
		TAppMenuObject menu_obj = null;
		

		TMenuBar main_menu = new TMenuBar();

		JMenu java_menu = null;


		for (int i=0;i<ResourceColl.size();i++)
		{
			menu_obj = (TAppMenuObject) ResourceColl.get(i);

			if (!menu_obj.Enabled)
				continue;

			if (menu_obj.MenuID.equalsIgnoreCase(menu_name))
			{

				// Only the first row for a parent name builds the top-level menu. Later rows with
				// that name are found in the bar and skipped, because add_menu_items has already
				// added their items.
				if (this.index_of_menu(main_menu,menu_obj.getMenuName()) < 0)
				{
					// Parent names that are items of another menu are built inside that menu by
					// the recursion, not placed on the bar.
					if (this.is_sub_menu(menu_obj.getMenuName(),menu_name))
						continue;

					java_menu = new JMenu(menu_obj.MenuName.toString());
					objectutil.setFont(java_menu,menu_obj.FontName,menu_obj.FontSize,menu_obj.FontStyle);
					java_menu.setForeground(new Color(menu_obj.FontColor));

					if (menu_obj.MenuMnemonic != 0)
						java_menu.setMnemonic(menu_obj.MenuMnemonic);

					// No listener is passed, so items act only through their actions, plus this
					// object for checkboxes.
					this.add_menu_items(java_menu,menu_name,null);

					// An empty menu is left off the bar. Because index_of_menu then cannot find
					// it, a later row with the same parent name builds and tests it again.
					if (java_menu.getItemCount() > 0)
						main_menu.add(java_menu);

				}

			}

		}

		return main_menu;

	}

	/**
	 * Builds a flat popup for one menu ID, or returns null when no enabled row has that ID. Rows
	 * whose parent name is not itself a sub menu contribute directly. An item naming a sub menu
	 * becomes a nested JMenu, added once; any other row with Parameters becomes a plain or
	 * checkbox item.
	 */
	public JPopupMenu createPopupMenu(String menu_name, ActionListener actionListener)
	{
		JPopupMenu popup = null;

		TAppMenuObject menu_obj = null;

		Hashtable hsh_menu_items = new Hashtable();

		int menu_counter = 0;

		for (int i=0;i<ResourceColl.size();i++)
		{
			menu_obj = (TAppMenuObject) ResourceColl.get(i);

			if (!menu_obj.Enabled)
				continue;

			if (menu_obj.MenuID.equalsIgnoreCase(menu_name))
			{
				if (popup == null)
					popup = new JPopupMenu();

				String item_name = menu_obj.MenuItemName.toString();

				// hsh_menu_items stores each name as both key and value, so contains, which tests
				// values, stops the same sub menu from being added twice when several rows name
				// it.
				if (!hsh_menu_items.contains(item_name) && this.is_sub_menu(item_name,menu_name) && !this.is_sub_menu(menu_obj.MenuName.toString(),menu_name))
				{

					JMenu sub_menu = new JMenu(item_name);
					if (menu_obj.MenuMnemonic != 0)
						sub_menu.setMnemonic(menu_obj.MenuMnemonic);

					objectutil.setFont(sub_menu,menu_obj.FontName,menu_obj.FontSize,menu_obj.FontStyle);
					sub_menu.setForeground(new Color(menu_obj.FontColor));

					popup.add(sub_menu);

					this.add_menu_items(sub_menu,menu_name,actionListener);

					hsh_menu_items.put(item_name,item_name);

				}

				else if (!this.is_sub_menu(menu_obj.MenuName.toString(),menu_name) && !charutil.nullstr(menu_obj.Parameters))
				{
					// Unlike add_menu_items, this adds the separator even when the popup is still
					// empty.
					if (menu_obj.isSeparator())
						popup.addSeparator();

					TActionObject action_obj = Application.AppAction.getActionObject(menu_obj.Parameters);

					JMenuItem menu_item = null;
					if (menu_obj.IsCheckBox)
					{
						menu_item = new JCheckBoxMenuItem(action_obj);
						menu_item.addActionListener(this);
					}

					else
						menu_item = new JMenuItem(action_obj);

					menu_item.setText(menu_obj.MenuItemName.toString());

					if (actionListener != null)
						menu_item.addActionListener(actionListener);

					if (menu_obj.MenuItemMnemonic != 0)
						menu_item.setMnemonic(menu_obj.MenuItemMnemonic);

					if (action_obj != null)
					{
						Object accel = action_obj.getValue("ActionAccelerator");

						if (accel != null)
							menu_item.setAccelerator(KeyStroke.getKeyStroke((String) accel));
					}

					if (!menu_obj.ShowIcon)
						menu_item.setIcon(null);

					objectutil.setFont(menu_item,menu_obj.FontName,menu_obj.FontSize,menu_obj.FontStyle);
					menu_item.setForeground(new Color(menu_obj.FontColor));

					popup.add(menu_item);

				}

			}

		}

		return popup;

	}

	/**
	 * AWT version of createPopupMenu with the same selection rules. Items carry only a label and
	 * actionListener, and sub menus are filled by addNoSwingMenuItems.
	 */
	public PopupMenu createNoSwingPopupMenu(String menu_name, ActionListener actionListener)
	{
		PopupMenu popup = null;

		TAppMenuObject menu_obj = null;

		Hashtable hsh_menu_items = new Hashtable();

		int menu_counter = 0;

		for (int i=0;i<ResourceColl.size();i++)
		{
			menu_obj = (TAppMenuObject) ResourceColl.get(i);

			if (!menu_obj.Enabled)
				continue;

			if (menu_obj.MenuID.equalsIgnoreCase(menu_name))
			{
				if (popup == null)
					popup = new PopupMenu();

				String item_name = menu_obj.MenuItemName.toString();

				if (!hsh_menu_items.contains(item_name) && this.is_sub_menu(item_name,menu_name) && !this.is_sub_menu(menu_obj.MenuName.toString(),menu_name))
				{

					Menu sub_menu = new Menu(item_name);

					popup.add(sub_menu);

					this.addNoSwingMenuItems(sub_menu,menu_name,actionListener);

					hsh_menu_items.put(item_name,item_name);

				}

				else if (!this.is_sub_menu(menu_obj.MenuName.toString(),menu_name) && !charutil.nullstr(menu_obj.Parameters))
				{
					if (menu_obj.isSeparator())
						popup.addSeparator();

					TActionObject action_obj = Application.AppAction.getActionObject(menu_obj.Parameters);

					MenuItem menu_item = new MenuItem();

					menu_item.setLabel(menu_obj.MenuItemName.toString());

					if (actionListener != null)
						menu_item.addActionListener(actionListener);

					popup.add(menu_item);

				}

			}

		}

		return popup;

	}
	/*
		Updates the associated tokens of toggle-able menu items.
	*/
	public void actionPerformed(ActionEvent arg0) {

		TAppMenuObject menu_obj;

		StringBuilder entry_menu_item_name = new StringBuilder();

		String action_cmd = arg0.getActionCommand();

		// Only checkbox sources are handled. The row chosen is the first one whose item name,
		// passed again through get_mnemonic, equals the action command ignoring case and whose
		// AssociatedToken is not empty.
		if (arg0.getSource() instanceof JCheckBoxMenuItem)
		{
			for (int i=0; i<ResourceColl.size(); i++)
			{
				menu_obj = (TAppMenuObject) ResourceColl.get(i);

				entry_menu_item_name.setLength(0);
				entry_menu_item_name.append(menu_obj.MenuItemName);

				menu_obj.get_mnemonic(entry_menu_item_name,entry_menu_item_name);

				if (entry_menu_item_name.toString().equalsIgnoreCase(action_cmd) && menu_obj.AssociatedToken.length() > 0)
				{
					String value = ((JCheckBoxMenuItem) arg0.getSource()).isSelected() ? "true" : "false";

					// The token is written only when its stored value differs, ignoring case, so a
					// click that leaves the same state does not rewrite it.
					if (!Application.getTokenValue(menu_obj.AssociatedToken).equalsIgnoreCase(value))
						Application.setTokenValue(menu_obj.AssociatedToken,value);

					// Stops at the first matching row, so other rows with the same item name keep
					// their token values.
					break;
				}

			}

		}

	}

}
