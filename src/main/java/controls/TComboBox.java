package controls;

import collections.TComboBoxColl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.metal.MetalComboBoxButton;

import utility.objectutil;

public class TComboBox extends JComboBox
{
    public TComboBoxColl ComboBoxColl = null;
    public boolean ReturnKey = false;//if true, returns the keyvalue of the selected item instead of the string value
    public int FieldType;//Field type for converting string to type when returning key value
    private TComboBoxListener ComboBoxListener;
    public String ControlID;

    //----------------------------------------------------------------------------
    // Constructor for TComboBox
    //----------------------------------------------------------------------------
    public TComboBox(TComboBoxColl ACollection,int AFieldType)
    {
        super();
        ComboBoxColl = ACollection;
        FieldType = AFieldType;
        ComboBoxListener = new TComboBoxListener();
        addActionListener(ComboBoxListener);
        addItemListener(ComboBoxListener);
        setModel(new TComboBoxModel());
        initializeItems();
    }

    //----------------------------------------------------------------------------
    // Constructor for TComboBox
    //----------------------------------------------------------------------------
    public TComboBox(StringBuilder AControlID,TComboBoxColl ACollection,int AFieldType)
    {
        super();
        ComboBoxColl = ACollection;
        FieldType = AFieldType;
        ComboBoxListener = new TComboBoxListener();
        addActionListener(ComboBoxListener);
        addItemListener(ComboBoxListener);
        setModel(new TComboBoxModel());
        ControlID = AControlID.toString();
        initializeItems();
    }

    public static void makeTransparent(Component[] comps)
    {
       for ( int i = 0; i < comps.length; i++)
       {
          if( comps[i] instanceof MetalComboBoxButton)
          {
              ((MetalComboBoxButton)comps[i]).setOpaque( false);
              ((MetalComboBoxButton)comps[i]).setBorder(null);
          }
          else if( comps[i] instanceof JTextField)
          {
              ((JTextField)comps[i]).setOpaque( false);
              ((JTextField)comps[i]).setBorder(null);
          }
       }
    }

    //----------------------------------------------------------------------------
    // link in the transparency of our parent
    //----------------------------------------------------------------------------
    @Override
    public void setOpaque(boolean arg0)
    {
        super.setOpaque(arg0);
        if(getEditor()!=null)
        {
            Component comp = getEditor().getEditorComponent();
            if((comp!=null)&&(comp instanceof JComponent))
                ((JComponent)comp).setOpaque(arg0);
        }

        if(!arg0)
            makeTransparent( getComponents());
    }

    //----------------------------------------------------------------------------
    // link in the background of our parent
    //----------------------------------------------------------------------------
    @Override
    public void setBackground(Color arg0)
    {
        super.setBackground(arg0);
        //change the color of the editcomponent as well
        if(getEditor()!=null)
        {
            Component comp = getEditor().getEditorComponent();
            if((comp!=null)&&(comp instanceof JComponent))
                ((JComponent)comp).setBackground(arg0);
        }
    }

    //----------------------------------------------------------------------------
    // getSelectedIndex
    //----------------------------------------------------------------------------
    @Override
    public int getSelectedIndex()
    {
        // Get the superclass value of the selected index
        return super.getSelectedIndex();
    }

    //----------------------------------------------------------------------------
    // getSelectedKey
    //----------------------------------------------------------------------------
    public Object getSelectedKey()
    {
        TComboBoxModel M = (TComboBoxModel)getModel();
        return M.getSelectedKey();
    }

    //----------------------------------------------------------------------------
    // getSelectedItem
    //----------------------------------------------------------------------------
    @Override
    public Object getSelectedItem()
    {
        // The key of the selected item when ReturnKey is set, else the item itself. The model
        // keeps the shown item, so the selected index and the rendered text stay right.
        return ReturnKey ? getSelectedKey() : super.getSelectedItem();
    }

    //----------------------------------------------------------------------------
    // getSelectedObjects
    //----------------------------------------------------------------------------
    @Override
    public Object[] getSelectedObjects()
    {
        // Get the superclass value of the selected objects
        return super.getSelectedObjects();
    }

    //----------------------------------------------------------------------------
    // Initialize items
    //----------------------------------------------------------------------------
    public void initializeItems()
    {
        // Delete existing items
        removeAllItems();
        if (ComboBoxColl != null)
        {
            // Add items to the model in collection order
            // Key value is saved within the object
            for (int i = 0; i < ComboBoxColl.size(); i++)
            {
                // Get item at this index
                TComboBoxColl.TComboBoxCollObj ComboBoxItem = (TComboBoxColl.TComboBoxCollObj)ComboBoxColl.get(i);
                // Add list item to combo
                addItem(ComboBoxItem.Value);
            }
        }
    }

