/*
 * Renders a series of values as a row of THtmlMeter bars inside one wrapper div. Values is a
 * '|'-separated list whose items are either a number or label,number, split at the first comma.
 */
package utility.html;

import utility.charutil;
import utility.security.TPasswordService;

public class THtmlMultiMeter {
  String Values = "";
  double Min=0;
  double Max=0;
  double Width=300;
  double Height=20;
  String style="opaque";
  String Label="";
  double Mid=0;
  boolean Animate=false;
  public THtmlMultiMeter(String sValues,double min,double max,double width,double height,String label,String style,boolean Animate) {
    Values=sValues;
    this.Min=min;
    this.Max=max;
    this.Width=width;
    this.Height=height;
    this.Label=label;
    this.style=style;
    this.Animate=Animate;
    // Equal min and max mean the range is taken from the data: the largest absolute value becomes
    // Max and its negative becomes Min, so "a,5|b,-8|3" gives -8 to 8.
    if (min==max) {
      String[] ar = charutil.getSubStringArray(Values,'|',true);
      if (ar != null ) {
        int c=ar.length;
        double dVal=0;
        for (int i=0;i<c;i++) {
          int j=ar[i].indexOf(',');
          if (j>=0) dVal = charutil.dval(ar[i].substring(j+1));
          else dVal = charutil.dval(ar[i]);
          if (i==0) Max=Math.abs(dVal);
          else Max=Math.max(Max,Math.abs(dVal));
        }
        Min=-Max;
      }
    }
  }
  public String toString() {
    String[] ar = charutil.getSubStringArray(Values,'|',true);
    if (ar==null) return "";
    int c=ar.length;
    // Each meter gets an equal share of Width, at least one pixel; animated meters each take the
    // full width.
    int iWidthPerValue = (Animate ?(int)Width :Math.max((int)Math.floor(Width/c),1));
    double dVal=0;
    int iStep=1;
    // With more values than pixels, only every iStep-th value is drawn: 1000 values in 300 pixels
    // give a step of 3.
    if (Animate==false && c>Width) {
      iStep = (int)Math.floor(c/Width);
      System.out.println("cValues=" + c + " Width=" + Width + " Step=" + iStep);
    }
    String sHtml="";
    String sLabel="";
    int iWidth=0;
    for (int i=0;i<c;i+=iStep) {
      sLabel = "";
      int j=ar[i].indexOf(',');
      if (j>=0) {
        dVal = charutil.dval(ar[i].substring(j+1));
        sLabel = ar[i].substring(0,j);
      }
      else dVal = charutil.dval(ar[i]);
      THtmlMeter h1 = new THtmlMeter(dVal,Min,Max,iWidthPerValue,Height,sLabel,style,Animate);
      sHtml += h1.toString();
      iWidth +=iWidthPerValue;
    }
    // if animate mode, then set width to original width
    if (Animate) iWidth = (int)Width;
    String ss = "<div style=\"width:" + iWidth + "px\" ID=\"" + TPasswordService.generateSalt(4) + "\"";
    if (Animate) ss += " Animate=\"true\"";
    ss += ">" + sHtml + "</div>";
    return ss;
  }
  }
