/*
 * Shows HTML in a read-only THtmlEditorPane inside a scroll pane and acts as a small
 * in-application browser with history, a popup menu and form handling. Link events enter through
 * hyperlinkUpdate, which sends form submissions, frame links and plain links to three handlers;
 * each handler first matches pseudo-URLs such as back, next, home, refresh, script., action.,
 * view., viewsrc. and send., and only then loads a real page. Pages load on low-priority
 * background threads: the content is processed through THtmlContent, written to one reusable
 * temporary file and shown with setPage. The current page (strSetText) and the back and next
 * stacks are shared by these handlers and the navigation methods. Each finished page load fires a
 * property change, and propertyChange uses it to attach popup listeners, style embedded form
 * components and look for a field to focus.
 */
package controls.htmlviewer;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import pub.exec;

import resources.TAppActionObject;

import scripts.TExecScript;

/**
 * Acts as HyperlinkListener for link and form events, as ActionListener for the popup menu items
 * and as PropertyChangeListener for the pane's "page" and "document" changes; its DocumentListener
 * methods do nothing.
 */
public class THtmlViewer extends JScrollPane
                          implements HyperlinkListener,
                                      ActionListener,
                                      PropertyChangeListener,
                                      DocumentListener
                          {
private TMainWin MainWin = Aspect.MainWin;
/**
 * Read once when the viewer is built; when the application token is true, script execution from
 * links is traced to standard output.
 */
private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTHtmlViewer");
private THtmlEditorPane EditorPane;
/**
 * Set by the first call to setText only, so later loads never move it; homePage returns here and
 * does nothing while it is still null.
 */
private String strHomePage = null;
/**
 * Each earlier value of strSetText is pushed here before a navigation; previousPage pops from it.
 */
private Stack stackBack = new Stack();
/**
 * Filled only by previousPage; any new navigation clears it, so forward history lasts only until
 * the user follows a different link.
 */
private Stack stackNext = new Stack();
/**
 * Components notified after processHyperlink handles a link; each one is cast to HyperlinkListener
 * there, so any component added must implement that interface.
 */
private ArrayList arListeners = new ArrayList();
private PopupListener popupListener;
/**
 * Input component that gets focus when a document is shown; TSetTextThread clears it before each
 * load so that propertyChange searches the new page again.
 */
private Component DefaultFocus = null;
/**
 * URL or literal content of the current page; refresh reloads it and the history stacks store it.
 */
private String strSetText = "";
/**
 * Made lazily by getTempFile and reused for every page load, each load overwriting the previous
 * content.
 */
private File TempFile = null;
/**
 * Load thread last started by setText; a newer setText call aborts it before starting another.
 */
private TSetTextThread SetTextThread = null;
/**
 * True from setText until a load thread finishes; refresh is ignored meanwhile.
 */
private boolean InSetText = false;
/**
 * True while the focus search thread started in propertyChange is running.
 */
private boolean InPropertyChange = false;
private Component lastComponent = null;

public THtmlViewer(THtmlEditorPane editorPane) {
  super(editorPane,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  if (!(editorPane instanceof THtmlEditorPane))
    System.out.println("THtmlViewer not initialized with THtmlEditorPane");
  // The pane is made read-only, so links are live and clicks fire hyperlink events to this viewer
  // instead of editing text.
  EditorPane = editorPane;
  EditorPane.setEditable(false);
  EditorPane.addHyperlinkListener(this);
  // The kit's automatic form submission is turned off, so a submitted form arrives as a
  // FormSubmitEvent through hyperlinkUpdate and is handled by processFormSubmission instead of
  // being posted by the kit itself.
  EditorPane.setEditorKit(new THtmlEditorKit());
  ((THtmlEditorKit)EditorPane.getEditorKit()).setAutoFormSubmission(false);
  // setBorder is overridden below to set the viewport border, so this etched border lands on the
  // viewport, while the pane's own border is cleared next.
  setBorder(javax.swing.BorderFactory.createEtchedBorder(
                                      javax.swing.border.EtchedBorder.RAISED));
  EditorPane.setBorder(null);
  // One listener instance is shared by the pane and all frame components, which lets
  // addFramePopupListener remove it before adding it without building up duplicates.
  popupListener = new PopupListener();
  EditorPane.addMouseListener(popupListener);
  // Needed so propertyChange sees the "page" event after each setPage and the "document" event
  // after each setDocument.
  EditorPane.addPropertyChangeListener(this);
}

/**
 * Returns the temporary file that pages are written to before display, creating it on the first
 * call under the application home directory in temporary_files; the file is marked for deletion
 * when the JVM exits, and later calls return the same file.
 */
public File getTempFile() {
  if (TempFile == null) {
    String strFolderName = MainWin.Application.getHomeDir()+"temporary_files/";
    File f = new File(strFolderName);
    try {
      // A regular file that has the folder's name is deleted so mkdir can create the directory;
      // mkdir on an existing directory simply returns false and the code continues.
      if (f.exists()) {
        if (f.isFile()) {
          f.delete();
        }
      }
      f.mkdir();
    }
    catch (Exception e) {
      // Failure is only logged; creating the temporary file is still attempted afterwards.
      MainWin.appendToLog("TBinaryFile","getRecord",Thread.currentThread(),e,4,
          "Error creating directory. "+strFolderName);
    }
    TempFile = utility.dosutil.createTempFile(strFolderName,"html");
    TempFile.deleteOnExit();
  }
  return TempFile;
}

/** Adds a listener which is notified after a hyperlink has been processed */
public void addListener(JComponent j) {
  // Duplicates are not checked, so a component added twice is notified twice per link.
  arListeners.add(j);
}

public void removeListener(JComponent j) {
  // remove drops only the first occurrence, so a component added twice stays registered once.
  if (arListeners.contains(j))
    arListeners.remove(j);
}

/**
 * These three document callbacks are empty; TSetTextThread registers the viewer on each new
 * document, but edits trigger nothing.
 */
@Override
public void changedUpdate( DocumentEvent documentevent )
{

}

@Override
public void insertUpdate( DocumentEvent documentevent )
{

}


@Override
public void removeUpdate( DocumentEvent documentevent )
{

}

/**
 * This method gets called when a bound property is changed.
 * @param evt A PropertyChangeEvent object describing the event source 
 *          and the property that has changed.
 */

@Override
public void propertyChange( PropertyChangeEvent evt )
{
  // "page" fires when setPage has loaded a page, which is when frame views and embedded form
  // components exist; this part runs even when the viewer is not on screen, before the check
  // below.
  if (evt.getPropertyName().equalsIgnoreCase("page")) {
     addFramePopupListener(EditorPane);
     setButtonRollovers(((HTMLDocument)EditorPane.getDocument()).getDefaultRootElement());
  }
  
  // Focus handling applies only to a viewer that is currently displayed.
  if (!isShowing()) {
    return;
  }
  // Prevents re-entry while the focus thread is running.
  if (InPropertyChange) {
    return;
  }
  // "document" fires when setDocument installs a new document, at the start of each load; the form
  // controls may not be built yet, so a low-priority thread polls for them.
  if ( evt.getPropertyName().equals("document") ) {
    if (DefaultFocus == null) {
      Thread t = new Thread() {
        @Override
        public void run() {
          InPropertyChange = true;
          int iCount;
          // Up to 20 tries, 500 ms apart, so the search gives up after about 10 seconds; for
          // example, controls that appear after 1.5 s are found on the fourth pass (iCount 3),
          // which ends the loop because DefaultFocus is no longer null.
          for ( iCount=0; ((DefaultFocus==null)&&(iCount<20)); iCount++) {
            setDefaultComponent(EditorPane);
            utility.dosutil.sleep(this,500);
          }
          if (DefaultFocus != null) {
            DefaultFocus.requestFocus();
          }
          // Cleared at the end so the next "document" event can start a new search.
          InPropertyChange = false;
        }
      };
      t.setPriority( Thread.MIN_PRIORITY );
      t.start();
    }
    else {
      // The component found for the current page already is focused again straight away, without a
      // new search.
      DefaultFocus.requestFocus();
    }
  }
}


/**
 * Depth-first search through the descendants of parent for an element equal to test; parent itself
 * is not compared, and null is returned when nothing matches.
 */
Element findElement(Element parent, Element test) {
  int i;
  int iCount = parent.getElementCount();
  Element el;
  for (i=0;i<iCount;i++) {
    el = parent.getElement(i);
    if (el.equals(test)) {
      return el;
    }
    else {
      el = findElement(el,test);
      if (el != null) {
        return el;
      }
    }
  }
  return null;
}

/**
 * Walks every nested component depth-first; each text field, check box, password field, radio
 * button, list, combo box or text area found becomes DefaultFocus and asks for focus, so
 * DefaultFocus ends up holding the last match in traversal order.
 */
public void setDefaultComponent(Container c) {
  Component comp;
  int i;
  int iElementCount;
  
  iElementCount = c.getComponentCount();
  for (i=0;i<iElementCount;i++) {
    // An exception from one child is swallowed so the scan of the remaining children continues.
    try {
      comp = c.getComponent(i);
      if ((comp instanceof javax.swing.JTextField)||
          (comp instanceof javax.swing.JCheckBox)||
          (comp instanceof javax.swing.JPasswordField)||
          (comp instanceof javax.swing.JRadioButton)||
          (comp instanceof javax.swing.JList)||
          (comp instanceof javax.swing.JComboBox)||
          (comp instanceof javax.swing.JTextArea)) {
        DefaultFocus = comp;
        comp.requestFocus();
      }
      // Matched components are also searched, because a Swing control such as a combo box is
      // itself a container of child components.
      if (comp instanceof Container)
        setDefaultComponent((Container)comp);
    }
    catch (Exception e) {}
  }
}

/**
 * Adds mouse listeners to the frameView components within an HTMLEditorPane
 * Used to display a popup menu when the user right-clicks inside the frame of
 * an HTML document.
 * @param c the container to search
 */
public void addFramePopupListener(Container c) {
  Component comp;
  int i;
  int iElementCount;
  
  iElementCount = c.getComponentCount();
  for (i=0;i<iElementCount;i++) {
    try {
      comp = c.getComponent(i);
      // Matches any component whose fully qualified class name contains FrameView after its first
      // character.
      if (comp.getClass().getName().indexOf("FrameView")>0) {
        // Removing before adding leaves exactly one copy of popupListener on the component however
        // many "page" events occur; removing a listener that is not registered does nothing.
        comp.removeMouseListener(popupListener);
        comp.addMouseListener(popupListener);
      }
      if (comp instanceof Container)
        addFramePopupListener((Container)comp);
    }
    catch (Exception e) {}
  }
}

/** Applies tooltip, image, rollover and size attributes to the components of the element tree */
public void setButtonRollovers(Element e) {
  // Applies the tooltip, img, rollover, width and height attributes of each element in the tree to
  // the Swing component bound to it, then recurses into the children; a null element ends the
  // call.
  if (e == null)
    return;
  Component c = null;
  AttributeSet a;
  Object key;
  int i;
  int iElementCount;
  // Process the element, then call recursively to process children
  String strRollover = null;
  boolean boolEditable = false;
  String strTooltip = null;
  int iWidth = -1;
  int iHeight = -1;
  String strImg = null;
  
  a = e.getAttributes();
  Enumeration keys = a.getAttributeNames();
  while (keys.hasMoreElements()) {
    key = keys.nextElement();
    // The component is looked up only when the element has a model or type attribute; getComponent
    // needs a model attribute, so an element with only a type gets null and its attributes are
    // skipped.
    if ((key.toString().equalsIgnoreCase("model"))||(key.toString().equalsIgnoreCase("type")))
      c = getComponent(e);
    if (key.toString().equalsIgnoreCase("rollover")) {
      strRollover = a.getAttribute(key).toString();
      // A rollover value starting with FILE in any case has each %20 replaced by a space before
      // the image is loaded.
      if (strRollover.toUpperCase().startsWith("FILE"))
        // Replace '%20' with ' '
        strRollover = utility.charutil.replaceAllSubstrings(strRollover,"%20"," ");
    }
    else if (key.toString().equalsIgnoreCase("editable")) {
      if (a.getAttribute(key).toString().equalsIgnoreCase("true"))
        boolEditable = true;
    }
    else if (key.toString().equalsIgnoreCase("img")) {
      strImg = a.getAttribute(key).toString();
    }
    else if (key.toString().equalsIgnoreCase("width"))
      iWidth = utility.charutil.ival(a.getAttribute(key).toString());
    else if (key.toString().equalsIgnoreCase("height"))
      iHeight = utility.charutil.ival(a.getAttribute(key).toString());
    else if (key.toString().equalsIgnoreCase("tooltip"))
      strTooltip = a.getAttribute(key).toString();
  }
  // A tooltip is applied to any JComponent, not just buttons.
  if ((c != null)&&(c instanceof JComponent)&&(strTooltip != null)) {
    ((JComponent)c).setToolTipText(strTooltip);
  }
  if ((c != null)&&(c instanceof javax.swing.JButton)) {
    JButton button = (JButton)c;
    // A button that already has an icon is drawn flat: empty border, no painted border, no filled
    // content area and no rollover; the rollover is turned back on below if a rollover image
    // loads.
    if (button.getIcon() != null) {
      button.setBorder(BorderFactory.createEmptyBorder());
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setRolloverEnabled(false);
    }
    if ((button != null)&&(strImg != null)) {  
      // The drawn border is replaced by an empty one with the same insets, which keeps the
      // button's spacing while hiding the border.
      Insets iBorderTrue = button.getBorder().getBorderInsets(button);
      button.setBorder(BorderFactory.createEmptyBorder(iBorderTrue.top,iBorderTrue.left,
                                                       iBorderTrue.bottom,iBorderTrue.right));
      // The img value has its quotes removed and is loaded through getScaledImage with -1 for both
      // sizes; if no image comes back the button keeps its current icon.
      Image rawImage = utility.imageutil.getScaledImage(this.getClass(),utility.charutil.removeQuotes(strImg),-1,-1);
      if (rawImage != null) {
        button.setIcon(new ImageIcon(rawImage));
        // A button with an image and no text loses its border and background completely, so only
        // the picture shows.
        if (button.getText().length() == 0) {
          button.setBorder(BorderFactory.createEmptyBorder());
          button.setBorderPainted(false);
          button.setContentAreaFilled(false);
        }
      }
      if (strRollover != null) {
        java.awt.Image imageRollover = utility.imageutil.getScaledImage(this.getClass(), utility.charutil.removeQuotes(strRollover), -1, -1);
        if (imageRollover != null) {
          button.setRolloverIcon(new ImageIcon(imageRollover));
          button.setRolloverEnabled(true);
        }
      }
    }
    // Runs for every button with a rollover attribute, including buttons with no img attribute;
    // the rollover icon is set only if the image loads.
    if (strRollover != null) {
      java.awt.Image imageRollover = utility.imageutil.getScaledImage(this.getClass(), utility.charutil.removeQuotes(strRollover), -1, -1);
      if (imageRollover != null) {
        button.setRolloverIcon(new ImageIcon(imageRollover));
        button.setRolloverEnabled(true);
      }
    }
  }
  // Resizes a combo box from the width and height attributes; for example, a preferred size of
  // 120x22 with width="200" and no height becomes 200x22, set as both preferred and minimum size,
  // then updateUI reinstalls the look-and-feel delegate.
  if ((c != null)&&(c instanceof JComboBox)) {
    JComboBox combo = (JComboBox)c;
    Dimension d = combo.getPreferredSize(); 
    if ((iWidth > 0)||(iHeight > 0)) {
      if (iWidth > 0)
        d.width = iWidth;
      if (iHeight > 0)
        d.height = iHeight;
      combo.setPreferredSize(d);
      combo.setMinimumSize(d);
      combo.updateUI();
    }
  }
  // Same resizing rule as for combo boxes, applied to text fields.
  if ((c != null)&&(c instanceof JTextField)) {
    JTextField textfield = (JTextField)c;
    Dimension d = textfield.getPreferredSize(); 
    if ((iWidth > 0)||(iHeight > 0)) {
      if (iWidth > 0)
        d.width = iWidth;
      if (iHeight > 0)
        d.height = iHeight;
      textfield.setPreferredSize(d);
      textfield.setMinimumSize(d);
      textfield.updateUI();
    }
  }
  // Children are processed after their parent, in document order.
  iElementCount = e.getElementCount();
  for (i=0;i<iElementCount;i++) {
    setButtonRollovers(e.getElement(i));
  }
}

/**
 * Depth-first search for the component whose model is o: text fields are compared by document,
 * buttons and combo boxes by model; other containers are searched recursively, while the three
 * matched control types are never searched inside.
 */
public Component findComponent(Container c, Object o) {
  Component comp;
  Component match = null;
  int i;
  int iElementCount;
  
  iElementCount = c.getComponentCount();
  for (i=0;i<iElementCount;i++) {
    try {
      comp = c.getComponent(i);
      // The cast to PlainDocument throws for other document types; the catch below skips that
      // component and the scan continues.
      if (comp instanceof javax.swing.JTextField) {
        if (((PlainDocument)((JTextField)comp).getDocument()).equals(o))
          return comp;
      }
      else if (comp instanceof javax.swing.JButton) {
        if (((JButton)comp).getModel().equals(o))
          return comp;
      }
      else if (comp instanceof javax.swing.JComboBox) {
        if (((JComboBox)comp).getModel().equals(o))
          return comp;
      }
      else if (comp instanceof Container) {
        match = findComponent((Container)comp,o);
        if (match != null)
          return match;
      }
    }
    catch (Exception e) {}
  }
  return null;
}

/** Returns the component for the given element.*/
public Component getComponent(Element e) {
  AttributeSet a;
  Object key;
  
  a = e.getAttributes();
  Enumeration keys = a.getAttributeNames();
  while (keys.hasMoreElements()) {
    key = keys.nextElement();
    if (key.toString().equalsIgnoreCase("model")) {
      Object modelObject = a.getAttribute(key);
      if (modelObject != null)
        return findComponent(EditorPane,modelObject);
    }
  }
  return null;
}

/**
 * Sets the value of the form control whose HTML id is strElementID by writing to its model, so the
 * control on screen updates through its model listeners; an unknown id does nothing.
 */
public void setElementText(String strElementID, String strValue) {
  AttributeSet a;
  Object key;
  
  HTMLDocument doc = (HTMLDocument)EditorPane.getDocument();
  Element e = doc.getElement(strElementID);
  if (e != null) {
    a = e.getAttributes();
    Enumeration keys = a.getAttributeNames();
    while (keys.hasMoreElements()) {
      key = keys.nextElement();
      if (key.toString().equalsIgnoreCase("model")) {
        Object modelObject = a.getAttribute(key);
        if (modelObject instanceof PlainDocument) {
          PlainDocument pdoc = (PlainDocument) modelObject;
          try {
            // Removing the whole text before inserting leaves exactly strValue in the field; an
            // empty strValue leaves it empty.
            pdoc.remove(0,pdoc.getLength());
            pdoc.insertString(0,strValue,new SimpleAttributeSet());
          }
          catch (Exception ex) {
            System.out.println("error in setElementText: "+ex.toString());
          }
        }
        else if (modelObject instanceof JToggleButton.ToggleButtonModel) {
          // A toggle model is selected only for the text true in any case; any other value clears
          // it.
          if (strValue.equalsIgnoreCase("true")) 
            ((JToggleButton.ToggleButtonModel)modelObject).setSelected(true);
          else
            ((JToggleButton.ToggleButtonModel)modelObject).setSelected(false);
        }
        else if (modelObject instanceof ComboBoxModel) {
          ((ComboBoxModel)modelObject).setSelectedItem(strValue);
        }
        else {
          // Other model types are not changed; only their class name is printed.
          System.out.println("Model is a "+modelObject.getClass().getName());
        }
      }
    }
  }
}

/**
 * Returns the text of a text-field model for the given HTML id; returns null when the id is
 * unknown, the element has no model, the model is of another type (which is logged) or reading the
 * text fails.
 */
public String getElementText(String strElementID) {
  AttributeSet a;
  Object key;
  
  HTMLDocument doc = (HTMLDocument)EditorPane.getDocument();
  Element e = doc.getElement(strElementID);
  if (e != null) {
    a = e.getAttributes();
    Enumeration keys = a.getAttributeNames();
    while (keys.hasMoreElements()) {
      key = keys.nextElement();
      if (key.toString().equalsIgnoreCase("model")) {
        Object modelObject = a.getAttribute(key);
        if (modelObject instanceof PlainDocument) {
          PlainDocument pdoc = (PlainDocument) modelObject;
          try {
            return pdoc.getText(0,pdoc.getLength());
          }
          catch (Exception ex) {
            System.out.println("error in getElementText: "+ex.toString());
          }
        }
        else {
          MainWin.appendToLog("THtmlViewer","getElementText",Thread.currentThread(),null,4,
                              "Element uses unrecognized model");
        }
      }
    }
  }
  return null;
}

/** Called when a form is submitted. */
public void processFormSubmission(HyperlinkEvent e) {
  // Handles a submitted form in four steps: read the data for token, refresh and chooser fields;
  // strip the star prefixes; match the action URL against the pseudo-URLs; otherwise load the
  // result into a frame or into the pane on a background thread through the HTTP get or post
  // script.
  boolean boolRefresh = false;
  // The debug dump runs only when DEBUG=TRUE, in any case, appears after the first character of
  // the form data.
  if (((FormSubmitEvent)e).getData().toUpperCase().indexOf("DEBUG=TRUE")>0) {
    System.out.println("____________________________________________________");
    System.out.println("Form submitted");
    System.out.println("url="+e.getURL());
    System.out.println("port="+e.getURL().getPort());
    System.out.println("Method="+((FormSubmitEvent)e).getMethod());
    System.out.println("Data="+((FormSubmitEvent)e).getData());
    System.out.println("____________________________________________________");
  }

  String strHyperlink = e.getURL().toString();
  String strHyperlinkUpperCase = strHyperlink.toUpperCase();

  // Fix problem with file urls in form of file://d:/ path
  if ((strHyperlinkUpperCase.startsWith("FILE:/"))&&(!strHyperlinkUpperCase.startsWith("FILE://"))) {
    strHyperlink = "file://"+strHyperlink.substring(5);
    strHyperlinkUpperCase = strHyperlink.toUpperCase();
  }

  // Final copies so the anonymous threads and runnables below can use these values.
  final String strHyperlinkUpperCase2 = strHyperlinkUpperCase;
  final String strHyperlink2 = strHyperlink;
  // Decides the default port 443 or 80 and the secure flag passed to the HTTP script.
  final boolean boolSecure = strHyperlinkUpperCase.startsWith("HTTPS");

  String strData = ((FormSubmitEvent)e).getData();
  String strEncodedData = utility.charutil.tokenizeForPost(strData,false);
  // Process form data for tokens
  if (strEncodedData.length() > 0) {
    // The data is split at & into pairs and each pair at =, and the parts after the name are
    // joined again with =; for example *Name=a=b sets the application token Name to a=b, and
    // *City=New+York sets City to New York.
    String strDataArray[] =  utility.charutil.getSubStringArray(strEncodedData,'&',true);
    String strTokenArray[]; 
    if ((strDataArray != null)&&(strDataArray.length > 0)) {
      for (int r = 0;r < strDataArray.length;r++) {
        strTokenArray = utility.charutil.getSubStringArray(strDataArray[r],'=',true);
        if ((strTokenArray != null)&&(strTokenArray.length > 1)) {
          // Set tokens starting with "*" to values entered in the form
          if (strTokenArray[0].startsWith("*")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1;i < strTokenArray.length;i++) {
              if (i > 1)
                sb.append("=");
              sb.append(strTokenArray[i]);
            }
            MainWin.Application.setTokenValue(strTokenArray[0].substring(1),utility.charutil.replaceChar(sb.toString(),'+',' '));
          }
          else if (strTokenArray[0].equalsIgnoreCase("refresh")&&strTokenArray[1].equalsIgnoreCase("true")) {
            // Refresh the html page.
            boolRefresh = true;
          }
          else if (strTokenArray[0].toUpperCase().startsWith("DATECHOOSER-")) {
            String strElementID = utility.charutil.replaceAllSubstrings(
                utility.charutil.getSubStringArray(strTokenArray[0],'-',true)[1],".x","");
            strElementID = utility.charutil.replaceAllSubstrings(strElementID,".y","");
            HTMLDocument doc = (HTMLDocument)EditorPane.getDocument();
            Element element = doc.getElement(strElementID);
            if (element != null) {
              java.util.Date d = utility.dateutil.parseDate(getElementText(strElementID));
              Component c = (Component) getComponent(element);
              // The picker is placed just below the field, by adding the field's height to the
              // converted screen position.
              Rectangle rBounds = c.getBounds();
              Point pt = new Point(c.getX(),c.getY());
              javax.swing.SwingUtilities.convertPointToScreen(pt,c);
              d = controls.TDatePicker.selectDate(MainWin,d,pt.x,pt.y+rBounds.height);
              if (d != null)
                setElementText(strElementID,utility.dateutil.formatDate(d,"MM-dd-yyyy"));
            }
            // Returns without dispatching the form, so the page stays as it is.
            return;
          }
          else if (strTokenArray[0].toUpperCase().startsWith("FILECHOOSER-")) {
            String strTokenArray2[] = utility.charutil.getSubStringArray(strTokenArray[0],'-',true);
            String strParams[] = new String[3];
            String strElementID = utility.charutil.replaceAllSubstrings(strTokenArray2[1],".x","");
            strElementID = utility.charutil.replaceAllSubstrings(strElementID,".y","");
            strParams[0] = "";
            strParams[1] = "";
            strParams[2] = "file";
            if (strTokenArray2.length > 2)
              strParams[0] = strTokenArray2[2];
            if (strTokenArray2.length > 3)
              strParams[1] = strTokenArray2[3];
            if (strTokenArray2.length > 4)
              strParams[2] = strTokenArray2[4];
            if (pub.exec.selectFile(strParams)) {
              // Selected file name is stored in the token $SelectFile
              setElementText(strElementID,MainWin.Application.getTokenValue("$SelectFile"));
            }
            // Returns after the chooser, whether or not a file was picked, so the form is not
            // sent.
            return;
          }
        }
      }
    }
  }
  
  // Strip out any * values from strData - not needed
  strData = utility.charutil.replaceAllSubstrings(strData,"&*","&");

  if (strData.startsWith("*"))
    strData = strData.substring(1);

  final String strData2 = strData;
  final boolean boolRefresh2 = boolRefresh;

  if ((strHyperlinkUpperCase2.startsWith("HTTP://!"))||
      (strHyperlinkUpperCase2.startsWith("HTTPS://!"))) {
    System.out.println("strHyperlink="+strHyperlink2);
    System.out.println("strData="+strData2);
    
    StringBuilder sbURL = new StringBuilder(strHyperlink2+"?"+
                             utility.charutil.tokenizeForPost(strData2,false));
    utility.charutil.remove_char(sbURL,sbURL,'!');
    exec.launchViewer(sbURL.toString());
  } 
  else if (strHyperlinkUpperCase2.startsWith("HTTP://BACK")) {
    previousPage();
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://NEXT")) {
    nextPage();
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://HOME")) {
    homePage();
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://REFRESH")) {
    refresh();
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://MAILTO:")) {
    String url = e.getURL().toString();
    exec.launchViewer(url.substring(7));
  }
  else if (strHyperlinkUpperCase2.startsWith("MAILTO:")) {
    String url = e.getURL().toString();
    exec.launchViewer(url);
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://VIEWSRC.")) {
    String url = e.getURL().toString();
    viewSource(url.substring(15));
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://SEND.")) {
    String url = e.getURL().toString();
    sendTo(url.substring(12));
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://SCRIPT.")) {
    // Script links are not run when the current page was loaded from http or https.
    if (isNetworkPage(strHyperlink2))
      return;
    // The script runs on a low-priority thread with the cleaned form data as parameters; a result
    // of refresh, or the refresh field, reloads the page, while any other non-empty result becomes
    // the new page content.
    Thread t = new Thread() {
      public void run() {
        String strScriptName = strHyperlink2.substring(14);
        Cursor cPrevious = EditorPane.getCursor();
        EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        TExecScript es = new TExecScript(strScriptName,null,null);
        es.setParameters(strData2);
        if (Debug)
          System.out.println("THtmlViewer Executing Script: "+strScriptName);
        es.executeScript();
        if (Debug)
          System.out.println("THtmlViewer Executing Script Complete: "+strScriptName);
        Object o = es.getScriptResult();
        if (o != null) {
          String strResult = (String) o;
          if (boolRefresh2||strResult.equalsIgnoreCase("refresh")) {
            refresh();
          }
          else if (strResult.length() > 0) { 
            if (Debug)
              System.out.println("THtmlViewer setting content to script result");
            THtmlContent content = new THtmlContent(strResult);
            strResult = content.getProcessedContent();
            // A new document is installed before setText; setDocument fires the "document" event,
            // which starts the focus search in propertyChange.
            EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
            EditorPane.setText(strResult);
            EditorPane.setCaretPosition(0);
          }
        }
        else {
          if (boolRefresh2)
            refresh();
        }
        EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    };
    t.setPriority( Thread.MIN_PRIORITY );
    t.start();
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://ACTION.")) {
    String strAction = strHyperlink2.substring(14);
    // The action is looked up by the name after the 14-character prefix; an unknown name does
    // nothing.
    TAppActionObject appActionObj = MainWin.Application.AppAction.getAppActionObject(strAction);
    if (appActionObj != null)
      MainWin.executeActionObject(appActionObj.ActionObject,null);
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://VIEW.")) {
    // The first &-separated part after the prefix is the view description, which is passed with
    // the form data to the view selection script; start runs it without waiting for it.
    String strView = strHyperlink2.substring(12);
    String strArray[] =  utility.charutil.getSubStringArray(strView,'&',true);
    if ((strArray != null)&&(strArray.length > 0)) {
      // Dispatch command with parameters set by user
      TExecScript es = new TExecScript("Aspect_Common_selectView",null,null);
      es.setParameters(new String[] {"THtmlViewer","","Description="+strArray[0]+"&"+strData2});
      es.start();
    }
    else {
      MainWin.appendToLog("THtmlViewer","hyperlinkUpdate",Thread.currentThread(),null,3,
          "Invalid view in URL: "+strHyperlink2);
    }
  }  
  else if (strHyperlinkUpperCase2.startsWith("HTTP://ACTION.")) {
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://DRAROTIA.")) {
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://DIALOG.")) {
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://VIEW.")) {
  }
  else {
    // Ordinary submission: the current page goes on the back stack and forward history is cleared
    // before loading. The event is cast to HTMLFrameHyperlinkEvent, which FormSubmitEvent extends,
    // to read the target.
    stackBack.push(strSetText);
    stackNext.clear();
    String strTarget = ((HTMLFrameHyperlinkEvent)e).getTarget();
    // For _self, the frame whose document sent the form is found in the viewer's document and
    // reloaded with the data appended; this path then continues to the background load below as
    // well.
    if (strTarget.equalsIgnoreCase("_self")) {
      final Element elementFrameSource = ((HTMLDocument)((HTMLFrameHyperlinkEvent)e).getSourceElement().getDocument()).getDefaultRootElement();
      String strURL;
      Element elementFrameTarget = findElement(((HTMLDocument)EditorPane.getDocument()).getDefaultRootElement(),elementFrameSource);
      if (elementFrameTarget != null) {
        if (strHyperlink.endsWith("/")&&(strHyperlink.indexOf("?")<0))
          strURL = strHyperlink+"?"+strData;
        else
          strURL = strHyperlink+"&"+strData;
        URL urlTarget = utility.dosutil.makeURL(strURL);
        final URL urlTarget2 = urlTarget;
        final Element elementFrameTarget2 = elementFrameTarget;
        ((HTMLDocument)EditorPane.getDocument()).processHTMLFrameHyperlinkEvent(new HTMLFrameHyperlinkEvent(e.getSource(),
            HyperlinkEvent.EventType.ACTIVATED,urlTarget2,elementFrameTarget2,"_self"));
      }
    }
    else if (!strTarget.equalsIgnoreCase("_self")) {
      HTMLDocument doc = (HTMLDocument)EditorPane.getDocument();
      final HTMLDocument doc2 = doc;
      // A named target is the frame element whose NAME attribute matches; the load is posted to
      // the event dispatch thread, and the method returns without the background load.
      Element elementTarget = doc.getElement(doc.getDefaultRootElement(),HTML.Attribute.NAME,strTarget);
      if (elementTarget != null) {
        String strURL;
        if (strHyperlink.endsWith("/")&&(strHyperlink.indexOf("?")<0))
          strURL = strHyperlink+"?"+strData;
        else
          strURL = strHyperlink+"&"+strData;
        URL urlTarget = utility.dosutil.makeURL(strURL);
        final URL urlTarget2 = urlTarget;
        final Element elementFrameTarget2 = elementTarget;
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            HTMLFrameHyperlinkEvent frameEvent = new HTMLFrameHyperlinkEvent(e.getSource(),
                HyperlinkEvent.EventType.ACTIVATED,urlTarget2,elementFrameTarget2,"_self");
            doc2.processHTMLFrameHyperlinkEvent(frameEvent);
          }
        });
      }
      else {
        MainWin.appendToLog("THtmlViewer","hyperlinkUpdate",Thread.currentThread(),null,4,
            "Cannot locate frame with the name  "+strTarget);
      }
      return;
    }
    // Background load of the submitted page: a file URL is read and processed directly, any other
    // URL is fetched through the application's HTTP get or post script.
    Thread t = new Thread() {
      public void run() {

        if (strHyperlinkUpperCase2.startsWith("FILE:")) {
          stackNext.clear();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // File content is processed with charset declarations and scripts removed before it is
          // shown as text.
          THtmlContent content = new THtmlContent(strHyperlink2,false,strHyperlink2);
          String strResult = content.getProcessedContent();
          content.removeCharset();
          strResult = content.removeScripts();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          // The current page is set only on this thread, after the content is ready.
          strSetText = strHyperlink2;
          EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
          EditorPane.setText(strResult);
          EditorPane.setCaretPosition(0);
        }
        else {
          stackNext.clear();
          strSetText = strHyperlink2;
          // The encoded data is appended as a query to the current page, so refresh and history
          // keep the submitted values.
          if (strData2.length() > 0) {
            String strEncodedArgs="?"+utility.charutil.tokenizeForPost(strData2,true);
            strSetText = strSetText+strEncodedArgs;
          }

          java.net.URL url = null;
          Cursor cPrevious = EditorPane.getCursor();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          TExecScript es;
          
          // The form's method chooses the GET or POST script.
          if (((FormSubmitEvent)e).getMethod() == FormSubmitEvent.MethodType.valueOf("GET"))
            es = new TExecScript("Aspect_Core_Http_Get",null,null);
          else
            es = new TExecScript("Aspect_Core_Http_Post",null,null);
          try {
            // This is only done to determine the host, path and port
            url = utility.dosutil.makeURL(strHyperlink2);
          }
          catch (Exception e) {
            MainWin.appendToLog("THtmlViewer","hyperlinkUpdate",Thread.currentThread(),null,4,
                                "Error posting form: "+e.toString());
          }
          // Script parameters in order: host, path (/ when empty), data, port, the fixed value
          // 120000 and the secure flag true or false.
          String strParameters[] = new String[6];
          strParameters[0] = url.getHost();
          strParameters[1] = url.getPath();
          if (strParameters[1].length() == 0)
            strParameters[1] = "/";
          
          // Sub char for ampersand
          String strSubChar = "\u00ff";
          strParameters[2] = utility.charutil.replaceAllSubstrings(strData2,"%26",strSubChar);
          
          strParameters[2] = utility.charutil.tokenizeForPost(strParameters[2],false);
          
          // Restore char for ampersand; a post sends the form's data as it came, still encoded
          strParameters[2] = (((FormSubmitEvent)e).getMethod() == FormSubmitEvent.MethodType.valueOf("GET")) ?
            utility.charutil.replaceAllSubstrings(strParameters[2],strSubChar,"%26") : strData2;
          
          // Process parameters appended to the url
          String strURLArgs = url.getQuery();
          if (strURLArgs != null) {
            strURLArgs = utility.charutil.tokenizeForPost(strURLArgs,false);
            if (strParameters[2].length() > 0)
              strParameters[2] = strParameters[2]+"&";
            strParameters[2] = strParameters[2]+strURLArgs;
          }
          
          if (url.getPort() <= 0)
            strParameters[3] = boolSecure ? "443" : "80";
          else
            strParameters[3] = Integer.toString(url.getPort());
          strParameters[4] = "120000";
          if (boolSecure) {
            strParameters[5] = "true";
          }
          else {
            strParameters[5] = "false";
          }
          es.setParameters(strParameters);
          es.executeScript();
          Object o = es.getScriptResult();
          // The script's result is taken as the page markup and processed with the hyperlink
          // passed as the third argument.
          THtmlContent content = new THtmlContent((String) o,false,strHyperlink2);
          String strResult = content.getProcessedContent();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
          EditorPane.setText(strResult);
          EditorPane.setCaretPosition(0);
          // setText does not go through setPage, so no "page" event fires; the components of the
          // new document are styled here.
          setButtonRollovers(((HTMLDocument)EditorPane.getDocument()).getDefaultRootElement());
        }
      }
    };
    t.setPriority( Thread.MIN_PRIORITY );
    t.start();
  }
}

