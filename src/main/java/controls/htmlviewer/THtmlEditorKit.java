/*
 * An HTML editor kit that discards exceptions from HTML insertion and renders SELECT elements with
 * its own TFormView. The view factory looks at each element's tag and hands SELECT elements to
 * TFormView; every other element goes to the standard HTMLFactory. TFormView can add the selected
 * option of a select list to a buffer as URL-encoded name=value pairs joined by '&'.
 */
package controls.htmlviewer;

import java.net.URLEncoder;

import javax.swing.ComboBoxModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.Option;

public class THtmlEditorKit extends HTMLEditorKit
{
	public THtmlEditorKit()
	{
	}

	/**
	 * Inserts the html, ignoring any exception thrown while doing so.
	 */
	@Override
	public void insertHTML( HTMLDocument doc, int offset, String html,int popDepth, int pushDepth, HTML.Tag tag)
	{
		try
		{
			super.insertHTML( doc, offset, html, popDepth, pushDepth, tag);
		}catch(Exception e){}
	}

	@Override
	public ViewFactory getViewFactory()
	{
		// A new factory is built on every call; it holds no state, so any instance behaves the
		// same.
		return new THTMLFactory();
	}





	
	public class THTMLFactory extends HTMLFactory
	{
		@Override
		public View create(Element element)
		{
			// Only tag elements carry an HTML.Tag under NameAttribute, so the instanceof check
			// sends every other kind of element to the superclass.
			Object o = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (o instanceof HTML.Tag)
			{
				HTML.Tag kind = (HTML.Tag) o;
				// Only SELECT gets the custom view; INPUT, TEXTAREA and all other tags fall
				// through to HTMLFactory.
				if (kind == HTML.Tag.SELECT)
					return new TFormView(element);
			}
			return super.create(element);
		}
	}

	public class TFormView extends FormView
	{
		public TFormView(Element elem)
		{
			super(elem);
		}



		/**
		 * Both key and value are URL-encoded as UTF-8, with '&' written first only when the buffer
		 * is not empty. For example, ("a b","x") on an empty buffer gives "a+b=x", and a later
		 * ("c","y") makes it "a+b=x&c=y".
		 */
		private void appendBuffer(StringBuffer tmpdata, String key, String value)
		{
			if (tmpdata.length() > 0)
				tmpdata.append('&');
			try
			{
				tmpdata.append(URLEncoder.encode(key, "UTF-8"));
				tmpdata.append('=');
				tmpdata.append(URLEncoder.encode(value,"UTF-8"));
			} catch (Exception e)
			{
				System.out.println("TFormView: "+e.toString());
			}
		}

		/**
		 * A pair is added only when the select has a NAME, its model is a ComboBoxModel and an
		 * item is selected. The selected item is cast to Option, and its value is what gets
		 * encoded.
		 */
		private void loadSelectData(AttributeSet attr, StringBuffer tmpdata)
		{
			String selectName = (String) attr.getAttribute(HTML.Attribute.NAME);
			if (selectName == null)
				return;

			Object o = attr.getAttribute(StyleConstants.ModelAttribute);
			if (o instanceof ComboBoxModel)
			{
				ComboBoxModel model = (ComboBoxModel) o;
				o = model.getSelectedItem();

				if (o == null)
					return;

				Option option = (Option) o;
				appendBuffer(tmpdata, selectName, option.getValue());
			}
		}
	}
}
