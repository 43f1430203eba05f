/*
 * Plain JTabbedPane that takes the tab placement and tab layout policy constants.
 */
package controls;

import javax.swing.JTabbedPane;

public class TTabbedPane extends JTabbedPane {

    //-------------------------------------------------------
    public TTabbedPane(int toLocation, int toPolicy) {
        super(toLocation, toPolicy);
    }

}
