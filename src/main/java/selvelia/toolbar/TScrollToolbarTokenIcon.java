/*
 * Shows a token's value as an image: the token holds an image name, which is loaded, wrapped in an
 * ImageIcon, cached by name and set as the label's icon. The constructor applies size and margin
 * from the toolbar definition and calls update() once to show the current token value. Both update
 * methods and getTokenID are synchronized on the label, so checking the current name, consulting
 * the cache and setting the icon happen as one step with respect to each other.
 */
package selvelia.toolbar;

import aspect.Aspect;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.Border;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.imageutil;

public class TScrollToolbarTokenIcon extends JLabel implements TScrollToolbarControlInterface {

	private TApplication Application;
	private TAppToolbarObject AppToolbarObject;
	private TActionObject ActionObject = null;
    /**
     * Maps an image name to its ImageIcon; entries are only ever added, so a name that loads
     * successfully is loaded just once per label.
     */
    private Hashtable HashedIcons = new Hashtable();
    /**
     * Name of the image last requested, used to skip repeated updates.
     */
    private String CurrentIcon = null;
	
	public TScrollToolbarTokenIcon(TScrollToolbar parent, TAppToolbarObject obj, TActionObject actionObject) {
		super();
        
		Application = Aspect.MainWin.Application;
	    AppToolbarObject = obj;
		ActionObject = actionObject;
	     
		// Left transparent so the toolbar behind shows around the image.
		this.setOpaque(false);
		
		this.setHorizontalAlignment(javax.swing.JLabel.CENTER);
		this.setVerticalAlignment(javax.swing.JLabel.CENTER);
	     
		if (AppToolbarObject.Width != 0 && AppToolbarObject.Height != 0) {
		   java.awt.Dimension actualsize = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
	       this.setPreferredSize(actualsize);
	       this.setMaximumSize(actualsize);
		}
	    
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
	
	public synchronized void update() {
	    this.update("", Application.getTokenValue(AppToolbarObject.AssociatedToken));
	}
	
	
	@Override
	public synchronized void update(String asGroup, String icon) {
	  // Nothing is redone when an icon is already shown and the requested name equals the last
	  // one.
	  if (this.getIcon() != null) {
		  if (CurrentIcon != null) {
			  if (CurrentIcon.equals(icon)) {
				  return;
			  }
		  }
	  }
	  
	  super.setText("");
	  
	  // An empty token removes the icon. CurrentIcon keeps its old value, but with no icon set the
	  // next call does not take the early return.
	  if(icon.length() == 0) {
	     this.setIcon(null);
	     return;
	  }
	  
	  // loaded icons are cached by name
	  ImageIcon use_image = (ImageIcon) this.HashedIcons.get(icon);
      if (use_image == null) {
	      Image use_img = imageutil.getScaledImage(this.getClass(), icon, -1, -1);
	      if (use_img != null) {
	         use_image = new ImageIcon(use_img);
             // The label observes the image so that it repaints as the image finishes loading or
             // animates.
             use_image.setImageObserver(this);
	         this.HashedIcons.put(icon, use_image);
	     }
      }  
	  
	  // If loading failed, whatever icon was set before stays in place.
	  if (use_image != null) {
	    this.setIcon(use_image);
	  }
	  CurrentIcon = icon;
	}

	
	@Override
	synchronized public String getTokenID() {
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
