package controls.renderers;

import drivers.aspect.TAspectDriver;

import javax.swing.JTable;

/**
 Renderer for a Table cell that shows its value as a label: the alignment, indent, icon and borders
 of TScriptCommandRenderer, with the plain text instead of script colouring, wrapped as HTML if asked.
*/

public class TLabelRenderer extends TScriptCommandRenderer
	{
	public TLabelRenderer(boolean ib, TAspectDriver aspectdriver, boolean isHtml) {
		super(ib,aspectdriver,isHtml);
	}
	public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// a null value keeps the base class from colouring the text as a script line
		super.getTableCellRendererComponent(table,null,isSelected,hasFocus,row,column);
		String text=(value==null ? "" : value.toString());
		label.setText(IsHtml ? "<html>"+text+"</html>" : text);
		return label;
	}
} // public class TLabelRenderer extends TScriptCommandRenderer {
