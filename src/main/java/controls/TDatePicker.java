package controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import utility.imageutil;

public class TDatePicker extends JComponent
{
    JPanel MainPanel = new JPanel();
    JPanel DatesPanel = new JPanel();
    JPanel TitlePanel = new JPanel();

    GregorianCalendar startingCalendar = new GregorianCalendar();
    int startingMonth = startingCalendar.get(GregorianCalendar.MONTH);
    int startingYear = startingCalendar.get(GregorianCalendar.YEAR);

    TDatePickerDialog newDialog;

    GregorianCalendar endingCalendar = new GregorianCalendar();
    JButton CancelButton = new JButton("Cancel");

    boolean Cancelled = false;

    private  static String WinTitle = "Select Date"; //Dialog Title
    private  static int DialogWidth = 200; //Dialog Width
    private  static int DialogHeight = 205; //Dialog Height

    private  static Border borderEmpty = new EmptyBorder(0,0,0,0);
    private  static Border borderLine = BorderFactory.createLineBorder(Color.red,1);
    private Image imagePreviousMonth;
    private Image imageNextMonth;
    private Image imagePreviousYear;
    private Image imageNextYear;

    //--------------------------------------------------------------------------
    //TDatePickerDialog Class
    //--------------------------------------------------------------------------
    private class TDatePickerDialog extends TDialog
    {
        //--------------------------------------------------------------------------
        //TDatePickerDialog Constructor
        //--------------------------------------------------------------------------
        public TDatePickerDialog(JFrame AFrame, String ATitle, boolean AModal)
        {
            super(AFrame, ATitle, AModal);
        }
        
        //----------------------------------------------------------------------------
        // escPressed
        //----------------------------------------------------------------------------
        @Override
        public void escPressed()
        {
            exitDatePicker(true); //if escpressed, set cancelled=true
        }
    }


    public TDatePicker (JFrame aframe, Date astartdate, int AX, int AY)
    {
        /****************************************************************************
        # Creates a modal dialog box and places a date picker in it.
        # It displays the date picker with the month of the passed in start date.
        # The user can select the month they need to view. Selecting a day
        # sets the end date of the picker and closes the dialog.
        *****************************************************************************/

        //Set our current year and month
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(astartdate);
        startingYear = calendar.get(GregorianCalendar.YEAR);
        startingMonth = calendar.get(GregorianCalendar.MONTH); //0-11

        initialize();

        newDialog = new TDatePickerDialog(aframe,WinTitle,true);
        newDialog.setResizable(false);
        newDialog.setSize(DialogWidth,DialogHeight); //width,height
        MainPanel = drawMain(); //Draw all the buttons and dates
        newDialog.add(MainPanel);
        
        if (AX < 0)
        {
            Dimension dScreen = Toolkit.getDefaultToolkit().getScreenSize();
            newDialog.setLocation(
                ((int)(dScreen.getWidth() - newDialog.getWidth()) / 2),
                ((int)(dScreen.getHeight() - newDialog.getHeight()) / 2));
        }
        else
            newDialog.setLocation(AX, AY);
        newDialog.setVisible(true);
    }

    public void initialize ()
    {
        imagePreviousMonth = imageutil.getScaledImage(getClass(), "/images/previous_month.gif", -1, -1);
        imageNextMonth = imageutil.getScaledImage(getClass(), "/images/next_month.gif", -1, -1);
        imagePreviousYear = imageutil.getScaledImage(getClass(), "/images/previous_year.gif", -1, -1);
        imageNextYear = imageutil.getScaledImage(getClass(), "/images/next_year.gif", -1, -1);
    }


    public void setEndDate(int day)
    {
        endingCalendar.set(startingYear,startingMonth, day);
    }

    public GregorianCalendar getEndDate()
    {
        return endingCalendar;
    }

    public void exitDatePicker(boolean AIsCancelled)
    {
        /***************************************************************************
        # Function: exitDatePicker(): This function will exit out of the date
        # picker.
        ***************************************************************************/
        newDialog.dispose();

        Cancelled = AIsCancelled;
    }

