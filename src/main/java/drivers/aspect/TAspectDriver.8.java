package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
import cache.TDataCollection;
import java.util.Hashtable;
import utility.TFormulaEvaluator;
import utility.THtmlTag;
import utility.charutil;
import utility.objectutil;

public class TAspectDriver {
    private static TMainWin MainWin = Aspect.MainWin;
    public TDriverStruct DriverStruct;

    public String getRecordValues(String[] fieldNames, String[] keyValues, String navigatorField) {
        StringBuilder outbuffer = new StringBuilder();
        TDriverStructRecord navfrec = DriverStruct.getField(navigatorField);
        int i;
        for (i = 0; i < keyValues.length; i++) {
            int recinx = -1;
            if (keyValues[i].toUpperCase().startsWith("DISKINDEX^")) {
                recinx = TDataCollection.getDiskIndex(keyValues[i]);
                if (recinx < 0) {
                    MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i]);
                }
            } else if (keyValues[i].indexOf('"') >= 0) {
                MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i]);
            } else {
                String filter = "(" + getKeyExpression() + ")=" + "\"" + keyValues[i] + "\"";
                recinx = getMatchingRecordAbsolute(filter, 0);
                if (recinx < 0) {
                    MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i] + " Filter=" + filter);
                }
            }
            if (recinx >= 0) {
                //get the values for each field
                String colvalue = getEmbeddedFieldInfo(recinx, 2, fieldNames, null);
                String footer = getEmbeddedFieldInfo(recinx, 5, fieldNames, null);
                colvalue = charutil.replaceAllSubstrings(colvalue, "|", "%%pipe%%");
                colvalue = charutil.replaceAllSubstrings(colvalue, "\n", "%%linefeed%%");
                outbuffer.append("\n");
                outbuffer.append(keyValues[i]+"|");
                outbuffer.append(colvalue);
                if (navfrec != null) {
                    String navvalue = objectutil.convertFieldTypeToString(navfrec.FieldType, getFieldAbsolute(navfrec, recinx));
                    navvalue = charutil.replaceAllSubstrings(navvalue, "\"", "%%quot%%");
                    outbuffer.append("" + "|" + navvalue);
                } else {
                    outbuffer.append("|");
                }
                footer = charutil.replaceAllSubstrings(footer, "|", "%%pipe%%");
                footer = charutil.replaceAllSubstrings(footer, "\n", "%%linefeed%%");
                outbuffer.append("|" + footer);
            }
        }
        if (outbuffer.length() > 0) outbuffer.deleteCharAt(0);  // remove initial record separator
        System.out.println("TAspectDriver.getRecordValues=" + outbuffer.toString());
        return outbuffer.toString();
    }
	
    public THtmlTag getSelectDisplayControl(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {
        THtmlTag selectdiv = new THtmlTag("li");
        selectdiv.setProperty("class", "TableHeaderSelectDisplay");
        boolean showselecttoggle = displayinfo.containsKey("SELECTDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("SELECTDISPLAY"))) : true;
        boolean showeditdialog = displayinfo.containsKey("EDITDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("EDITDISPLAY"))) : true;
        THtmlTag seldisplay = new THtmlTag("select");
        seldisplay.setProperty("content", displayencoder.toHtmlSelect());
        seldisplay.setProperty("id", "SelectDisplay1" + servlet.toLowerCase());
        seldisplay.setProperty("onChange", "displaySelected1(this,'" + servlet.toLowerCase() + "',false)");
        if (showselecttoggle) {
            seldisplay.setProperty("style", "width:300px");
            selectdiv.append(seldisplay);
        } else {
            seldisplay.setProperty("style", "display:none");
            selectdiv.append(seldisplay);
        }
        if (showselecttoggle && showeditdialog) {
            THtmlTag dialog = new THtmlTag("div");
            dialog.setProperty("id", "display_" + servlet.toLowerCase());
            dialog.setProperty("onClick", "openDisplayDialog('" + servlet.toLowerCase() + "',this)");
            dialog.setProperty("class", "DisplayDialogIconEditDisplay");
            selectdiv.append(dialog);
        }
        return selectdiv;
    }

    public THtmlTag getTableMenu(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {

        THtmlTag content = new THtmlTag("ul");

        THtmlTag item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('refreshTable','" + servlet.toLowerCase() + "')");
        item.addContent("Refresh");
        content.append(item);

        boolean showeditdialog = displayinfo.containsKey("EDITDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("EDITDISPLAY"))) : true;
        if (showeditdialog) {
            item = new THtmlTag("li");
            item.setProperty("onclick", "tableMenuitemSelected('openDisplayDialog','" + servlet.toLowerCase() + "')");
            item.addContent("Customize");
            content.append(item);
        }

        item = new THtmlTag("li");
        item.addContent("<hr>");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('printTable','" + servlet.toLowerCase() + "')");
        item.addContent("Print");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('exportTable','" + servlet.toLowerCase() + "')");
        item.addContent("Export");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('debugAttributes','" + servlet.toLowerCase() + "')");
        item.addContent("Info");
        content.append(item);

        if (displayinfo.containsKey("MENU")) {
            String menustr = charutil.removeQuotes((String) displayinfo.get("MENU"));
            String menuitems[] = charutil.getSubStringArray(menustr, ',', true);
            if (menuitems != null && menuitems.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);

                for (int i = 0; i < menuitems.length; i++) {
                    // each entry is either "separator" or "caption|function"
                    String[] menuitem = charutil.getSubStringArray(menuitems[i], '|', true);
                    if (menuitem != null && menuitem.length > 0) {
                        if (menuitem.length == 1 && menuitem[0].equalsIgnoreCase("separator")) {
                            item = new THtmlTag("li");
                            item.addContent("<hr>");
                            content.append(item);
                        } else if (menuitem.length == 2) {
                            item = new THtmlTag("li");
                            item.setProperty("onclick", "tableMenuitemSelected('" + menuitem[1] + "','" + servlet.toLowerCase() + "')");
                            item.addContent(menuitem[0]);
                            content.append(item);
                        }
                    }
                }
            }
        }

        String f = "";
        if (displayinfo.containsKey("FAQ")) {
            f = charutil.removeQuotes((String) displayinfo.get("FAQ"));
        } else if (getFormulaEvaluator().getConstant("#Faq") != null) {
            f = objectutil.convertToString(getFormulaEvaluator().getConstant("#Faq"));
        }
        if (f.length() > 0) {
            String[] faqlist = charutil.getSubStringArray(f, ',', true);
            if (faqlist != null && faqlist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < faqlist.length; i++) {
                    String supporttaskinfo = TFormulaEvaluator.getSupportTaskInfo(faqlist[i]);
                    String faqcollno = charutil.getElement(supporttaskinfo, 0, '^');
                    String faqarea = charutil.getElement(supporttaskinfo, 1, '^');
                    String faqdescription = charutil.getElement(supporttaskinfo, 2, '^');
                    String title = "FAQ: " + charutil.replaceAllSubstrings(faqdescription, "&", "&amp;");
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "inspectFAQ('" + faqlist[i] + "','" + faqcollno + "','" + faqarea + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        String p = "";
        if (displayinfo.containsKey("PROCEDURE")) {
            p = charutil.removeQuotes((String) displayinfo.get("PROCEDURE"));
        } else if (getFormulaEvaluator().getConstant("#Procedure") != null) {
            p = objectutil.convertToString(getFormulaEvaluator().getConstant("#Procedure"));
        }
        if (p.length() > 0) {
            String[] prclist = charutil.getSubStringArray(p, ',', true);
            if (prclist != null && prclist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < prclist.length; i++) {
                    String supporttaskinfo = TFormulaEvaluator.getSupportTaskInfo(prclist[i]);
                    String proccollno = charutil.getElement(supporttaskinfo, 0, '^');
                    String procarea = charutil.getElement(supporttaskinfo, 1, '^');
                    String procdescription = charutil.getElement(supporttaskinfo, 2, '^');
                    String title = "How To: " + procdescription;
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "inspectProcedure('" + prclist[i] + "','" + proccollno + "','" + procarea + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        String v = "";
        if (displayinfo.containsKey("VIDEO")) {
            v = charutil.removeQuotes((String) displayinfo.get("VIDEO"));
        } else if (getFormulaEvaluator().getConstant("#Video") != null) {
            v = objectutil.convertToString(getFormulaEvaluator().getConstant("#Video"));
        }
        if (v.length() > 0) {
            String[] vidlist = charutil.getSubStringArray(v, ',', true);
            if (vidlist != null && vidlist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < vidlist.length; i++) {
                    String title = "Video: " + TFormulaEvaluator.getVideoTitle(vidlist[i]);
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "openVideoView('','" + vidlist[i] + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        return content;
    }

    public THtmlTag oldgetTableMenu(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {

        THtmlTag menucontainer = new THtmlTag("li");
        menucontainer.setProperty("class", "TableHeaderMenu");

        if (displayinfo.containsKey("MENU")) {
            String menustr = charutil.removeQuotes((String) displayinfo.get("MENU"));
            String menuitems[] = charutil.getSubStringArray(menustr, ',', true);
            if (menuitems != null && menuitems.length > 0) {
                StringBuilder menuelements = new StringBuilder();

                menuelements.append("<ul class='dmenu' style='display:inline-block'>");
                menuelements.append("\t<li class='dmenu'>");
                menuelements.append("\t\t<span class='dmenu' onclick=\"javascript:menuOpen('menu" + servlet.toLowerCase() + "')\" _onmouseover=\"menuOpen('menu458074')\" onmouseout=\"menuSetTimeout()\">Options</span>");
                menuelements.append("\t\t<div class='dmenu' id='menu" + servlet.toLowerCase() + "' onmouseover=\"menuCancelTimeout()\" onmouseout=\"menuSetTimeout()\" isMenu='true'>");
                for (int i = 0; i < menuitems.length; i++) {
                    String[] menuitem = charutil.getSubStringArray(menuitems[i], '|', true);
                    if (menuitem != null && menuitem.length > 0) {
                        if (menuitem.length == 1 && menuitem[0].equalsIgnoreCase("separator")) {
                            menuelements.append("\t\t\t<span class='dmenuitem'>--------------------</span>");
                        } else if (menuitem.length == 2) {
                            menuelements.append("\t\t\t<span class='dmenuitem' onclick=\"" + menuitem[1] + "('" + servlet.toLowerCase() + "')\">" + menuitem[0] + "</span>");
                        }
                    }
                }
                menuelements.append("\t\t</div>");
                menuelements.append("\t</li>");
                menuelements.append("</ul>");

                THtmlTag menu = new THtmlTag("text");
                menu.setProperty("content", menuelements.toString());

                menucontainer.append(menu);
            }
        }
        menucontainer.addContent("&nbsp;");

        return menucontainer;
    }

    public THtmlTag getTableRecordCount(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, int recordrangefrom, int recordrangeto, boolean showrecordcount) {
        THtmlTag paging = new THtmlTag("li");
        paging.setProperty("class", "TableRecordCount");
        THtmlTag paginginfo = new THtmlTag("span");
        paginginfo.setProperty("class", "TableRecordCountSpan");
        paginginfo.setProperty("content", ((Integer) (recordrangefrom + 1)).toString() + " - " + ((Integer) (recordrangeto)).toString() + " of " + ((Integer) (getRecordCount())).toString());
        if (!showrecordcount) paging.setProperty("style", "display:none");
        paging.append(paginginfo);
        return paging;
    }

    public THtmlTag getTableTimestamp(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, boolean showtimestamp, boolean showtimestampcount) {
        THtmlTag timestampcontainer = new THtmlTag("li");
        timestampcontainer.setProperty("class", "TableTimestampContainer");
        THtmlTag timestamp = new THtmlTag("span");
        timestamp.setProperty("ID", "table_updated_" + servlet.toLowerCase());
        if (showtimestamp) {
            timestamp.setProperty("class", "TableTimestamp");
        } else {
            timestamp.setProperty("class", "TableTimestampHidden");
        }
        timestamp.setProperty("content", "");
        if (!showtimestampcount) timestampcontainer.setProperty("style", "display:none");
        timestampcontainer.append(timestamp);
        return timestampcontainer;
    }

    public THtmlTag getTableControlIcons(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, String graphconfiguration, int recordcount, int pagesize, boolean hasnoparentrelationship, boolean hasfurtherpermissions, boolean iseditallowed) {

        StringBuilder temp = new StringBuilder();
        THtmlTag controlcontainer = new THtmlTag("li");

        controlcontainer.setProperty("class", "TableControls");

        temp.setLength(0);

        THtmlTag dmenuparent = new THtmlTag("ul");
        dmenuparent.setProperty("class", "TableControlsUL");

        if (hasnoparentrelationship) {
            THtmlTag addrec = new THtmlTag("li");
            addrec.setProperty("class", "TableIconAdd");
            addrec.setProperty("onclick", "insertTableRecord('" + servlet.toLowerCase() + "')");
            dmenuparent.append(addrec);
        }

        if (hasfurtherpermissions && iseditallowed) {
            THtmlTag deleterec = new THtmlTag("li");
            deleterec.setProperty("class", "TableIconDelete");
            deleterec.setProperty("onclick", "deleteTableRecords('" + servlet.toLowerCase() + "')");
            dmenuparent.append(deleterec);
        }

        if (graphconfiguration.length() > 0 && !graphconfiguration.equalsIgnoreCase("0")) {
            THtmlTag graph = new THtmlTag("li");
            graph.setProperty("onClick", "displayChart1('" + servlet.toLowerCase() + "',this)");
            graph.setProperty("class", "TableIconGraph");
            dmenuparent.append(graph);
        }

        // paging controls only when the records do not fit on one page
        if (pagesize > 0 && recordcount > pagesize) {
            THtmlTag first = new THtmlTag("li");
            first.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','first','','true')");
            first.setProperty("class", "TableIconFirst");
            dmenuparent.append(first);

            THtmlTag prev = new THtmlTag("li");
            prev.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','prev','','true')");
            prev.setProperty("class", "TableIconPrev");
            dmenuparent.append(prev);

            THtmlTag next = new THtmlTag("li");
            next.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','next','','true')");
            next.setProperty("class", "TableIconNext");
            dmenuparent.append(next);

            THtmlTag last = new THtmlTag("li");
            last.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','last','','true')");
            last.setProperty("class", "TableIconLast");
            dmenuparent.append(last);

        }

        THtmlTag refresh = new THtmlTag("li");
        refresh.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','refresh','','true')");
        refresh.setProperty("class", "TableIconRefresh");
        dmenuparent.append(refresh);

        THtmlTag menu = new THtmlTag("li");
        menu.setProperty("onClick", "showTableMenu(this,'" + servlet.toLowerCase() + "')");
        menu.setProperty("class", "TableIconMenu");
        dmenuparent.append(menu);

        controlcontainer.append(dmenuparent);

        return controlcontainer;
    }	
}
