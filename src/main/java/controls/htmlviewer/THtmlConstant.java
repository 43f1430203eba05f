package controls.htmlviewer;

/**
 * A constant defined in a page by a &lt;constant name:...; value:...&gt; tag.  THtmlInclude adds
 * one per tag and THtmlContent replaces every occurrence of the name in the page with the value.
 */
public class THtmlConstant {
public String Name;
public String Value;

public THtmlConstant(String name,String value) {
	Name=name;
	Value=value;
}
}