    //----------------------------------------------------------------------------
    // setReturnKey
    //----------------------------------------------------------------------------
    public void setReturnKey(boolean Enable)
    {
        ReturnKey = Enable;
    }

    //----------------------------------------------------------------------------
    // setText
    //----------------------------------------------------------------------------
    public void setText(String ASelection)
    {
        // Set combo collection by value
        setComboBoxColl(ComboBoxColl, ASelection);
    }

    //----------------------------------------------------------------------------
    // setComboBoxSelection
    //----------------------------------------------------------------------------
    public void setComboBoxSelection(Object AKeyValue)
    {
        if (AKeyValue != null)
        {
            // Get index of key within values
            int index = ComboBoxColl.getArrayIndexOfKey(AKeyValue);
            if (index >= 0)
            {
                // We have found the key
                setSelectedIndex(index);
            }
            // We did not find the key
            else if (isEditable() && AKeyValue instanceof String)
            {
                setSelectedItem((String)AKeyValue);
            }
        }
    }

    //----------------------------------------------------------------------------
    // setComboBoxColl
    //----------------------------------------------------------------------------
    public void setComboBoxColl(TComboBoxColl AComboBoxColl, Object AVal)
    {
        // Save incoming collection
        ComboBoxColl = AComboBoxColl;

        // Initialize items in this collection
        initializeItems();
        if (AVal != null)
        {
            // Attempt to locate by key value
            int index = ComboBoxColl.getArrayIndexOfKey(AVal);
            if (index >= 0)
            {
                // We have found the key
                setSelectedIndex(index);
            }
            // We did not find the key
            else if (isEditable())
            {
                if (AVal instanceof String)
                {
                    setSelectedItem((String)AVal);
                }
                else
                {
                    setSelectedItem(objectutil.convertToString(AVal));
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    // TComboBoxListener Class
    //----------------------------------------------------------------------------
    public class TComboBoxListener implements ActionListener, ItemListener
    {
        @Override
        public void actionPerformed (ActionEvent e)
        {
        }
        @Override
        public void itemStateChanged(ItemEvent e)
        {
        }
    }

    //----------------------------------------------------------------------------
    // TComboBoxModel Class
    //----------------------------------------------------------------------------
    public class TComboBoxModel extends DefaultComboBoxModel
    {
        //----------------------------------------------------------------------------
        // addElement from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void addElement(Object AObject)
        {
            super.addElement(AObject);
        }

        //----------------------------------------------------------------------------
        // getElementAt from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public Object getElementAt(int AIndex)
        {
            return super.getElementAt(AIndex);
        }

        //----------------------------------------------------------------------------
        // getIndexOf from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public int getIndexOf(Object AObject)
        {
            return super.getIndexOf(AObject);
        }

        //----------------------------------------------------------------------------
        // getSelectedKey from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        public Object getSelectedKey()
        {
            // Get current selection
            Object value = super.getSelectedItem();
            if(value == null)
                {return value;} // If no selection, return null

            // Get key from collection
            value = ComboBoxColl.getKeyOfValue(value);

            // If no matching value but editable, return contents of textfield
            if(value == null && isEditable())
                value = super.getSelectedItem();

            // convert key to specified type
            value = objectutil.convertStringToFieldType(FieldType, (String)value, -1);

            return value;
        }

        //----------------------------------------------------------------------------
        // getSelectedItem from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public Object getSelectedItem()
        {
            return super.getSelectedItem();
        }

        //----------------------------------------------------------------------------
        // getSize from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public int getSize()
        {
            return super.getSize();
        }

        //----------------------------------------------------------------------------
        // insertElementAt from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void insertElementAt(Object AValue, int AIndex)
        {
            super.insertElementAt(AValue, AIndex);
        }

        //----------------------------------------------------------------------------
        // removeAllElements from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void removeAllElements()
        {
            super.removeAllElements();
        }

        //----------------------------------------------------------------------------
        // removeElement from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void removeElement(Object AValue)
        {
            super.removeElement(AValue);
        }

        //----------------------------------------------------------------------------
        // removeElementAt from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void removeElementAt(int AIndex)
        {
            super.removeElementAt(AIndex);
        }

        //----------------------------------------------------------------------------
        // setSelectedItem from DefaultComboBoxModel
        //----------------------------------------------------------------------------
        @Override
        public void setSelectedItem(Object AObject)
        {
            super.setSelectedItem(AObject);
        }
    }
}
