/*
 * Loads classes by name, first through the normal parent chain and then by searching for class
 * bytes in the program archive, at an absolute path, in the current directory and in the home
 * directory, defining the first one found. The parent loader is the one that loaded the main
 * window class, and defined classes get that class's protection domain. findClass, loadClass and
 * both executeMethod overloads report failure by returning null instead of throwing. executeMethod
 * creates a new instance on each call before invoking the named method on it.
 */
package extensions;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.InputStream;
import java.lang.reflect.Method;

import resources.TApplication;

import utility.charutil;
import utility.dosutil;

/**
 * Class loaders provide the object definition making use 
 * of user configurable class paths.
 */
public class TClassLoader extends ClassLoader
{
  private static TMainWin MainWin = Aspect.MainWin;  
  private boolean Debug = TMainWin.Application.getTokenValueAsBool("DebugTClassLoader");
  
  private TApplication Application=TMainWin.Application;
  

  
  public TClassLoader() 
  {
    // Classes the parent chain can resolve come from there before findClass is consulted.
    super(Aspect.MainWin.getClass().getClassLoader());
  }


  protected Class findClass(String className) 
  {
    Class cls = null;
    try
    {
      // ClassLoader's own findClass throws ClassNotFoundException, which the empty catch absorbs
      // so the search below runs.
      cls = super.findClass(className);
      if (cls!=null) return(cls);
    }
    catch (Exception e)
    {
    }
   
    InputStream is = null;
    StringBuilder sb = new StringBuilder();
    // name passed to defineClass; changed when the class is found in the program archive
    String shortName = dosutil.splitPath(className)[2];

    if (Debug)
    {
      MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Loading class: " + className);
    }

    // See if the name is a resource path in the program archive
    is = this.getClass().getResourceAsStream(className);
    // The first lookup treats className as a resource path; when it resolves, the path pieces are
    // joined, '/' and '\' become '.', and a leading '.' is dropped to form the name given to
    // defineClass.
    if (is!=null)
    {  
      sb.setLength(0);
      sb.append(dosutil.splitPath(className)[1]+dosutil.splitPath(className)[2]);

      charutil.replace_char(sb,sb,'/','.');
      charutil.replace_char(sb,sb,'\\','.');
      if (sb.charAt(0)=='.') sb.deleteCharAt(0);
      shortName = sb.toString();
      if (Debug)
      {
        MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Class found in program archive.");
      }
    }

    // Now try a program archive resource method
    if (is==null)
    {
      sb.setLength(0);
      sb.append("/");
      sb.append(className);
      // Dots become slashes before ".class" is appended, so the suffix keeps its dot; for example
      // "a.b.Foo" becomes "/a/b/Foo.class".
      charutil.replace_char(sb,sb,'.','/');
      sb.append(".class");
      if (Debug)
      {
        MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Trying to locate class in resource as " + sb.toString());
      }
      is = this.getClass().getResourceAsStream(sb.toString());
      if (is!=null) 
      {
        // The dotted name itself is then the name given to defineClass.
        shortName = className;
        if (Debug)
        {
          MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Class found in program archive.");
        }
      }
    }
    
    // Then try a absolute path method
    if (is==null)
    {
      is = dosutil.getInputStream(className);
      if (is!=null)
      {
        if (Debug)
        {
          MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Class found using absolute file name.");
        }
      }
    }
    
    // Then try the current directory
    if (is==null)
    {
      // From here on className is treated as a relative file name, looked up first under the
      // current directory and then under the {homedir} token value.
      dosutil.get_current_dir(sb);
      dosutil.add_trailing_slash(sb,sb,"/");
      sb.append(className);
      is = dosutil.getInputStream(sb.toString());
      if (is!=null) 
      {
        if (Debug)
        {
          MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Class found in executable directory.");
        }
      }
    }

    // Then try the home directory
    if (is==null)
    {
      Application.getTokenValue(sb,"{homedir}");
      dosutil.add_trailing_slash(sb,sb,"/");
      sb.append(className);
      is = dosutil.getInputStream(sb.toString());
      if (is!=null) 
      {
        if (Debug)
        {
          MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,10,"Class found in home directory.");
        }
      }
    }

    // we found it, read and define the class
    if (is!=null)
    {

      // Read all data into a buffer
      int count=0;
      // The array grows to exactly the bytes read so far, so it ends as the whole class file with
      // no spare room; reads of 2048 and then 500 bytes give arrays of 2048 and 2548.
      byte[] tmpClassData = new byte[0];
      byte[] buffer = new byte[2048];

      try
      {
        do
        {
          count = is.read(buffer);
          if (count>0)
          {
            int offset = tmpClassData.length;
            tmpClassData = (byte[])charutil.arrayGrow(tmpClassData,offset+count);
            System.arraycopy(buffer,0,tmpClassData,offset,count);
          }
        } while (count>0);

        if (Debug)
        {
          MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,3,"calling defineClass with ClassName=" + shortName);
        }
        // The class is defined under shortName with the main window's protection domain; a name
        // that does not match the bytes makes defineClass throw, and that is logged below.
        cls = defineClass(shortName,tmpClassData,0,tmpClassData.length,Aspect.MainWin.getClass().getProtectionDomain());
        if (cls!=null) return(cls);
      }
      catch (Exception e)
      {
        MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),e,4,"Error loading class: " + className);
      }
      finally
      {
        try
        {
          // The stream is closed whether or not defineClass succeeded; errors on close are
          // ignored.
          is.close();
        }
        catch (Exception ex)
        {
        }
      }
    }
    // Every path that did not return a class reaches here, so callers get null rather than a
    // ClassNotFoundException.
    MainWin.appendToLog("TClassLoader","findClass",Thread.currentThread(),null,4,"Class named '" + className + "' was not found.");
    return(null);
  }

  
  public Class loadClass(String className)
  {
    Class cls=null;
    try
    {
      // The inherited lookup asks the parent first and calls findClass only when that fails.
      cls = super.loadClass(className);
    }
    catch (Exception e)
    {
      // Failures are printed to standard output and turned into null.
      System.out.println("TClassLoader.loadClass(): " + e.toString());
      cls = null;
    }
    return(cls);
  }
  
  
  public Object executeMethod(Class cls, String method)
  {
    Object retobj = null;
    try
    {
      // Only a method declared on cls itself with no parameters matches, since getDeclaredMethod
      // does not search superclasses.
      Method mtd = cls.getDeclaredMethod(method, new Class[]{});
      // A new instance is built with the no-argument constructor on every call; the method's
      // result is returned, or null for a void method or any failure.
      retobj = mtd.invoke(cls.newInstance());
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      retobj = null;
    }
    return(retobj);
  }
  
  
  public Object executeMethod(Class cls, String method, String[] arg0)
  {
    Object retobj = null;
    Class args[] = new Class[] {String[].class};
    // The array is wrapped in an Object array so invoke passes it as the single String[] argument
    // rather than spreading its elements as separate arguments.
    Object pars[] = new Object[] {arg0};
    
    try
    {
      Method mtd = cls.getDeclaredMethod(method, args);
      retobj = mtd.invoke(cls.newInstance(),pars);
    }
    catch (Exception e)
    {
      MainWin.appendToLog("TClassLoader","execMethod",Thread.currentThread(),null,4,e.toString() + " Class=" + cls + " Method=" + method);
      retobj = null;
    }
    return(retobj);
  }
  
}
