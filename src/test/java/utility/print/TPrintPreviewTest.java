package utility.print;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TPrintPreviewTest
{
    @Test
    void aPreviewPageShowsItsWholeImageInsideItsBorder()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        BufferedImage source = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = source.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 20, 20);
        TPrintPreview.TPreviewPage page = new TPrintPreview(null, null, "Preview", 0).new TPreviewPage(20, 20, source);
        page.setSize(page.getPreferredSize());
        BufferedImage shown = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        page.paint(shown.getGraphics());
        // the border is 1 pixel at the top and left: the image fills 1..20 on both axes
        assertEquals(Color.red.getRGB(), shown.getRGB(1, 1));
        assertEquals(Color.red.getRGB(), shown.getRGB(20, 20));
        assertEquals(Color.black.getRGB(), shown.getRGB(0, 0));
    }
}
