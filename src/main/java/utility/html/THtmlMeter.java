/*
 * Renders one value as an HTML bar meter within a min-to-max range. The constructors store the
 * settings and call adjustminmax, which shifts a range lying wholly above or below zero so that it
 * touches zero, keeping the shift in ValueOffset so printed numbers still show the original value.
 * toString then draws one of two forms. The default is a two-sided bar that grows left for
 * negatives and right for positives from the zero point. Style "opaque" draws a single block whose
 * colour gives the sign and whose opacity gives the size.
 */
package utility.html;

import utility.charutil;

public class THtmlMeter {
  double Value=0;
  double Min=0;
  double Max=0;
  double Width=300;
  double Height=20;
  String Label = "";
  String style = "meter";
  boolean Animate=false;
  /**
   * Amount that adjustminmax subtracted from Value; it is added back whenever the value is
   * printed.
   */
  double ValueOffset=0;
  boolean ReverseBackgroundColor = false;
  public THtmlMeter(double value,double min,double max,double width,double height,String label,String style,boolean Animate) {
    this.Value=value;
    this.Min=min;
    this.Max=max;
    this.Width=width;
    this.Height=height;
    this.Label=label;
    this.style=style;
    this.Animate=Animate;
    adjustminmax();
  }
  public THtmlMeter(double value,double min,double max,double width,double height,String label,String style,boolean Animate,boolean ReverseBackgroundColor) {
    this.Value=value;
    this.Min=min;
    this.Max=max;
    this.Width=width;
    this.Height=height;
    this.Label=label;
    this.style=style;
    this.Animate=Animate;
    this.ReverseBackgroundColor=ReverseBackgroundColor;
    adjustminmax();
  }
/**
 * Example with Max below zero: min -50, max -10, value -30 become ValueOffset -10, Value -20, Min
 * -40, Max 0. When Min is above zero only Value and Min shift: min 10, max 50, value 30 become
 * Value 20, Min 0, Max 50, ValueOffset 10.
 */
public void adjustminmax() {
  if (Min>0) {
     ValueOffset = Min;
     Value -= Min;
     Min=0;
  }
  if (Max<0) {
    ValueOffset = Max;
    Value -= Max;
    Min -= Max;
    Max=0;
  }
}  

public String getTooltip() {
  String sTooltip = (Label.length()>0 ? Label : "");
  // The number is left out of the tooltip when the range is symmetric about zero.
  if (Min!=-Max) sTooltip += charutil.formatNumber(Value + ValueOffset, "0.00");
  return sTooltip;
 }
public String toStringOpaque() {
  String sDisplay = (Animate ? "none" : "block");
  String ss="<div class=\"meter_opaque\"";
  String backcolor="";
  double fOpacity=0;
  // Opacity is the value's share of its side of the range. With Min -100 and value -25 the block
  // is red at 0.25; a positive value uses Value/Max against green.
  if (Value<0) { backcolor="red";fOpacity=Math.abs(Value/-Min);}
  else {backcolor="green";fOpacity=Value/Max;}
  ss += " style=\"float:left;position:relative;width:" + Width + "px;height:" + Height + "px;Display:" + sDisplay + "\"";
  if (Animate==false)
    ss += " onMouseOver=\"showTooltip(event,'" + getTooltip() + "',10,10);\" onMouseOut=\"showTooltip(event,'',0,0);\"";
  ss += ">";
  // Label and number are drawn over the block only when it is at least 100 pixels wide.
  if (Width>=100) {
    ss += "<div style='position:absolute;z-index:2'>" + Label  + "</div>";
    ss += "<div style='position:absolute;z-index:2;text-align:right;width:" + (Width/2) +";left:" + (Width/2) + "'>" + charutil.formatNumber(Value + ValueOffset, "0.00") + "</div>";
  }
  ss += "<div style=\"background-color:" + backcolor + ";width:100%;height:100%;opacity:" + fOpacity + "\"></div>";
  ss += "</div>";
  return ss;
}
  public String toString() {
    if (style.equalsIgnoreCase("opaque")) {
      return toStringOpaque();
    }
    // The outer width is split at zero in proportion to the range on each side, less one pixel per
    // side. Example: Min -100, Max 100 and Width 300 give 149 pixels for each side, and a value of
    // 50 fills 74.5 pixels on the right.
    double dRange = Max-Min;
    double dWidthLeft = ((0-Min)/dRange)*Width - 1;
    double dWidthRight = (Max/dRange)*Width -1;
    double dWidthLeftInner=0;
    // Value and Min are both negative here, so the ratio is positive; the clamp keeps a value
    // beyond Min from overflowing its half.
    if (Value<0){dWidthLeftInner = ((double)Value/Min)*dWidthLeft;
     if (dWidthLeftInner>dWidthLeft) dWidthLeftInner=dWidthLeft;
    }
    double dWidthRightInner=0;
    if (Value>0) {dWidthRightInner=(Value/Max)*dWidthRight;
     if (dWidthRightInner>dWidthRight) dWidthRightInner=dWidthRight;
    }
    // Animated meters start hidden with display none and get no tooltip handlers.
    String sDisplay = (Animate ? "none" : "block");
    String ss = "<div class=\"meter_outer\" style=\"white-space:nowrap;position:relative;border-radius:3px;border:solid 1px #c9c9c9;float:left;width:" + Width  + "px;height:" + Height + "px;display:" + sDisplay + "\"";
    if (Animate==false)
    ss += " onMouseOver=\"showTooltip(event,'" + getTooltip() + "',10,10);\" onMouseOut=\"showTooltip(event,'',0,0);\"";
    ss += ">\r\n";
    if (Animate) {
      ss += "<div style='position:absolute;z-index:2'>" + Label  + "</div>";
      ss += "<div style='position:absolute;z-index:2;text-align:right;width:" + (Width/2) +";left:" + (Width/2) + "'>" + charutil.formatNumber(Value + ValueOffset, "0.00") + "</div>";
    }
    // A value of exactly zero matches neither branch, so only the outer frame is drawn.
    if (Value<0) {
       // ReverseBackgroundColor swaps the two fill colours, so a negative bar can show green and a
       // positive one red.
       String s2 = (!ReverseBackgroundColor ? "#dc8989" : "#2cf911"); 
       ss += "<div class=\"meter_outerleft\" style=\"float:left;width:" + dWidthLeft + "px;height:" + (Height -2) + "px;\">\r\n"; 
       ss += "<div class=\"meter_innerleft\" style=\"float:right;background-color:" + s2 + ";border-right:solid 1px black;height:" + (Height -2) + "px;width:" + dWidthLeftInner + "px\"></div>\r\n"; 
       ss += "</div>\r\n";
       // Without animation and with a symmetric range, the number is printed in the empty half
       // opposite the bar.
       if (Animate==false && Max==-Min) {
         ss += "<div style=\"position:relative;top:0;margin-left:" + (Width/2) + "px;width:" + (Width/2) + "px;text-align:center;vertical-align:middle;height:" + (Height -2) + "px;\">" + "\r\n";
         ss += charutil.formatNumber(Value,"0.00");
         ss += "</div>";
       }
     }
    if (Value>0) {
       String s2 = (!ReverseBackgroundColor ? "#2cf911" : "#dc8989");
       ss += "<div class=\"meter_outerright\" style=\"float:right;width:" + dWidthRight + "px;height:" + (Height -2) + "px;\">\r\n"; 
       ss += "<div class=\"meter_innerright\" style=\"position:relative;left:1;background-color:" + s2 + ";height:" + (Height-2) + "px;width:" + dWidthRightInner + "px\"></div>\r\n";
       ss += "</div>\r\n";
       if (Animate==false && Max==-Min ) {
         ss += "<div style=\"position:relative;top:0;width:" + (dWidthLeft) + "px;text-align:center;vertical-align:middle;height:" + (Height -2) + "px;\">" + "\r\n";
         ss += charutil.formatNumber(Value,"0.00");
         ss += "</div>";
       }
     }
    ss += "</div>\r\n";
    return ss;
    }
  }