    public JPanel drawMain()
    {
        //BoxLayout varibles
        MainPanel.setLayout(new BoxLayout(MainPanel,BoxLayout.PAGE_AXIS));
        TitlePanel.setLayout(new BoxLayout(TitlePanel,BoxLayout.LINE_AXIS));
        TitlePanel.setPreferredSize(new Dimension(200,20));
        
        MainPanel.add(drawButtons(TitlePanel));
        DatesPanel.setPreferredSize(new Dimension(200,145));
        
        MainPanel.add(drawDates(DatesPanel,startingMonth,startingYear,1));

        // Return all the function items in a display
        return MainPanel;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //drawButtons(): this function will draw the previous/next month and year buttons and the month title for the date picker
    //Return Values: the panel holding the buttons and title
    ///////////////////////////////////////////////////////////////////////////////
    public JPanel drawButtons(JPanel ADisplay)
    {
        //Clear the entire panel before we draw on it
        ADisplay.removeAll();

        //INITIALIZE BUTTONS and TEXTBOX
        JButton previousMonth = new JButton("");
        previousMonth.setIcon(new ImageIcon(imagePreviousMonth));
        previousMonth.addActionListener(new ActionListener() { //add the action for the view of the previous month
                @Override
                public void actionPerformed(ActionEvent e) {
                    //Change the month and re-draw the month
                    if(startingMonth>0)
                        startingMonth-=1;
                    else
                    {
                        startingMonth=11;
                        startingYear-=1;
                    }
                    MainPanel = drawMain();
                }
            });


        //INITIALIZE BUTTONS and TEXTBOX
        JButton nextMonth = new JButton("");
        nextMonth.setIcon(new ImageIcon(imageNextMonth));
        nextMonth.addActionListener(new ActionListener() { //add the action for the view of the next month
                @Override
                public void actionPerformed(ActionEvent e) {
                    //change the month and re-draw
                    if(startingMonth<11)
                        startingMonth+=1;
                    else
                    {
                        startingMonth=0;
                        startingYear+=1;
                    }
                    MainPanel = drawMain();
                }
            });


        //INITIALIZE BUTTONS and TEXTBOX
        JButton previousYear = new JButton("");
        previousYear.setIcon(new ImageIcon(imagePreviousYear));
        previousYear.addActionListener(new ActionListener() { //add the action for the view of the previous year
                @Override
                public void actionPerformed(ActionEvent e) {
                    //Change the year and re-draw the month
                    startingYear-=1;
                    MainPanel = drawMain();
                }
            });


        //INITIALIZE year BUTTONS
        JButton nextYear = new JButton("");
        nextYear.setIcon(new ImageIcon(imageNextYear));
        nextYear.addActionListener(new ActionListener() { //add the action for the view of the next year
                @Override
                public void actionPerformed(ActionEvent e) {
                    //change the year and re-draw
                    startingYear+=1;
                    MainPanel = drawMain();
                }
            });


        //setup some buttons margins
        Insets m = new Insets(1,1,1,1);
        previousMonth.setMargin(m);
        nextMonth.setMargin(m);
        previousYear.setMargin(m);
        nextYear.setMargin(m);

        previousMonth.setContentAreaFilled(true);
        nextMonth.setContentAreaFilled(true);
        previousYear.setContentAreaFilled(true);
        nextYear.setContentAreaFilled(true);
        String months[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

        StringBuilder S = new StringBuilder(months[startingMonth]).append(" ").append(startingYear);

        JTextField textMonth = new JTextField(S.toString(),10); //show the month and year as text
        textMonth.setHorizontalAlignment(JTextField.CENTER);
        textMonth.setPreferredSize(new Dimension(60,25));
        textMonth.setEditable (false); //lock the textbox

        ADisplay.add(previousYear);
        ADisplay.add(previousMonth);
        ADisplay.add(textMonth);
        ADisplay.add(nextMonth);
        ADisplay.add(nextYear);

        //Return all the function items
        return ADisplay;
    }


    /////////////////////////////////////////////////////////////////////////////////
    //drawDates(): this function will draw the days of the month on the dates panel.
    //We will clear the panel so we can re-draw on it in case of a month change.
    //We will set a starting date of the given day of the given month and year.
    //We will continue in a loop marking each day of the month until it is the end
    //of this month. We will place a border around the panel. We will return
    //a display of the panel of the given month and year.
    /////////////////////////////////////////////////////////////////////////////////
    public JPanel drawDates(JPanel ADisplay,int curMonth,int curYear,int AStartDay)
    {
        //Clear the entire panel before we draw on it
        ADisplay.removeAll();
        ADisplay.setVisible(false);

        //Clear layout
        ADisplay.setLayout(null);

        //Add border around month
        ADisplay.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        //**** The following section handles drawing the days of the month, using a temp GregorianCalendar object
        //tempCalendar will be the starting pointer always set at curMonth,curYear,AStartDay
        GregorianCalendar tempCalendar = new GregorianCalendar();
        tempCalendar.set(curYear,curMonth,AStartDay); //set starting day

        //Used for figuring out what day the month starts on
        int startingMonthDay = tempCalendar.get(GregorianCalendar.DAY_OF_WEEK);

        int button_X_Width = 27;         //button width
        int button_Y_Height = 20;        //button height
        int new_X = 0;                   //new x position with variable width
        int new_Y = 0;                   //new y position with variable height(header row starts at the top)

        /******************************************************
        *Print the header Days with margins
        ******************************************************/
        Insets m = new Insets(1,1,1,1);

        String[] sDowArray = {"S","M" ," T","W","T","F","S"}; //days of the week include spaces
        for(int dow = 0; dow <= 6; dow++)
        {
            JButton dayButton = new JButton(sDowArray[dow]); //button to house our day of week
            dayButton.setBorderPainted(false); //remove border to make it back to normal
            dayButton.setContentAreaFilled(false);//get rid of background in Java
            dayButton.setMargin(m);
            dayButton.setBounds(new_X, new_Y, button_X_Width, button_Y_Height);
            ADisplay.add(dayButton);
            new_X = new_X + button_X_Width;        //set new x increase
        }

        //set starting x and y
        new_Y = new_Y + button_Y_Height; //set new y increase
        new_X = (startingMonthDay-1) * button_X_Width;  //set new x,
        
        /******************************************************
        *Print all the dates of the month with a loop
        ******************************************************/
        //do a loop untill the date is equal to next month
        do
        {
            //Draw the days of the month
            int day = tempCalendar.get(GregorianCalendar.DAY_OF_MONTH); //used just for the actionlistener

            //dates
            JButton dayButton = new JButton(Integer.toString(day)); //button to house our day of month
            dayButton.setBorderPainted(false); //remove border to make it back to normal
            dayButton.setContentAreaFilled(false);//get rid of background in Java
            dayButton.setMargin(m);
            ADisplay.add(dayButton);

            //days
            dayButton.setBounds(new_X, new_Y, button_X_Width, button_Y_Height);

            dayButton.addActionListener(new ActionListener()  //action that sets the end date
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        setEndDate(day); //actually set the new end date to the chosen date of the month
                        exitDatePicker(false); //exit the date picker dialog
                    }
                });

            //loop starts from first X point and then does its thing
            new_X = new_X + button_X_Width;        //set new x increase

            // 189 is 27 pixels times 7 buttons
            if (new_X >= 189)
            {
                new_Y = new_Y + button_Y_Height;        //set new y increase
                new_X = 0;                              //set new x
            }

            //keep moving ahead 1 day
            tempCalendar.add(GregorianCalendar.DATE, 1);
        }
        while(tempCalendar.get(GregorianCalendar.MONTH) == curMonth);

        //Return panel layout
        ADisplay.setVisible(true);
        ADisplay.setBackground(Color.WHITE);
        return ADisplay;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //Static Funcions
    ///////////////////
    //This function will select a date based on the supplied date.
    //We will declare a new date picker object, we will send over the calendar.
    //If we press cancelled the selected date will not change. We will return
    //the new date. The date will null if we pressed cancelled
    //Return Values: The day the user selected
    ///////////////////////////////////////////////////////////////////////////////
    public static Date selectDate(JFrame AFrame, Date ADate, int AX, int AY)
    {
        TDatePicker cal = new TDatePicker(AFrame,ADate, AX, AY);
        cal.setVisible(true);

        return cal.Cancelled ? null : cal.getEndDate().getTime();
    }
}
