package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class xmlutilTest
{
    @Test
    void aFilterFindsTheElementWithTheValueOrNothing() throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
            "<stores><store><item><sku>y</sku></item></store>"
            + "<store><id>2</id><item><sku>x</sku></item></store></stores>").getBytes("UTF-8")));
        // the first store has no id: the search goes on to the second
        assertArrayEquals(new String[] {"\"x\""}, xmlutil.getElements(doc, "store|id=2", "item", "sku"));
        // no shop at all: no match, not every item of the document
        assertNull(xmlutil.getElements(doc, "shop|id=2", "item", "sku"));
    }
}
