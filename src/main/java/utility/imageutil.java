package utility;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

//----------------------------------------------------------------------------
// Loads images by path: a file on disk, a URL, or a resource on the class
// path (such as "/images/next_month.gif"). A missing image gives null, which
// every caller checks before use.
//----------------------------------------------------------------------------
public class imageutil
{
    // A width or height below 1 keeps that side natural (the other side then
    // scales in proportion); both below 1 give the image as it is.
    public static Image getScaledImage(Class owner, String path, int width, int height)
    {
        URL url = findImage(owner, path);
        if (url == null)
            return null;
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        if (width < 1 && height < 1)
            return image;
        return image.getScaledInstance(width < 1 ? -1 : width, height < 1 ? -1 : height, Image.SCALE_SMOOTH);
    }

    // owner is the asking object or its class; description names the icon
    public static ImageIcon getIcon(Object owner, String path, String description)
    {
        URL url = findImage(owner instanceof Class ? (Class) owner : owner.getClass(), path);
        if (url == null)
            return null;
        return new ImageIcon(url, description);
    }

    private static URL findImage(Class owner, String path)
    {
        if (path == null || path.trim().length() == 0)
            return null;
        path = path.trim();
        try
        {
            File f = new File(path);
            if (f.isFile())
                return f.toURI().toURL();
            if (path.indexOf("://") > 0 || path.toLowerCase().startsWith("file:"))
                return new URL(path);
            URL url = owner.getResource(path);
            if (url == null && !path.startsWith("/"))
                url = owner.getResource("/" + path);
            return url;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
