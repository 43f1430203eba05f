/*
 * A JEditorPane with a white background that ignores null documents, empty text and empty streams.
 * Read errors are printed, and page-loading errors are discarded without being reported.
 */
package controls.htmlviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

public class THtmlEditorPane extends JEditorPane
{
	public THtmlEditorPane(String type, String text)
	{
		super(type, text);
		setBackground(Color.white);
	}

	@Override
	public void setDocument(Document doc)
	{
		// A null document is ignored, so the pane keeps the document it already has.
		if (doc != null)
			super.setDocument(doc);
	}

	@Override
	public void read(InputStream in, Object desc)
	{
		try
		{
			// When the stream holds no data the read is skipped entirely. Any exception, including
			// IOException, is printed rather than thrown.
			PushbackInputStream pin = new PushbackInputStream(in);
			int first = pin.read();
			if (first != -1)
			{
				pin.unread(first);
				super.read(pin, desc);
			}
		}catch(Exception e){System.out.println("THtmlEditorPane.read exception: "+e.toString());}
	}

	@Override
	public void setText(String t)
	{
		// An empty string leaves the current content unchanged; a null argument throws
		// NullPointerException here.
		if (t.length() == 0)
			return;
		super.setText(t);
	}

	@Override
        public void setPage(String page)
	{
		// Failures to load the page are swallowed, and the caller gets no signal.
		try
		{
			super.setPage(page);
		}catch(Exception e){}
	}

	@Override
	public void setPage(URL page)
	{
		try
		{
			super.setPage(page);
		}catch(Exception e){}
	}

	@Override
	public void replaceSelection(String content)
	{
		super.replaceSelection(content);
	}

	@Override
	public void setEditorKit(EditorKit kit)
	{
		super.setEditorKit(kit);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}

}
