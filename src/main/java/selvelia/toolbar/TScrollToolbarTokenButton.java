/*
 * Builds a toolbar push button from an action and a toolbar definition object. The action supplies
 * the behaviour and the starting text, and the definition's size, image expression, label, font
 * and left margin are applied once in the constructor. The image name is evaluated as a formula
 * and handed to the action, and the button's icon is then read back to decide whether text stays
 * visible. The button reports itself as not a token control and ignores update calls, yet still
 * exposes its associated token ID. Its four alignment setters turn numeric codes into Swing
 * constants.
 */
package selvelia.toolbar;

import aspect.Aspect;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TScrollToolbarTokenButton extends JButton implements TScrollToolbarControlInterface {

	private TApplication Application;
	private TAppToolbarObject AppToolbarObject;
	
	public TScrollToolbarTokenButton(TScrollToolbar parent, TAppToolbarObject obj, TActionObject actionObject) {
		super(actionObject);
	     Application = Aspect.MainWin.Application;
	     AppToolbarObject = obj;
	     
	     setMargin(new Insets(0, 0, 0, 0));
	     
	     // Only when both Width and Height are non-zero; preferred, minimum and maximum are all
	     // set to the same size so a layout can neither stretch nor shrink the button.
	     if (AppToolbarObject.Width != 0 && AppToolbarObject.Height != 0) {
                Dimension actualsize = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
                this.setPreferredSize(actualsize);
                this.setMinimumSize(actualsize);
                this.setMaximumSize(actualsize);
	     }
	     	     
	     if (AppToolbarObject.ImageName.length() > 0) {
             // ImageName is a formula expression: its evaluated value is converted to a string,
             // passed through parse_tokens and set as the action's icon, while an empty name
             // leaves the action's icon untouched.
             String image = objectutil.convertToString(new TFormulaEvaluator().getFormulaValue(AppToolbarObject.ImageName, 0, 0));
	    	 actionObject.setIcon(Application.parse_tokens(image), "");
	     }
		 
         // Read only after the action's icon may have been replaced, so the checks below see the
         // final icon.
         Icon icon = this.getIcon();
         
         // Observe the icon and flush its image so it is redrawn on the button
         if (icon != null) {
	    	 ((ImageIcon)icon).setImageObserver(this);
	    	 ((ImageIcon)icon).getImage().flush();
         }

	     // Text is cleared only when an icon exists, so a button without an icon keeps the text it
	     // took from its action instead of going blank; when DisplayText is true but LabelText is
	     // empty, that action text also remains.
	     if (AppToolbarObject.DisplayText == false) {
	    	 if (icon != null) {
	    		 this.setText("");
	    	 }
	     }
	     else {
	        if(AppToolbarObject.LabelText.length() > 0) {
	           this.setText(charutil.wrapAsHtml(AppToolbarObject.LabelText));
	        }
         }
	     
	     // Font and foreground colour are applied together when any of name, size or style differs
	     // from the default; FontColor is read as a packed RGB int, so 0x0000FF gives blue.
	     if (!AppToolbarObject.FontName.equalsIgnoreCase("default") 
	      || AppToolbarObject.FontSize != 0 
	      || AppToolbarObject.FontStyle != 0) {
	        objectutil.setFont(this, AppToolbarObject.FontName, AppToolbarObject.FontSize, AppToolbarObject.FontStyle);
	        this.setForeground(new Color(AppToolbarObject.FontColor));
	     }
	     
	     
	     // A matte strip in the parent's background colour is wrapped outside the existing border,
	     // so a LeftMargin of 6 adds 6 pixels of seemingly empty space left of the button.
	     if (AppToolbarObject.LeftMargin > 0) {
             Border leftBorder = BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, parent.getBackground());
             this.setBorder(BorderFactory.createCompoundBorder(leftBorder, this.getBorder()));
	     }
	}

	@Override
	public boolean isTokenControl() {
		return(false);
	}

	
	@Override
	public void update(String asGroup, String token) {
      // buttons do not follow a token value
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
	
	/**
	 * Codes 0 and 3 both centre, 1 and 2 give left and right, 4 and 5 leading and trailing; any
	 * other value leaves the alignment unchanged.
	 */
	public void setHorizontalTextAlignment(int value) {
		switch(value) {
          case 0:
          case 3:
        	  this.setHorizontalAlignment(SwingConstants.CENTER);
        	  break;
          case 1:
        	  this.setHorizontalAlignment(SwingConstants.LEFT);
        	  break;
          case 2:
        	  this.setHorizontalAlignment(SwingConstants.RIGHT);
        	  break; 
          case 4:
        	  this.setHorizontalAlignment(SwingConstants.LEADING );
        	  break; 
          case 5:
        	  this.setHorizontalAlignment(SwingConstants.TRAILING);
        	  break; 
		}
	}
	
	/**
	 * Codes 0 and 3 centre the content vertically, 1 puts it at the top and 2 at the bottom; other
	 * values are ignored.
	 */
	public void setVerticalTextAlignment(int value) {
		switch(value) {
          case 0:
          case 3:
          	this.setVerticalAlignment(SwingConstants.CENTER);
            break;
          case 1:
          	this.setVerticalAlignment(SwingConstants.TOP);
            break;
          case 2:
          	this.setVerticalAlignment(SwingConstants.BOTTOM);
            break;
		}
	}
	
    /**
     * The code names where the icon sits, so the text position is its mirror: code 1 puts the text
     * RIGHT of the icon, 2 LEFT, 4 TRAILING and 5 LEADING, while 0 and 3 centre and other values
     * change nothing.
     */
    public void setHorizontalIconAlignment(int value) {
		switch(value) {
          case 0:
          case 3:
        	  this.setHorizontalTextPosition(SwingConstants.CENTER);
        	  break;
          case 1:
        	  this.setHorizontalTextPosition(SwingConstants.RIGHT);
        	  break;
          case 2:
        	  this.setHorizontalTextPosition(SwingConstants.LEFT);
        	  break; 
          case 4:
        	  this.setHorizontalTextPosition(SwingConstants.TRAILING );
        	  break; 
          case 5:
        	  this.setHorizontalTextPosition(SwingConstants.LEADING);
        	  break; 
		}
		
	}
	
    /**
     * Also mirrored: code 1 places the text at the BOTTOM so the icon is above it, and code 2
     * places it at the TOP.
     */
    public void setVerticalIconAlignment(int value) {
		switch(value) {
          case 0:
          case 3:
          	this.setVerticalTextPosition(SwingConstants.CENTER);
            break;
          case 1:
          	this.setVerticalTextPosition(SwingConstants.BOTTOM);
            break;
          case 2:
          	this.setVerticalTextPosition(SwingConstants.TOP);
            break;
		}
	}
	
}
