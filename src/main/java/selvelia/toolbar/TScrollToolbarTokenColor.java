/*
 * Shows a token's value as a colour swatch by setting the label's background from the token value
 * read as an integer RGB colour, with optional fixed text drawn over it. The constructor applies
 * margin and size from the toolbar definition and then calls update() once, which fetches the
 * token's current value from the application. Later refreshes arrive through update(group, token).
 */
package selvelia.toolbar;

import aspect.Aspect;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.charutil;

public class TScrollToolbarTokenColor extends JLabel implements TScrollToolbarControlInterface {

	private TApplication Application;
	private TAppToolbarObject AppToolbarObject;
	private TActionObject ActionObject;
	
	
	public TScrollToolbarTokenColor(TScrollToolbar parent, TAppToolbarObject obj, TActionObject actionObject) {
		super();
	     
		Application = Aspect.MainWin.Application;
	    AppToolbarObject = obj;
		ActionObject = actionObject;
		
		if (AppToolbarObject.LeftMargin > 0) {
            Border leftBorder = BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, parent.getBackground());
            this.setBorder(BorderFactory.createCompoundBorder(leftBorder, this.getBorder()));
	    }
		
		this.setHorizontalAlignment(javax.swing.JLabel.LEFT);
		this.setVerticalAlignment(javax.swing.JLabel.CENTER);
	     
		if (AppToolbarObject.Width != 0 && AppToolbarObject.Height != 0) {
		   java.awt.Dimension actualsize = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
	       this.setPreferredSize(actualsize);
	       this.setMaximumSize(actualsize);
		}
	    
		// A JLabel is transparent by default, so without this the background colour that carries
		// the token value would never be painted.
		this.setOpaque(true);
		
		this.update();
	}
	
	
	@Override
	public boolean isTokenControl() {
		return(true);
	}
	
	public void update() {
	    this.update("", Application.getTokenValue(AppToolbarObject.AssociatedToken));
	}
	
	
	@Override
	public void update(String asGroup, String token) {
	  // The shown text comes from LabelText and not from the token, and it is cleared whenever
	  // DisplayText is off or LabelText is empty.
	  if (AppToolbarObject.DisplayText == true && AppToolbarObject.LabelText.length() > 0) {
	     super.setText(Application.parse_tokens(AppToolbarObject.LabelText));
	  }
	  else {
	     super.setText("");
	  }
	  // charutil.ival yields an int that new Color reads as 0xRRGGBB, so 0x00FF00 gives green; the
	  // asGroup argument is not used.
	  this.setBackground(new Color(charutil.ival(token)));
	}

	
	
	@Override
	public String getTokenID() {
		return(AppToolbarObject.AssociatedToken);
	}

	@Override
	public String getControlValue() {
		return("");
	}


	@Override
	public TAppToolbarObject getAppToolbarObject() {
		return(this.AppToolbarObject);
	}
	
}
