/*
 * Shows a token's value as plain text in a toolbar label. The constructor applies alignment, fixed
 * size, font and left margin from the toolbar definition, then calls update() to fetch the token's
 * current value from the application. Later refreshes go through update(group, token), which
 * writes the value straight into the label text.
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

import utility.objectutil;

public class TScrollToolbarTokenLabel extends JLabel implements TScrollToolbarControlInterface {

	private TApplication Application;
	private TAppToolbarObject AppToolbarObject;
	private TActionObject ActionObject;
	
	
	public TScrollToolbarTokenLabel(TScrollToolbar parent, TAppToolbarObject obj, TActionObject actionObject) {
		super();
	     
		Application = Aspect.MainWin.Application;
	    AppToolbarObject = obj;
		ActionObject = actionObject;
		
	    this.setHorizontalAlignment(javax.swing.JLabel.LEFT);
		this.setVerticalAlignment(javax.swing.JLabel.CENTER);
	     
		// Size is fixed only when both dimensions are non-zero, and unlike the button no minimum
		// size is set.
		if (AppToolbarObject.Width != 0 && AppToolbarObject.Height != 0) {
		   java.awt.Dimension actualsize = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
	       this.setPreferredSize(actualsize);
	       this.setMaximumSize(actualsize);
		}
	    
		this.setHorizontalAlignment(javax.swing.JLabel.LEFT);
		this.setVerticalAlignment(javax.swing.JLabel.CENTER);
	     
		// Font and foreground are applied together only when name, size or style differs from the
		// default, so a default font also leaves the foreground colour unchanged.
		if (!AppToolbarObject.FontName.equalsIgnoreCase("default") 
		 || AppToolbarObject.FontSize != 0 
		 || AppToolbarObject.FontStyle != 0) {
		   objectutil.setFont(this, AppToolbarObject.FontName, AppToolbarObject.FontSize, AppToolbarObject.FontStyle);
		   this.setForeground(new Color(AppToolbarObject.FontColor));
		}
		
		if (AppToolbarObject.Width != 0 && AppToolbarObject.Height != 0) {
			   java.awt.Dimension actualsize = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
		       this.setPreferredSize(actualsize);
		       this.setMaximumSize(actualsize);
		}
		
		// The margin is a matte strip in the parent's background colour placed outside the
		// existing border, so it reads as empty space before the text.
		if (AppToolbarObject.LeftMargin > 0) {
            Border leftBorder = BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, parent.getBackground());
            this.setBorder(BorderFactory.createCompoundBorder(leftBorder, this.getBorder()));
	    }
		
		this.update();
	}
	
	@Override
	public boolean isTokenControl() {
		return(true);
	}
	
	/**
	 * Pulls the current value of the associated token, as the constructor does once the label is
	 * set up.
	 */
	public void update() {
	    this.update("", Application.getTokenValue(AppToolbarObject.AssociatedToken));
	}
	
	
	@Override
	public void update(String asGroup, String token) {
	  // The raw token value becomes the text, without the processing the button gives its label
	  // text; asGroup is ignored.
	  this.setText(token);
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
