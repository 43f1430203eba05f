package controls;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import aspect.TMainWin;
import collections.TComboBoxColl;
import resources.TApplication;

class TComboBoxTest
{
    @Test
    void returnKeyGivesTheKeyWhileTheComboKeepsTheShownItem()
    {
        // the collection expands tokens in its items through the application
        if (TMainWin.Application == null)
            TMainWin.Application = new TApplication(null);
        TComboBoxColl coll = new TComboBoxColl(false, 2);
        coll.add("A", "Alpha");
        coll.add("B", "Beta");
        TComboBox combo = new TComboBox(coll, 3);
        combo.setSelectedIndex(1);
        combo.setReturnKey(true);
        assertEquals("B", combo.getSelectedItem());
        assertEquals(1, combo.getSelectedIndex());
        assertEquals("Beta", combo.getModel().getSelectedItem());
        combo.setReturnKey(false);
        assertEquals("Beta", combo.getSelectedItem());
    }
}
