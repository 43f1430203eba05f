package resources;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TAppDriversObjectTest
{
	// The driver server sends a driver as its toString; the socket driver reads it back through the string constructor.
	@Test
	void aDriverSentByTheDriverServerIsReadBackWithItsDependencyAndFilterSettings()
	{
		TAppDriversObject sent = new TAppDriversObject("people.csv", "People");
		sent.UnparsedID = "People";
		sent.Check_Dependencies = true;
		sent.Dependency_ID = "Orders";
		sent.BaseFilter = "City=Paris";
		sent.ExternalDriverstruct = "PeopleStruct";
		TAppDriversObject read = new TAppDriversObject("TSocketDriver", 0, sent.toString());
		assertEquals("people.csv", read.FileName.toString());
		assertTrue(read.Check_Dependencies);
		assertEquals("Orders", read.Dependency_ID);
		assertEquals("City=Paris", read.BaseFilter);
		assertEquals("PeopleStruct", read.ExternalDriverstruct);
	}
}