/** Handles hyperlinks activated inside a frame. */
public void processFrameHyperlink(HyperlinkEvent e) {
  // Handles links activated inside a frame: the same file URL repair as for forms, then viewsrc.,
  // send., script., action. and view. pseudo-URLs; any other link is passed to the document's
  // processHTMLFrameHyperlinkEvent, which loads it into the frame without touching the history
  // stacks.
  String strHyperlink = e.getURL().toString();
  String strHyperlinkUpperCase = strHyperlink.toUpperCase();

  // Fix problem with file urls in form of file://d:/ path
  if ((strHyperlinkUpperCase.startsWith("FILE:/"))&&(!strHyperlinkUpperCase.startsWith("FILE://"))) {
    strHyperlink = "file://"+strHyperlink.substring(5);
    strHyperlinkUpperCase = strHyperlink.toUpperCase();
  }

  final String strHyperlinkUpperCase2 = strHyperlinkUpperCase;
  final String strHyperlink2 = strHyperlink;
  final boolean boolSecure = strHyperlinkUpperCase.startsWith("HTTPS");

  if (strHyperlinkUpperCase2.startsWith("HTTP://VIEWSRC.")) {
    String url = e.getURL().toString();
    viewSource(url.substring(15));
    return;
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://SEND.")) {
    String url = e.getURL().toString();
    sendTo(url.substring(12));
    return;
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://SCRIPT.")) {
    // Same rule as for forms: no script link runs from a page loaded over the network.
    if (isNetworkPage(strHyperlink2))
      return;
    String strScriptName = strHyperlink2.substring(14);
    // Unlike the other handlers, the script runs through the main window directly, with no
    // background thread and no use of its result.
    Aspect.MainWin.executeScript(strScriptName);
    return;
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://ACTION.")) {
    String strAction = strHyperlink2.substring(14);
    TAppActionObject appActionObj = MainWin.Application.AppAction.getAppActionObject(strAction);
    if (appActionObj != null)
      MainWin.executeActionObject(appActionObj.ActionObject,null);
    return;
  }
  else if (strHyperlinkUpperCase2.startsWith("HTTP://VIEW.")) {
    // The whole text after the prefix is the view description; no form data is added here.
    String strView = strHyperlink2.substring(12);
    // Dispatch command with parameters set by user
    TExecScript es = new TExecScript("Aspect_Common_selectView",null,null);
    es.setParameters(new String[] {"THtmlViewer","","Description="+strView});
    es.start();
    return;
  }
  ((HTMLDocument)EditorPane.getDocument()).processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent)e);
}


