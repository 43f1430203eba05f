package utility;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import utility.asciifiles.TAsciiInput;

public class TSound extends Thread
    {
    private String Filename = "";

    public TSound(String sFilename)
        {
        Filename = sFilename;
        }

    public void run()
        {
        try
            {
            // get an AudioInputStream object from file

            TAsciiInput inputfile = new TAsciiInput(Filename, '\0');
            AudioInputStream soundIn = AudioSystem.getAudioInputStream(new File(Filename));

            // get the sound format of this file
            soundIn.getFormat();

            // describe a Clip line for this format
            DataLine.Info dLineInfo = new DataLine.Info(Clip.class, soundIn.getFormat());

            // get the clip
            Clip clip  = (Clip)AudioSystem.getLine(dLineInfo);

            // open line
            clip.open(soundIn);

            // start playback
            clip.start();

            while( clip.isRunning())
                {
                Thread.sleep(2000);
                }

            Thread.sleep(2000);

            clip.close();
            soundIn.close();
            inputfile.close();
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }
    }