/**
 * Handles plain links: only ACTIVATED events are processed, so hovering over a link does nothing.
 * Query tokens are set, file targets are checked, pseudo-URLs are dispatched and other URLs load
 * on a background thread; listeners are notified at the end for most branches.
 */
public void processHyperlink(final javax.swing.event.HyperlinkEvent e) {
  if ( e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {

    // A link whose URL cannot be formed is logged and ignored.
    if (e.getURL() == null) {
      MainWin.appendToLog("THtmlViewer","getLinkContent",Thread.currentThread(),null,3,
          "Invalid hyperlink[1]");
      return;
    }

    
    String strHyperlink = e.getURL().toString();
    String strHyperlinkUpperCase = strHyperlink.toUpperCase();
    
    boolean boolDebug = false;
    // Tracing is switched on when DEBUG=TRUE, in any case, appears after the first character of
    // the link.
    if (strHyperlinkUpperCase.indexOf("DEBUG=TRUE") > 0) {
      boolDebug = true;
      System.out.println("____________________________________________________");
      System.out.println("Processing hyperlink");
      System.out.println("URL="+strHyperlink);
    }
    // Fix problem with file urls in form of file://d:/ path
    if ((strHyperlinkUpperCase.startsWith("FILE:/"))&&(!strHyperlinkUpperCase.startsWith("FILE://"))) {
      strHyperlink = "file://"+strHyperlink.substring(5);
      strHyperlinkUpperCase = strHyperlink.toUpperCase();
    }
    
    String strQueryParameters = "";
    String[] strValueArray;
    // Query pairs whose name starts with * set application tokens with + read as a space; for
    // example page.html?*User=Ann+Lee&x=1 sets User to Ann Lee and ignores x. Only the part
    // between the first and second = is used, unlike form data.
    String strEncodedLink = utility.charutil.tokenizeForPost(strHyperlink,false);
    if (strEncodedLink.length() > 0) {
      String strValues[] =  utility.charutil.getSubStringArray(strEncodedLink,'?',true);
      if ((strValues != null )&&(strValues.length > 1)) {
        strQueryParameters = strValues[1];
        // Process values as key/value pairs
        strValues =  utility.charutil.getSubStringArray(strValues[1],'&',true);
        for (int i = 0;(i < strValues.length);i++) {
          strValueArray = utility.charutil.getSubStringArray(strValues[i],'=',true);
          if ((strValueArray != null )&&(strValueArray.length > 1)) {
            if (strValueArray[0].startsWith("*")) {
              String strName = strValueArray[0].substring(1);
              String strValue = utility.charutil.replaceChar(strValueArray[1],'+',' ');
              MainWin.Application.setTokenValue(strName,strValue);
              if (boolDebug)
                System.out.println("Set Token "+strName+" to "+strValue);
            }
          }
        }
      }
    }
    if (boolDebug) {
      System.out.println("____________________________________________________");
    }
    // Strip out the '*' characters
    String strData = utility.charutil.replaceAllSubstrings(strQueryParameters,"*","");
    
    // Check that file hyperlinks exist
    if (strHyperlink.toUpperCase().startsWith("FILE:")) {
      if ((strHyperlinkUpperCase.indexOf(".JAR")>=0)||(strHyperlinkUpperCase.indexOf(".ZIP")>=0)) {
        String strArchive = strHyperlink;
        int iLocate = strArchive.indexOf("?");
        // Strip off query string.
        if (iLocate > 0)
          strArchive = strArchive.substring(0,iLocate);
        utility.asciifiles.TAsciiInput asciiInput = new utility.asciifiles.TAsciiInput(strArchive,'\0');
        boolean boolFileExists = asciiInput.isValid();
        asciiInput.dispose();
        if (!boolFileExists) {
          MainWin.appendToLog("THtmlViewer","getLinkContent",Thread.currentThread(),null,3,
              "Hyperlink does not exist in archive: '"+strHyperlink+"'");
          return;
        }
      }
      else {            
        try {
          Object fileobj = null;
          String strFileName = "";
          
          if (strHyperlink.toUpperCase().startsWith("FILE://!"))
            strFileName = strHyperlink.substring(8);
          else if (strHyperlink.toUpperCase().startsWith("FILE://"))
            strFileName = strHyperlink.substring(7);
          else 
            strFileName = strHyperlink.substring(5);
          int u = strFileName.indexOf("?");
          if (u > 0)
            strFileName = strFileName.substring(0,u);
          fileobj = new File(strFileName);
          if (!((File) fileobj).exists()) {
            MainWin.appendToLog("THtmlViewer","getLinkContent",Thread.currentThread(),null,3,
                "Hyperlink does not exist: '"+strHyperlink+"'");
            return;
          }
          if (((File) fileobj).isDirectory()) {
            MainWin.appendToLog("THtmlViewer","getLinkContent",Thread.currentThread(),null,3,
                "Hyperlink is a directory, not a file: '"+strHyperlink+"'");
            return;
          }
        }
        catch (Exception ex) {
          // An exception during the check is logged but does not stop the link from being
          // processed.
          MainWin.appendToLog("THtmlViewer","getLinkContent",Thread.currentThread(),ex,3,
              "Invalid hyperlink[2]: '"+strHyperlink+"'");
        }
      }
    }
    
    if (strHyperlinkUpperCase.startsWith("HTTP://BACK")) {
      previousPage();
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://NEXT")) {
      nextPage();
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://HOME")) {
      homePage();
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://REFRESH")) {
      // refresh returns at once, so listeners are not notified for it; back, next and home fall
      // through and are notified.
      refresh();
      return;
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://MAILTO:")) {
      String url = e.getURL().toString();
      exec.launchViewer(url.substring(7));
    }
    else if (strHyperlinkUpperCase.startsWith("MAILTO:")) {
      String url = e.getURL().toString();
      exec.launchViewer(url);
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://VIEWSRC.")) {
      String url = e.getURL().toString();
      viewSource(url.substring(15));
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://SEND.")) {
      String url = e.getURL().toString();
      sendTo(url.substring(12));
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://SCRIPT.")) {
      // Script links run without parameters, and the method returns before listeners are notified.
      if (isNetworkPage(strHyperlink))
        return;
      final String strHyperlink2 = strHyperlink;
      Thread t = new Thread() {
        public void run() {
          String strScriptName = strHyperlink2.substring(14);
          Cursor cPrevious = EditorPane.getCursor();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          TExecScript es = new TExecScript(strScriptName,null,null);
          if (Debug)
            System.out.println("THtmlViewer Executing Script: "+strScriptName);
          es.executeScript();
          if (Debug)
            System.out.println("THtmlViewer Executing Script Complete: "+strScriptName);
          Object o = es.getScriptResult();
          if (o != null) {
            String strResult = (String) o;
            // A result of refresh reloads the page; any other non-empty result replaces the page
            // content, and an empty or null result leaves the page as it is.
            if (strResult.equalsIgnoreCase("refresh"))
              refresh();
            else if (strResult.length() > 0) { 
              if (Debug)
                System.out.println("THtmlViewer setting content to script result");
              THtmlContent content = new THtmlContent(strResult);
              strResult = content.getProcessedContent();
              EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
              EditorPane.setText(strResult);
              EditorPane.setCaretPosition(0);
            }
          }
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      };
      t.setPriority( Thread.MIN_PRIORITY );
      t.start();
      return;
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://ACTION.")) {
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://DRAROTIA.")) {
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://DIALOG.")) {
    }
    else if (strHyperlinkUpperCase.startsWith("HTTP://VIEW.")) {
    }
    else if ((strHyperlinkUpperCase.startsWith("HTTP://!"))||
              (strHyperlinkUpperCase.startsWith("HTTPS://!"))||
              (strHyperlinkUpperCase.startsWith("FILE://!"))) {
      StringBuilder sbURL = new StringBuilder(strHyperlink);
      utility.charutil.remove_char(sbURL,sbURL,'!');
      exec.launchViewer(sbURL.toString());
    }
    else {
      // Ordinary link: the current page goes on the back stack and forward history is cleared
      // before the background load starts.
      stackBack.push(strSetText);
      stackNext.clear();
      
      Thread t = new Thread() {
        public void run() {
          // The current page changes on the worker thread, after the history push done on the
          // calling thread.
          strSetText = e.getURL().toString();
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          THtmlContent content = new THtmlContent(e.getURL().toString());
          String strResult = content.getProcessedContent();
          content.removeCharset();
          strResult = content.removeScripts();
          // A fresh document is installed before setPage; it records no page URL, so setPage
          // reloads the temporary file even though its URL is the same for every load.
          EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
          try {
            File f = getTempFile();
            FileOutputStream fos;
            // false truncates the file, so the previous page's content is replaced; getBytes uses
            // the platform default charset.
            fos = new FileOutputStream(f,false);
            try {
              fos.write(strResult.getBytes());
            }
            finally {
              fos.close();
            }
            EditorPane.setPage(f.toURL());
          }
          catch (Exception ex) {
            System.out.println("fileoutputstream error: "+ex.toString());
          }
          java.awt.Point p = new java.awt.Point(0,0);
          // Scrolls the viewport back to its top-left corner for the new page.
          getViewport().scrollRectToVisible(new java.awt.Rectangle(p.x,p.y,1,1));
          EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      };
      t.setPriority( Thread.MIN_PRIORITY );
      t.start();
    }
    // Listeners are called after the link is dispatched, while a load started above may still be
    // running.
    if (arListeners.size() > 0) {
      for (int i = 0;i < arListeners.size();i++) {
        ((HyperlinkListener)arListeners.get(i)).hyperlinkUpdate(e);
      }
    }
  }
}

/** A page fetched from a web server may not run the application's scripts through its links */
private boolean isNetworkPage(String strHyperlink) {
  // String.valueOf turns a null current page into the text null, which starts with neither prefix,
  // so no page yet counts as local; only the current page's address is checked, not the link's.
  String strPage = String.valueOf(strSetText).toUpperCase();
  if (!strPage.startsWith("HTTP://") && !strPage.startsWith("HTTPS://"))
    return false;
  MainWin.appendToLog("THtmlViewer","hyperlinkUpdate",Thread.currentThread(),null,3,
      "Link of a page from the network not run: '"+strHyperlink+"'");
  return true;
}

/**
 * FormSubmitEvent extends HTMLFrameHyperlinkEvent, so it must be tested first, or forms would go
 * to the frame handler.
 */
public void hyperlinkUpdate(HyperlinkEvent e) {
  if (e instanceof FormSubmitEvent)
    processFormSubmission(e);
  else if (e instanceof HTMLFrameHyperlinkEvent)
    processFrameHyperlink(e);
  else 
    processHyperlink(e);
}
  
/** Reloads the current page - process the URL again */
public void refresh() {
  // Ignored while a setText load is in progress; otherwise reloads the current page without
  // changing the history stacks.
  if (InSetText)
    return;
  setText(strSetText,true,true);
}

public THtmlEditorPane getEditorPane() {
  return EditorPane;
}

/** Spawns a TSetTextThread thread which sets the html document later*/
public synchronized void setText(String strURLorContent, boolean boolProcessURL, boolean boolSetHomePage) {
  // abort only sets a flag that the old thread checks after its content is processed, so that
  // thread still finishes its work but does not show its result.
  if ((SetTextThread != null)&&(SetTextThread.isAlive()))
    SetTextThread.abort();
  InSetText = true;
  EditorPane.setDocument(EditorPane.getEditorKit().createDefaultDocument());
  String strPath = MainWin.Application.getTokenValue("packageurl_aspect_software_net_core");
  
  // With an empty package URL token no loading page is shown and the pane stays blank until the
  // load ends.
  if (strPath.length() > 0) {
    strPath += "core/doc/loading.html";
    if (!strPath.toUpperCase().startsWith("HTTP")) {
      if (strPath.startsWith("/")||strPath.startsWith("\\"))
        strPath = "file://"+strPath;
      else
        strPath = "file:///"+strPath;
    }
    THtmlContent content = new THtmlContent(strPath);
    String strResult = content.getProcessedContent();
    EditorPane.setText(strResult);
    EditorPane.setCaretPosition(0);
  }
  int XPos = 0;
  int YPos = 0;
  Point p = new Point(0,0);
  // Only the first call sets the home page.
  if (strHomePage == null)
    strHomePage = strURLorContent;
  if (!boolProcessURL) {
    strSetText = strURLorContent;
    SetTextThread = new TSetTextThread(strURLorContent);
    SetTextThread.start();
  }
  else {
    // Both branches record the current page and start a fresh load thread the same way, whichever
    // boolProcessURL is.
    strSetText = strURLorContent;
    SetTextThread = new TSetTextThread(strURLorContent);
    SetTextThread.start();
  }
}

/**
 * Low-priority worker that processes one URL or content through THtmlContent, writes the result to
 * the temporary file and shows it with setPage unless it has been aborted.
 */
private class TSetTextThread extends Thread {
  String text = "";
  /**
   * Set from setText's thread and read once by run after content processing.
   */
  boolean Abort = false;
  
  public TSetTextThread (String text) {
    setPriority( Thread.MIN_PRIORITY );
    this.text = text;
  }
  
  public void abort() {
    Abort = true;
  }
  
  @Override
  public void run() {
    String strResult;
    Cursor cPrevious = EditorPane.getCursor();
    EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    THtmlContent content = new THtmlContent(text);
    strResult = content.getProcessedContent();
    // Charset declarations and scripts are removed from the processed content before it is shown.
    content.removeCharset();
    strResult = content.removeScripts();
    if (!Abort) {
      // Cleared so the "document" event from the load starts a new focus search.
      DefaultFocus = null;
      EditorPane.getDocument().addDocumentListener(THtmlViewer.this);
      try {
        File f = getTempFile();
        FileOutputStream fos;
        fos = new FileOutputStream(f,false);
        try {
          fos.write(strResult.getBytes());
        }
        finally {
          fos.close();
        }
        // setText installed a fresh document first, so the pane has no page URL and setPage
        // reloads the file even though its URL repeats on every load; this fires "page", which
        // styles the new page in propertyChange.
        EditorPane.setPage(f.toURL());
      }
      catch (Exception e) {
        System.out.println("fileoutputstream error: "+e.toString());
      }
      Point p = new Point(0,0);
      getViewport().scrollRectToVisible(new Rectangle(p.x,p.y,1,1));
      EditorPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // Cleared whether or not the thread was aborted, which lets refresh run again.
    InSetText = false;
  }
}
  
/** Returns the current contents of the THtmlEditorPane */
public String getText() {
  // Returns the markup the editor kit writes for the current document, not the text that was
  // loaded.
  return EditorPane.getText();
}

public void homePage() {
  // Clears both stacks, so going home starts a new history.
  if (strHomePage != null) {
    stackNext.clear();
    stackBack.clear();
    setText(strHomePage,false,true);
  }
}

public void previousPage() {
  // For example, with back holding A and the current page B, next receives B and A is loaded;
  // nothing happens when back is empty.
  if (stackBack.size() > 0) {
    stackNext.push(strSetText);
    strSetText = (String)stackBack.pop();
    setText(strSetText,true,true);
    // Runs right after the load starts, while the loading page is shown.
    EditorPane.setCaretPosition(0);
  }
}

public void nextPage() {
  // Mirror of previousPage: the current page moves to the back stack and the top of the next stack
  // is loaded.
  if (stackNext.size() > 0) {
    stackBack.push(strSetText);
    strSetText = (String)stackNext.pop();
    setText(strSetText,true,true);
    EditorPane.setCaretPosition(0);
  }
}

/** Returns the count of html pages on the specified stack.
 * @param Which 0=Back 1=Next
 */
public int getStackCount(int Which) {
  // Returns -1 for any value other than 0 or 1.
  if (Which == 0)
    return stackBack.size();
  else if (Which == 1)
    return stackNext.size();
  else
    return -1;
}

public Dimension getPreferredSize() {
  return super.getPreferredSize();
}

public void setPreferredSize(Dimension d) {
  // Sizes are also set on the pane, so the scrolled view follows the viewer's size.
  super.setPreferredSize(d);
  EditorPane.setPreferredSize(d);
}

public Dimension getMaximumSize() {
  return super.getMaximumSize();
}

public void setMaximumSize(Dimension d) {
  super.setMaximumSize(d);
  EditorPane.setMaximumSize(d);
}

public Dimension getMinimumSize() {
  return super.getMinimumSize();
}

public void setMinimumSize(Dimension d) {
  super.setMinimumSize(d);
  EditorPane.setMinimumSize(d);
}

public void setOpaque(boolean b) {
  super.setOpaque(b);
  // EditorPane is still null while the JScrollPane constructor runs, and overrides such as this
  // one can be reached from it.
  if (EditorPane != null)
    EditorPane.setOpaque(b);
}

public void setBorder(Border b) {
  // Border calls are redirected to the viewport border, so the scroll pane's own border is never
  // set through these methods.
  setViewportBorder(b);
}

public Border getBorder() {
  return getViewportBorder();
}

public void invalidate() {
  // Same null guard as setOpaque, since invalidate is reached during construction before
  // EditorPane is set.
  if (EditorPane != null)
    EditorPane.invalidate();
  super.invalidate();
}

public void revalidate() {
  if (EditorPane != null)
    EditorPane.revalidate();
  super.revalidate();
}

/**
 * Writes the current markup to the file using the platform default charset; any failure is logged
 * and returns false.
 */
public boolean saveToFile(String strFileName) {
  try {
    utility.TFile f = new utility.TFile(strFileName);
    f.validatePathToFile(true);
    java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
    try {
      String strValue = getText();
      fos.write(strValue.getBytes());
    }
    finally {
      fos.close();
    }
  }
  catch (Exception e) {
    MainWin.appendToLog("THtmlViewer","saveToFile",Thread.currentThread(),e,4,
                        "Error saving document to file: "+e.toString());
    return false;
  }
  return true;
}
  
/**
 * After the mail dialog returns ok, in any case, the content is written to a temporary .txt file
 * under home/temp and mailed on a low-priority thread with the account, recipients, subject and
 * body read from the dialog's tokens; the file is deleted after sending.
 */
public void sendAsAttachment(String content) {
  if (MainWin.executeDialog("Aspect_Common_Send_Mail",0).equalsIgnoreCase("ok")) {
    String strPrefix;
    String strHomeDir = MainWin.Application.getHomeDir();
    strPrefix = strHomeDir + "temp";
    // The name made from the temp prefix is appended to home/temp/ to form the full path of the
    // attachment.
    String strFileName = utility.dosutil.getTempFilename(strPrefix,"","txt");
    strFileName = strHomeDir+"temp/"+strFileName;
    try {
      utility.TFile f = new utility.TFile(strFileName);
      f.deleteOnExit();
      f.validatePathToFile(true);
      java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
      String strValue = content;
      fos.write(strValue.getBytes());
      fos.close();
    }
    catch (Exception e) {
      MainWin.appendToLog("THtmlViewer","sendAsAttachment",Thread.currentThread(),null,4,
                          "Error sending attachment: "+e.toString());
      return;
    }
    final String strFileName2 = strFileName;

    Thread t = new Thread() {
      public void run() {
        String strAccount = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Account");
        String strTo = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_To");
        String strCC = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_CC");
        String strBCC = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_BCC");
        String strSubject = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Subject");
        String strBody = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Body");
        String strAttachmentArray[] = new String[1];
        strAttachmentArray[0] = strFileName2;
        utility.email.TSendMail.sendMail(strAccount,strTo,strSubject,strBody,strAttachmentArray,
                                         strCC,strBCC);
        try {
          // Delete the file
          File file = new File(strFileName2); 
          file.delete();
        }
        catch (Exception e){
        }
      }
    };
    t.setPriority( Thread.MIN_PRIORITY );
    t.start();
  }
}

/**
 * Copies the source file into home/temp under its own name and extension, overwriting any file of
 * that name, then mails it on a background thread the same way sendAsAttachment does.
 */
public void sendTo(String src) {
  System.out.println("sendTo: "+src);
  if (MainWin.executeDialog("Aspect_Common_Send_Mail",0).equalsIgnoreCase("ok")) {
    String strHomeDir = MainWin.Application.getHomeDir();
    String strFileName = utility.dosutil.getFileName(src)+utility.dosutil.getFileExt(src);
    strFileName = strHomeDir+"temp/"+strFileName;
    try {
      utility.asciifiles.TAsciiInput f1 = new utility.asciifiles.TAsciiInput(src,'\0',true);
      byte[] bytes = f1.get_entire_file();
      f1.dispose();
      utility.TFile f2 = new utility.TFile(strFileName);
      f2.deleteOnExit();
      f2.validatePathToFile(true);
      java.io.FileOutputStream fos = new java.io.FileOutputStream(f2);
      fos.write(bytes);
      fos.close();
    }
    catch (Exception e) {
      MainWin.appendToLog("THtmlViewer","sendTo",Thread.currentThread(),null,4,
                          "Error sending attachment: "+e.toString());
      return;
    }
    final String strFileName2 = strFileName;

    Thread t = new Thread() {
      public void run() {
        String strAccount = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Account");
        String strTo = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_To");
        String strCC = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_CC");
        String strBCC = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_BCC");
        String strSubject = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Subject");
        String strBody = MainWin.Application.getTokenValue("Aspect_Common_Send_Mail_Body");
        String strAttachmentArray[] = new String[1];
        strAttachmentArray[0] = strFileName2;
        utility.email.TSendMail.sendMail(strAccount,strTo,strSubject,strBody,strAttachmentArray,
                                         strCC,strBCC);
        try {
          // Delete the file
          File file = new File(strFileName2); 
          file.delete();
        }
        catch (Exception e){
        }
      }
    };
    t.setPriority( Thread.MIN_PRIORITY );
    t.start();
  }
}

/**
 * Copies the given file to a new temporary .txt file and opens that copy in the external viewer;
 * failures are logged.
 */
public void viewSource(String strFileName) {
  String strPrefix;
  String strFileName2;
  try {
    String strHomeDir = MainWin.Application.getHomeDir();
    strPrefix = strHomeDir + "temp";
    strFileName2 = utility.dosutil.getTempFilename(strPrefix,"","txt");
    strFileName2 = strHomeDir+"temp/"+strFileName2;
    utility.asciifiles.TAsciiInput f = new utility.asciifiles.TAsciiInput(strFileName,'\0',true);
    byte[] bytes = f.get_entire_file();
    f.dispose();
    utility.TFile f2 = new utility.TFile(strFileName2);
    f2.validatePathToFile(true);
    f2.deleteOnExit();
    java.io.FileOutputStream fos = new java.io.FileOutputStream(f2);
    fos.write(bytes);
    fos.close();
    exec.launchViewer(strFileName2);
  }
  catch (Exception e) {
    MainWin.appendToLog("THtmlViewer","viewSource",Thread.currentThread(),e,4,
                        "Error viewing source: "+e.toString());
  }
}

/**
 * Writes the current markup to a temporary .txt file and opens it in the external viewer; errors
 * here are ignored without logging.
 */
public void viewSource() {
  String strPrefix;
  String strFileName;
  try {
    String strHomeDir = MainWin.Application.getHomeDir();
    strPrefix = strHomeDir + "temp";
    strFileName = utility.dosutil.getTempFilename(strPrefix,"","txt");
    strFileName = strHomeDir+"temp/"+strFileName;
    utility.TFile f = new utility.TFile(strFileName);
    f.validatePathToFile(true);
    f.deleteOnExit();
    java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
    String strValue = getText();
    fos.write(strValue.getBytes());
    fos.close();
    exec.launchViewer(strFileName);
  }
  catch (Exception e) {
  }
}

/** Listens for events from the popup menu.*/
public void actionPerformed(ActionEvent e) {
  // A menu item's action command defaults to its label, so these comparisons, done in any case,
  // match the labels built in PopupListener.
  String s = e.getActionCommand();
  if (s.equalsIgnoreCase("back"))
    previousPage();
  else if (s.equalsIgnoreCase("next"))
    nextPage();
  else if (s.equalsIgnoreCase("home")) {
    homePage();
  }
  else if (s.equalsIgnoreCase("mail")) {
    sendAsAttachment(getText());
  }
  else if (s.equalsIgnoreCase("Save To File")) {
    // The file name chosen in the dialog is read from an application token after the dialog
    // returns ok.
    if (MainWin.executeDialog("CommonSelectFile",0).equalsIgnoreCase("ok")) {
      String strFileName = MainWin.Application.getTokenValue("$CommonSelectFileName");
      saveToFile(strFileName);
    }
  }
  else if (s.equalsIgnoreCase("View Source"))
    viewSource();
  else if (s.equalsIgnoreCase("Refresh")) {
    refresh();
  }
}

  /**
   * Shows the viewer's popup menu; the trigger is checked on both press and release because
   * platforms differ on which mouse event opens a popup.
   */
  public class PopupListener extends MouseAdapter {
    private Component LastSource = null;
    
    @Override
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        LastSource = e.getComponent();
        // The viewer takes focus before the menu is built and shown.
        THtmlViewer.this.requestFocus();
        TMainWin MainWin = THtmlViewer.this.MainWin;
        // A new menu is built for each trigger: the application's DesktopPopupMenu when one
        // exists, otherwise an empty menu.
        JPopupMenu EditorPopupMenu = (JPopupMenu) MainWin.Application.AppMenu.createPopupMenu("DesktopPopupMenu",null);
        if (EditorPopupMenu == null)
          EditorPopupMenu = new JPopupMenu();
        else {
          // A separator is kept at the top of the application's items so that it ends up between
          // them and the navigation items inserted above.
          if (!(EditorPopupMenu.getComponent(0) instanceof javax.swing.JSeparator))
            EditorPopupMenu.insert(new javax.swing.JSeparator(),0);
        }
        JMenuItem item;
        item = new javax.swing.JMenuItem("Home");
        item.addActionListener(THtmlViewer.this);
        // Home, Back and Next are inserted at indexes 0, 1 and 2, above the application's items;
        // Mail, Save To File, View Source, a separator and Refresh are appended at the bottom.
        EditorPopupMenu.insert(item,0);
        item = new javax.swing.JMenuItem("Back");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.insert(item,1);
        item = new javax.swing.JMenuItem("Next");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.insert(item,2);
        EditorPopupMenu.addSeparator();
        item = new javax.swing.JMenuItem("Mail");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.add(item);
        item = new javax.swing.JMenuItem("Save To File");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.add(item);
        item = new javax.swing.JMenuItem("View Source");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.add(item);
        EditorPopupMenu.addSeparator();
        item = new javax.swing.JMenuItem("Refresh");
        item.addActionListener(THtmlViewer.this);
        EditorPopupMenu.add(item);
        // The menu opens at the click point in the component that received the event, which may be
        // a frame's component.
        EditorPopupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }

  }
  
}
