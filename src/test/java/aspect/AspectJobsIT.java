package aspect;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Container;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.security.Permission;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import controls.htmlviewer.THtmlViewer;
import drivers.aspect.TAspectDriver;
import resources.TAppDisplaysObject;
import scripts.TExecScript;
import selvelia.TSelveLia;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.subtotaltree.TScrollSubtotalTreeNode;
import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.filtertree.TScrollFilterTree;
import selvelia.filtertree.TScrollFilterTreeNode;
import telmevik.TTelmeVik;
import utility.TFormulaEvaluator;

/**
 * Starts the program once in this JVM from its jar (Aspect.main) with a new home directory whose
 * package list holds the package src/test/resources/jobs_test, and runs the jobs through the menus,
 * actions and dialogs of the core package and of that package. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AspectJobsIT
{
	static File home, aspectHome;
	static Process docker;
	static volatile Integer exitFromMenu; // the status that the menu's Exit gives System.exit
	static final List<Throwable> edtErrors = Collections.synchronizedList(new ArrayList<>()); // uncaught on the event thread

	@BeforeAll
	static void start() throws Exception
	{
		home = Files.createTempDirectory("aspectjobs").toFile();
		aspectHome = new File(home, "aspect");
		aspectHome.mkdirs();
		String pkg = new File(AspectJobsIT.class.getResource("/jobs_test/drivers.asp").toURI()).getParent() + "/";
		write("packages.csv", "\"jobs_test\",\"Jobs test package\",true,false,1,\"" + pkg + "\",false,\"\",\"\",\"\"\r\n");
		write("jobs_note.csv", "\"Draft\",false\r\n");
		// the files a package lists, the widget library in the cache, two stores with the items, sizes and recipes of one
		write("packages_files.csv", "\"pkgA\",\"pkgA_function.asp\",\"Dates;Text\",\"{homedir}pkgA/ui_state.dta;{homedir}pkgA/ui_state2.dta\",,,,,,,,\r\n");
		write("pkgA/ui_state.dta", "state one");
		write("pkgA/ui_state2.dta", "state two");
		write("cache/widgetlib_DOC1", "xxHello <b>widget</b>yy");
		String store = aspectHome + "/store1/";
		write("stores.csv", "\"S1\",\"Main Street\",\"" + store + "\",1,\"WEST|ALL\"\r\n\"S2\",\"Airport\",\"" + aspectHome + "/store2/\",0,\"EAST|ALL\"\r\n");
		write("store1/items.csv", "\"BEEF\",\"Ground beef\",\"LB\",\"\",\"\"\r\n\"BUN\",\"Bun\",\"EACH\",\"\",\"1|CASE|24\"\r\n");
		write("store1/size_conversions.csv", "\"\",\"LB\",\"OZ\",16\r\n\"BUN\",\"CASE\",\"EACH\",48\r\n\"ROLL\",\"CASE\",\"EACH\",12\r\n");
		System.setProperty("user.home", home.getPath());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			if (t.getName().startsWith("AWT-EventQueue")) edtErrors.add(e);
		});
		docker = new ProcessBuilder("wmdocker").start(); // a system tray on Xvfb, for the tray icon's test
		Thread main = new Thread(() -> Aspect.main(new String[0]), "Aspect.main");
		main.setDaemon(true);
		main.start();
		waitFor(() -> TMainWin.Application != null && "true".equals(TMainWin.Application.getTokenValue("Aspect_Initialized")), 120);
	}

	@AfterAll
	static void stopInstanceCheck()
	{
		Aspect.MainWin.MultipleInstanceCheck.dispose(); // frees its port for the starts of the next tests
		docker.destroy();
	}

	@Test
	@Order(1)
	void aTableWindowOpensInTheDesktopAndTheWindowMenuFollowsIt() throws Exception
	{
		click("File", "Open sample data");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		TSelveLia table = frame(TSelveLia.class);
		assertSame(TMainWin.Desktop, table.getParent());
		assertTrue(windowMenu().contains(table.getTitle()), "the Window menu lists " + table.getTitle());
		assertEquals(3, find(table, JTable.class).get(0).getRowCount());
		click("Window", "Close");
		waitFor(() -> frame(TSelveLia.class) == null, 30);
		onEdt(() -> assertFalse(windowMenu().contains(table.getTitle()), "the Window menu drops the closed window"));
	}

	@Test
	@Order(2)
	void aDialogShowsTheRecordWritesItBackOnOkAndLeavesItOnCancel() throws Exception
	{
		CompletableFuture<String> cancelled = dialog("Jobs_Note");
		TScrollDialogPanel panel = dialogPanel();
		assertEquals("Draft", text(panel, "Title").getText());
		assertFalse(((JCheckBox) panel.getControlWithId("Done").ControlObj).isSelected());
		onEdt(() -> text(panel, "Title").setText("Edited"));
		onEdt(panel::Cancel);
		assertEquals("cancel", cancelled.get(30, TimeUnit.SECONDS).toLowerCase());
		assertEquals("\"Draft\",false", read("jobs_note.csv").trim());

		CompletableFuture<String> ok = dialog("Jobs_Note");
		TScrollDialogPanel again = dialogPanel();
		assertEquals("Draft", text(again, "Title").getText());
		onEdt(() -> {
			text(again, "Title").setText("Done at last");
			((JCheckBox) again.getControlWithId("Done").ControlObj).setSelected(true);
		});
		onEdt(again::Ok);
		assertEquals("ok", ok.get(30, TimeUnit.SECONDS).toLowerCase());
		assertEquals("\"Done at last\",true", read("jobs_note.csv").trim());
	}

	@Test
	@Order(3)
	void aReportWindowShowsItsTemplateWithTheIncludeAndTheConstantExpanded() throws Exception
	{
		click("File", "Report");
		waitFor(() -> frame(TTelmeVik.class) != null, 30);
		THtmlViewer viewer = find(frame(TTelmeVik.class), THtmlViewer.class).get(0);
		// the page is read on the event thread, which writes it
		String[] text = {""};
		waitFor(() -> { try { onEdt(() -> text[0] = viewer.getText()); } catch (Exception e) { return false; } return text[0].contains("Activity log"); }, 30);
		String page = text[0];
		assertTrue(page.contains("Example Vendor: data windows"), "the included file is in the page: " + page);
		assertTrue(page.contains(aspectHome.getPath() + "/aspectlogs"), "the constant is replaced: " + page);
		assertFalse(page.contains("include") || page.contains("[logs]"), page);
		assertTrue(viewer.getEditorPane().getDocument() instanceof HTMLDocument);
		assertEquals(List.of(), edtErrors, "the HTML viewers of the start and of the report throw nothing on the event thread");
		click("Window", "Close all");
		waitFor(() -> TMainWin.Desktop.getAllFrames().length == 0, 30);
	}

	@Test
	@Order(4)
	void aPackageScriptRunsFromTheMenuAndAFormulaFieldShowsComputedValues() throws Exception
	{
		click("Jobs", "Run the jobs script");
		waitFor(() -> TMainWin.Application.getTokenValue("Jobs_Result").length() > 0, 30);
		// upper-cased if branch, loop sum 1..4, sqrt(16)+round(2020/1000), Total of row 0 + Quantity of row 1, execScript
		assertEquals("TEN 10 6 8 42", TMainWin.Application.getTokenValue("Jobs_Result"));

		click("Jobs", "Prices");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		int total = table.getColumnModel().getColumnIndex("Total");
		assertEquals(6.0, ((Number) table.getValueAt(0, total)).doubleValue());
		assertEquals(24.0, ((Number) table.getValueAt(1, total)).doubleValue());
		click("Window", "Close all");
		waitFor(() -> TMainWin.Desktop.getAllFrames().length == 0, 30);
	}

	@Test
	@Order(5)
	void aPackagesFileChecksumsFollowTheFilesItListsAndItsFunctionGroupsAreLookedUp() throws Exception
	{
		assertEquals("Dates;Text", TFormulaEvaluator.eval("lookup(\"Packages_Function_Groups_By_Filename\",\"pkgA_function.asp\")"));
		Object before = TFormulaEvaluator.eval("getPackagesUIViewsStateChecksum(\"pkgA\")");
		assertEquals(before, TFormulaEvaluator.eval("getPackagesUIViewsStateChecksum(\"pkgA\")"));
		write("pkgA/ui_state2.dta", "changed");
		assertNotEquals(before, TFormulaEvaluator.eval("getPackagesUIViewsStateChecksum(\"pkgA\")"));
	}

	@Test
	@Order(6)
	void aWidgetIsReadFromTheCachedLibraryWhereItsMetadataSaysAndAgainOnceTheLibraryIsUpdated() throws Exception
	{
		TAspectDriver metadata = new TAspectDriver("Widget_Library_Metadata", 1, false, false, "");
		int r = metadata.initializeNewRecord();
		Object[] fields = {"used", true, "ID", "W1", "Library_ID", "DOC1", "Name", "Greeting", "type", "text", "offset", 2, "size", 19};
		for (int i = 0; i < fields.length; i += 2)
			metadata.putFieldAbsolute((String) fields[i], r, fields[i + 1]);
		metadata.clearWriteBuffer();
		metadata.dispose();
		assertEquals("Hello <b>widget</b>", TFormulaEvaluator.eval("getWidget(\"DocumentID=DOC1&Widget=Greeting\")"));
		write("cache/widgetlib_DOC1", "xxHowdy <i>widget</i>yy");
		assertEquals("Hello <b>widget</b>", TFormulaEvaluator.eval("getWidget(\"DocumentID=DOC1&Widget=Greeting\")"), "kept until the library is updated");
		TMainWin.Application.setTokenValue("Widget_Library_Metadata_Updated", "5");
		assertEquals("Howdy <i>widget</i>", TFormulaEvaluator.eval("getWidget(\"DocumentID=DOC1&Widget=Greeting\")"));
	}

	@Test
	@Order(2200)
	void aContainerWidgetHasItsPlaceholdersReplacedByTheRequestsParameters() throws Exception
	{
		String box = "ID=main|content=Hi __Who__, __Greeting__!^ID=side|content=x";
		String page = "<html><head containerprocessedby=test></head>Hello __Who__</html>";
		write("cache/widgetlib_DOC2", box + page);
		TAspectDriver metadata = new TAspectDriver("Widget_Library_Metadata", 1, false, false, "");
		Object[][] widgets = {{"W2", "Box", 0, box.length()}, {"W3", "Page", box.length(), page.length()}};
		for (Object[] w : widgets)
		{
			int r = metadata.initializeNewRecord();
			Object[] fields = {"used", true, "ID", w[0], "Library_ID", "DOC2", "Name", w[1], "type", "container", "offset", w[2], "size", w[3]};
			for (int i = 0; i < fields.length; i += 2)
				metadata.putFieldAbsolute((String) fields[i], r, fields[i + 1]);
		}
		metadata.clearWriteBuffer();
		metadata.dispose();
		// an item of the container, an empty parameter too; the whole container, a parameter named in mixed case
		assertEquals("Hi , welcome!", TFormulaEvaluator.eval("getWidget(\"DocumentID=DOC2&Widget=Box&ContainerItemID=main&Text=true&Who=&Greeting=welcome\")"));
		assertEquals(page.replace("__Who__", "Ann"), TFormulaEvaluator.eval("getWidget(\"DocumentID=DOC2&Widget=Page&Who=Ann\")"));
	}

	@Test
	@Order(2201)
	void aWidgetCachedForLongerThanAMonthIsServedFromTheCacheAfterItsLibraryChanges() throws Exception
	{
		write("cache/widgetlib_DOC3", "Keep calm");
		TAspectDriver metadata = new TAspectDriver("Widget_Library_Metadata", 1, false, false, "");
		int r = metadata.initializeNewRecord();
		Object[] fields = {"used", true, "ID", "W4", "Library_ID", "DOC3", "Name", "Motto", "type", "text", "offset", 0, "size", 9};
		for (int i = 0; i < fields.length; i += 2)
			metadata.putFieldAbsolute((String) fields[i], r, fields[i + 1]);
		metadata.clearWriteBuffer();
		metadata.dispose();
		String request = "getWidget(\"DocumentID=DOC3&Widget=Motto&CacheTtl=3000000\")";
		assertEquals("Keep calm", TFormulaEvaluator.eval(request));
		write("cache/widgetlib_DOC3", "Carry on!");
		TMainWin.Application.setTokenValue("Widget_Library_Metadata_Updated", "7");
		assertEquals("Keep calm", TFormulaEvaluator.eval(request), "35 days are not over");
	}

	@Test
	@Order(7)
	void backOfficeFormulasFindStoresByIdDirectoryAndGroupAndConvertItemSizes() throws Exception
	{
		String store = aspectHome + "/store1/";
		assertEquals(store, TFormulaEvaluator.eval("getStorePath(\"S1\")"));
		assertEquals("Airport", TFormulaEvaluator.eval("getStoreName(\"S2\")"));
		assertEquals("S1", TFormulaEvaluator.eval("getStoreID(\"" + store + "sales.20261125.bin\")"));
		assertEquals("S1,S2", TFormulaEvaluator.eval("expandStoreID(\"WEST,S2\")"));
		// a conversion of the item before one for every item; none for another item's
		assertEquals(0.5, ((Number) TFormulaEvaluator.eval("convertPrice(\"BUN\",\"S1\",24,1,\"CASE\",0,\"EACH\")")).doubleValue(), 1e-9);
		assertEquals(0.25, ((Number) TFormulaEvaluator.eval("convertPrice(\"BEEF\",\"S1\",4,1,\"LB\",0,\"OZ\")")).doubleValue(), 1e-9);
		assertEquals(0, ((Number) TFormulaEvaluator.eval("convertPrice(\"BEEF\",\"S1\",24,1,\"CASE\",0,\"EACH\")")).doubleValue(), 0);
		assertEquals("2 LB", TFormulaEvaluator.eval("getInventoryQtyUOM(2,\"BEEF\",\"S1\")"));
		assertEquals("48|EACH", TFormulaEvaluator.eval("getDefaultPurchaseSize(\"BUN\",\"S1\",\"EACH\")"));
		assertNotNull(TFormulaEvaluator.eval("getCurrentBusinessDay()"), "the store day rolls over at the core package's time");
	}

	@Test
	@Order(8)
	void integerIdsAreKeptPerNameAndExternalDataIsWrittenToTheFileNamed() throws Exception
	{
		assertEquals(1.0, ((Number) TFormulaEvaluator.eval("getAspect6IntID(\"abc\")")).doubleValue());
		assertEquals(2.0, ((Number) TFormulaEvaluator.eval("getAspect6IntID(\"xyz\")")).doubleValue());
		assertEquals(1.0, ((Number) TFormulaEvaluator.eval("getAspect6IntID(\"Abc\")")).doubleValue(), "the same name in other case");
		String file = aspectHome + "/prices.dat";
		TFormulaEvaluator.eval("putExternalData(\"" + file + "\",\"\",\"Price\",\"K1\",\"42\")");
		TFormulaEvaluator.eval("putExternalData(\"" + file + "\",\"\",\"Price\",\"K2\",\"7\")");
		assertEquals("42", TFormulaEvaluator.eval("getExternalData(\"" + file + "\",\"\",\"Price\",\"K1\")"));
		assertTrue(new File(file).length() > 0);
	}

	@Test
	@Order(9)
	void aSearchFromTheTableWindowSelectsTheRowThatHoldsTheTextAndItsDisplayIsAddedToTheViews() throws Exception
	{
		click("File", "Open sample data");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("Search", ""));
		TScrollDialogPanel panel = dialogPanel();
		onEdt(() -> text(panel, "$Search").setText("helsinki"));
		onEdt(panel::Ok);
		waitFor(() -> table.getSelectedRow() == 2, 30);
		// the table's display goes into the views with the description given in the views dialog
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("AddToViews", ""));
		TScrollDialogPanel views = dialogPanel();
		onEdt(() -> text(views, "Description").setText("Sample by city"));
		onEdt(views::Ok);
		waitFor(() -> read("views.csv").contains("\"Aspect_Core_Sample\",\"Default Display\",\"Sample by city\""), 30);
		click("Window", "Close all");
		waitFor(() -> TMainWin.Desktop.getAllFrames().length == 0, 30);
	}

	@Test
	@Order(10)
	void preferencesChangedFromTheMenuAreThereAtTheNextStartAfterACleanExit() throws Exception
	{
		String organization = "Org " + home.getName();
		click("File", "Preferences...");
		TScrollDialogPanel panel = dialogPanel();
		assertEquals(aspectHome.getPath() + "/", text(panel, "HomeDirectory").getText());
		onEdt(() -> text(panel, "Organization_Name").setText(organization));
		onEdt(panel::Ok);
		waitFor(() -> read("localprefs.csv").contains(organization), 30);

		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(Permission p) {}
			@Override public void checkPermission(Permission p, Object context) {}
			@Override public void checkExit(int status)
			{
				if (SwingUtilities.isEventDispatchThread()) exitFromMenu = status;
				throw new SecurityException("exit " + status);
			}
		});
		try { click("File", "Exit"); waitFor(() -> exitFromMenu != null && !Aspect.MainWin.MultipleInstanceCheck.isAlive(), 60); }
		finally { System.setSecurityManager(null); }
		assertEquals(0, exitFromMenu, "the program shuts down, then exits with 0");
		assertEquals(0, TMainWin.Desktop.getAllFrames().length);
		assertTrue(new File(aspectHome, "aspectlogs/state").list().length > 0, "the shut-down state is written");

		File jar = new File(Aspect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File out = new File(home, "next-start.txt");
		Process next = new ProcessBuilder("java", "-Duser.home=" + home, "-jar", jar.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			waitFor(() -> read(out.getPath()).contains("Aspect Initialized"), 120);
			assertTrue(ask("=GetTokenValue(\"AspectOrganizationName\")").contains(organization), "the next start reads the changed preference");
		}
		finally { next.destroy(); next.waitFor(10, TimeUnit.SECONDS); }
	}

	@Test
	@Order(300)
	void aPackageFileWithLinuxLineEndsLoadsAllItsRows() throws Exception
	{
		// jobs_test/tokens.asp ends its rows with a bare line feed, its last row with none
		for (String[] row : new String[][] {{"Jobs_Lf_Row1", "one"}, {"Jobs_Lf_Row2", "two"}, {"Jobs_Lf_Row3", "three"}})
			assertEquals(row[1], TMainWin.Application.getTokenValue(row[0]));
	}

	// pub.exec's methods as an action of type 2 calls them; the file name is a formula, as a driver's is
	@Test
	@Order(800)
	void pubExecExportsAFileToAsciiAndBinaryAndCallsAMethodForEachOfItsRecords() throws Exception
	{
		TAspectDriver goods = new TAspectDriver("Jobs_Export", 1, false, false, "");
		for (Object[] g : new Object[][] {{"pen", 4}, {"big book", 2}})
		{
			int r = goods.initializeNewRecord();
			goods.putFieldAbsolute("Item", r, g[0]);
			goods.putFieldAbsolute("Qty", r, g[1]);
		}
		goods.dispose();
		String source = "\"(\" + quote(\"" + aspectHome + "/jobs_export.dta\") + \")\",\"Jobs_Goods\",";
		onEdt(() -> TMainWin.execClassMethod("pub.exec.exportToAscii(" + source + "\"" + aspectHome + "/jobs_export.txt\",\"|\",\"false\",\"0\",\"false\",\"true\")"));
		assertEquals("\"Item\"|\"Qty\"\r\n\"pen\"|4\r\n\"big book\"|2\r\n", read("jobs_export.txt"));

		onEdt(() -> TMainWin.execClassMethod("pub.exec.exportToBinary(" + source + "\"" + aspectHome + "/jobs_export.bin\",\"\")"));
		TAspectDriver binary = new TAspectDriver("Jobs_Export_Bin", 0, false, false, "");
		assertEquals(2, binary.getRecordCount());
		assertEquals("big book", binary.getFieldAbsolute("Item", 1));
		assertEquals(2, binary.getFieldAbsolute("Qty", 1));
		binary.dispose();
		// the output type is the key the records are encrypted with
		onEdt(() -> TMainWin.execClassMethod("pub.exec.exportToBinary(" + source + "\"" + aspectHome + "/jobs_export.enc\",\"k1\")"));
		try (java.io.InputStream in = new utility.security.TEncryptedInputStream(new java.io.FileInputStream(new File(aspectHome, "jobs_export.enc")), "k1"))
		{
			assertArrayEquals(Files.readAllBytes(new File(aspectHome, "jobs_export.bin").toPath()), in.readAllBytes());
		}

		onEdt(() -> TMainWin.execClassMethod("pub.exec.forRecords(" + source + "2,\"pub.exec.setTokenValue(\" + quote(\"Jobs_Qty_[Item]\"),quote(\"[Qty]\") + \")\")"));
		assertEquals("4", TMainWin.Application.getTokenValue("Jobs_Qty_pen"));
		assertEquals("2", TMainWin.Application.getTokenValue("Jobs_Qty_big book"));
	}

	@Test
	@Order(801)
	void theCamaImportFromAnActionAveragesEachParcelsPointsUnderTheGeocodeOfItsRecord() throws Exception
	{
		// the shapefile's attributes: a dBase file of one 18-character GEOCODE field, two records
		java.nio.ByteBuffer dbf = java.nio.ByteBuffer.allocate(104).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte) 3).put(new byte[3]).putInt(2).putShort((short) 65).putShort((short) 19).put(new byte[20]);
		dbf.put("GEOCODE".getBytes()).put(new byte[4]).put((byte) 'C').put(new byte[4]).put((byte) 18).put(new byte[15]).put((byte) 13);
		dbf.put(" PARCEL-ONE         PARCEL-TWO        ".getBytes()).put((byte) 26);
		write("MontanaMagic/cama/gis/cadastral.dbf", "");
		Files.write(new File(aspectHome, "MontanaMagic/cama/gis/cadastral.dbf").toPath(), dbf.array());
		// a point a line: record number, then latitude DDMMSSsssss and longitude DDDMMSSsssss at columns 44 and 56
		String points = "";
		for (String[] p : new String[][] {{"1", "46150000000", "114000000000"}, {"1", "46300000000", "114300000000"}, {"2", "47000000000", "115000000000"}})
			points += String.format("%06d%-38s%s %s\r\n", Integer.parseInt(p[0]), "*80*", p[1], p[2]);
		write("MontanaMagic/cama/gis/80.txt", points);
		// an action that hands it an argument calls the String[] form
		onEdt(() -> TMainWin.execClassMethod("pub.exec.importCamaCoordinates(\"80.txt\")"));
		TAspectDriver parcels = new TAspectDriver("Ravalli_Cama_NAD83_Coordinates", 0, false, false, "");
		assertEquals(2, parcels.getRecordCount());
		assertEquals("PARCEL-ONE", parcels.getFieldAbsolute("GeoCode", 0).toString().trim());
		assertEquals(2, parcels.getFieldAbsolute("Cama_NAD83_NumPoints", 0));
		assertEquals(46.375, (Double) parcels.getFieldAbsolute("Cama_NAD83_Center_Latitude", 0), 1e-9);
		assertEquals(114.25, (Double) parcels.getFieldAbsolute("Cama_NAD83_Center_Longitude", 0), 1e-9);
		assertEquals(47.0, (Double) parcels.getFieldAbsolute("Cama_NAD83_Center_Latitude", 1), 1e-9);
		parcels.dispose();
	}

	// the poll the host table's timer starts: it writes the connect time in a 4-byte number and is done
	@Test
	@Order(802)
	void aSocketPollOfAHostThatAnswersWritesItsStatusAndConnectTimeAndEnds() throws Exception
	{
		try (ServerSocket host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			TAspectDriver poll = new TAspectDriver("Jobs_Poll", 1, false, false, "");
			poll.createUndoManager(); // as a table window's driver has
			int r = poll.initializeNewRecord();
			poll.putFieldAbsolute("URL", r, "http://127.0.0.1:" + host.getLocalPort() + "/");
			poll.putFieldAbsolute("Port", r, host.getLocalPort());
			poll.putFieldAbsolute("LastAttempt", r, new Date(0));
			poll.executeTimerEvent(null);
			waitFor(() -> !drivers.other.TSocketPoll.IsPolling, 10);
			assertEquals(1, poll.getFieldAbsolute("HostStatus", r));
			assertTrue((Integer) poll.getFieldAbsolute("ConnectTime", r) >= 0);
			poll.dispose();
		}
	}

	@Test
	@Order(400)
	void aTildeFileIsSavedWithItsDelimiterAndAFixedWidthFileIsReadByItsWidths() throws Exception
	{
		write("jobs_tilde.txt", "pen~1\r\nbook~2\r\n");
		TAspectDriver tilde = new TAspectDriver("Jobs_Tilde", 1, false, false, "");
		tilde.putFieldAbsolute("Qty", 0, 5);
		tilde.dispose();
		assertEquals("\"pen\"~5\r\n\"book\"~2\r\n", read("jobs_tilde.txt"));

		write("jobs_fixed.txt", "pen      3\r\ncup     12\r\n");
		TAspectDriver fixed = new TAspectDriver("Jobs_Fixed", 0, false, false, "");
		assertEquals(2, fixed.getRecordCount());
		assertEquals("cup", fixed.getFieldAbsolute("Item", 1));
		assertEquals(12, fixed.getFieldAbsolute("Qty", 1));
		fixed.dispose();
	}

	@Test
	@Order(401)
	void aNewAspectFileGetsTheHeaderItsBufferDriverReadsPastAndKeepsItThroughACopyIntoIt() throws Exception
	{
		TAspectDriver file = new TAspectDriver("Jobs_Aspect", 1, false, false, "");
		int r = file.initializeNewRecord();
		file.putFieldAbsolute("Item", r, "pen");
		file.dispose();
		TAspectDriver buffer = new TAspectDriver("Jobs_Aspect_Buffer", 0, false, false, "");
		assertEquals(1, buffer.getRecordCount());
		assertEquals("pen", buffer.getFieldAbsolute("Item", 0));
		buffer.dispose();
		// copied into twice without APPEND, it holds the source's rows once after its header
		write("jobs_tilde.txt", "cup~3\r\nink~7\r\nmap~1\r\n");
		for (int i = 0; i < 2; i++)
			onEdt(() -> TMainWin.execClassMethod("pub.exec.copyDriver(\"Jobs_Tilde\",\"Jobs_Aspect\")"));
		assertTrue(read("jobs_items.dta").startsWith("aspect file header"));
		assertEquals(List.of("cup 3", "ink 7", "map 1"), itemsAndQuantities("Jobs_Aspect"));
	}

	@Test
	@Order(402)
	void aMashupMergesADriverIntoTheRowsOfAnother() throws Exception
	{
		write("jobs_tilde.txt", "pen~5\r\nbook~2\r\n");
		write("jobs_fixed.txt", "pen      3\r\ncup     12\r\n");
		// add the tilde file, then merge the fixed-width file into it by Item, appending new items
		write("mashups.csv", "\"JM\",1,true,0,\"Jobs_Tilde\",\"\",1,\"\",\"\",\"\",\"\",false,false,\"\",0\r\n"
				+ "\"JM\",2,true,1,\"Jobs_Fixed\",\"\",1,\"Item\",\"Qty\",\"\",\"\",true,false,\"\",0\r\n");
		assertEquals(List.of("pen 3", "book 2", "cup 12"), itemsAndQuantities("Jobs_Mashup"));
	}

	@Test
	@Order(403)
	void anItemOfAStoreWithNoInvoicesIsPricedAtItsDefaultPrice() throws Exception
	{
		// BUN: 1 CASE at 24, 48 EACH a CASE (test 7's store)
		assertEquals(0.5, ((Number) TFormulaEvaluator.eval("calcPrice(\"BUN\",\"S1\",parsedate(\"06-15-2025\",\"MM-dd-yyyy\"),2,1,\"EACH\")")).doubleValue(), 1e-9);
	}

	// Jobs_Parts: a token first, then Name (200 characters), Code (type 20), Weight (a 6-byte real) and Tag (4 bytes of binary data)
	@Test
	@Order(2500)
	void aNewDbaseFileHasAHeaderOfItsStoredFieldsAndKeepsTheRecordsOfAWideField() throws Exception
	{
		TAspectDriver dbf = new TAspectDriver("Jobs_Parts_Dbf", 1, false, false, "");
		for (String name : new String[] {"alpha", "beta"})
			dbf.putFieldAbsolute("Name", dbf.initializeNewRecord(), name);
		dbf.dispose();
		byte[] b = Files.readAllBytes(new File(aspectHome, "jobs_parts.dbf").toPath());
		// 32 bytes, one 32-byte descriptor a stored field, the terminator; then records of 1 + 200 + 10 + 10 + 4 bytes
		assertEquals(32 + 4 * 32 + 1, java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort(8));
		assertEquals(225, java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getShort(10));
		assertEquals(13, b[32 + 4 * 32]);
		TAspectDriver read = new TAspectDriver("Jobs_Parts_Dbf", 0, false, false, "");
		assertEquals("beta", read.getFieldAbsolute("Name", 1).toString().trim());
		read.dispose();
	}

	@Test
	@Order(2501)
	void aNegativeRealAndFullBinaryDataAreReadBackFromABinaryFileAndFromItsBuffer() throws Exception
	{
		TAspectDriver bin = new TAspectDriver("Jobs_Parts_Bin", 1, false, false, "DisableWriteBuffer=true"); // each write straight to the file
		int r = bin.initializeNewRecord();
		bin.putFieldAbsolute("Weight", r, -1.5);
		bin.putFieldAbsolute("Tag", r, "abcd");
		bin.dispose();
		TAspectDriver buffer = new TAspectDriver("Jobs_Parts_Buffer", 1, false, false, "");
		assertEquals(-1.5, (Double) buffer.getFieldAbsolute("Weight", 0), 1e-9);
		assertEquals("abcd", buffer.getFieldAbsolute("Tag", 0));
		buffer.putFieldAbsolute("Weight", 0, -2.5);
		buffer.putFieldAbsolute("Tag", 0, "wxyz");
		buffer.dispose();
		bin = new TAspectDriver("Jobs_Parts_Bin", 0, false, false, "");
		assertEquals(-2.5, (Double) bin.getFieldAbsolute("Weight", 0), 1e-9);
		assertEquals("wxyz", bin.getFieldAbsolute("Tag", 0));
		bin.dispose();
	}

	@Test
	@Order(2502)
	void aTypeTwentyFieldIsSavedInACsvAndAFixedWidthFile() throws Exception
	{
		for (String id : new String[] {"Jobs_Parts_Csv", "Jobs_Parts_Fixed"})
		{
			TAspectDriver parts = new TAspectDriver(id, 1, false, false, "");
			int r = parts.initializeNewRecord();
			parts.putFieldAbsolute("Name", r, "bolt");
			parts.putFieldAbsolute("Code", r, "AB-1");
			parts.dispose();
		}
		assertTrue(read("jobs_parts.csv").startsWith("\"bolt\",\"AB-1\","), read("jobs_parts.csv"));
		assertTrue(read("jobs_parts.txt").startsWith("bolt    AB-1  "), read("jobs_parts.txt"));
	}

	// the drivers' delete mask is Code=Name, and they pack on close (test 10 has closed the program once)
	@Test
	@Order(2503)
	void aFileWhoseRecordsAreAllDeletedIsEmptyOncePackedOnClose() throws Exception
	{
		for (String id : new String[] {"Jobs_Parts_Pack_Csv", "Jobs_Parts_Pack_Bin"})
		{
			TAspectDriver parts = new TAspectDriver(id, 1, true, false, ""); // filtered, as a table window's
			int r = parts.initializeNewRecord();
			parts.putFieldAbsolute("Name", r, "x");
			parts.putFieldAbsolute("Code", r, "x");
			parts.F.packRecords(parts.AspectDriverFilter.DeleteFilter); // as dispose does while the program isn't closing
			parts.dispose();
		}
		assertEquals(0, new File(aspectHome, "jobs_parts_pack.csv").length());
		assertEquals(0, new File(aspectHome, "jobs_parts_pack.bin").length());
	}

	@Test
	@Order(2504)
	void aMashupAddsADriverOnceForEachTimeOfItsSetOfThirtyDaySteps() throws Exception
	{
		write("jobs_tilde.txt", "pen~5\r\nbook~2\r\n");
		// a time set (type 2) from 0 to 60 days in milliseconds, a step of 30 days in seconds
		write("mashups.csv", "\"JS\",1,true,0,\"Jobs_Tilde\",\"\",1,\"\",\"\",\"\",\"\",false,false,\"\",2,\"Day\",\"0\",\"5184000000\",\"2592000\",\"MM-dd-yyyy\",\"\",0,\"\"\r\n");
		assertEquals(6, assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> itemsAndQuantities("Jobs_Mashup_Set")).size());
	}

	@Test
	@Order(2800)
	void aMergeLeavesOutAnAliasedFieldThatTheSourceLacksAndAFixedWidthFileReadsLinesEndedByCarriageReturns() throws Exception
	{
		write("jobs_tilde.txt", "pen~5\r\nbook~2\r\n");
		write("jobs_fixed.txt", "pen      3\rcup     12\r");
		TAspectDriver fixed = new TAspectDriver("Jobs_Fixed", 0, false, false, "");
		assertEquals(2, fixed.getRecordCount());
		assertEquals("cup", fixed.getFieldAbsolute("Item", 1));
		fixed.dispose();
		// Qty is taken from a field Count that Jobs_Fixed lacks: pen keeps its Qty and cup is added
		write("mashups.csv", "\"JM\",1,true,0,\"Jobs_Tilde\",\"\",1,\"\",\"\",\"\",\"\",false,false,\"\",0\r\n"
				+ "\"JM\",2,true,1,\"Jobs_Fixed\",\"\",1,\"Item\",\"Qty\",\"Qty=Count\",\"\",true,false,\"\",0\r\n");
		assertEquals(List.of("pen 5", "book 2", "cup 0"), itemsAndQuantities("Jobs_Mashup"));
	}

	// "Item Qty" of each row of a driver of structure Jobs_Goods, opened to read
	private static List<String> itemsAndQuantities(String driverID)
	{
		TAspectDriver driver = new TAspectDriver(driverID, 0, false, false, "");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < driver.getRecordCount(); i++)
			rows.add(driver.getFieldAbsolute("Item", i) + " " + driver.getFieldAbsolute("Qty", i));
		driver.dispose();
		return rows;
	}

	// The items window of the test package: Name, City, Qty, Price, Total = Price*Qty, sma and std of Qty over 2 rows
	private static JTable openItems() throws Exception
	{
		write("items.csv", "\"Ann\",\"Helsinki\",10,2.5\r\n\"Bob\",\"Oslo\",4,10\r\n\"Cid\",\"Bergen\",6,1\r\n\"Dan\",\"Turku\",2,3\r\n");
		click("Jobs", "Items");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		waitFor(() -> table.getRowCount() == 4, 30);
		return table;
	}

	private static Object cell(JTable table, int row, String column) throws Exception
	{
		Object[] value = new Object[1];
		onEdt(() -> value[0] = table.getModel().getValueAt(row, table.getColumnModel().getColumn(table.getColumnModel().getColumnIndex(column)).getModelIndex()));
		return value[0] instanceof Number ? (Object) ((Number) value[0]).doubleValue() : value[0];
	}

	// closes the windows; a modified table asks whether to save it: no
	private static void closeAll() throws Exception
	{
		click("Window", "Close all");
		for (int i = 0; i < 300 && TMainWin.Desktop.getAllFrames().length > 0; i++)
		{
			onEdt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isShowing() && w instanceof JDialog)
						find(w, JOptionPane.class).forEach(pane -> pane.setValue(JOptionPane.NO_OPTION));
			});
			Thread.sleep(100);
		}
		assertEquals(0, TMainWin.Desktop.getAllFrames().length);
	}

	@Test
	@Order(100)
	void anEditedCellUpdatesTheCalculatedColumnsAndUndoRestoresTheCellAndADeletedRow() throws Exception
	{
		JTable table = openItems();
		assertEquals(List.of(10.0, 7.0, 5.0, 4.0), List.of(cell(table, 0, "Avg Qty"), cell(table, 1, "Avg Qty"), cell(table, 2, "Avg Qty"), cell(table, 3, "Avg Qty")));
		assertEquals(3.0, cell(table, 1, "Std Qty"));
		int qty = table.getColumnModel().getColumnIndex("Qty");
		onEdt(() -> table.getModel().setValueAt(12, 1, table.getColumnModel().getColumn(qty).getModelIndex()));
		assertEquals(120.0, cell(table, 1, "Total"));
		assertEquals(11.0, cell(table, 1, "Avg Qty"));
		onEdt(() -> Aspect.MainWin.executeDriverCommand("Undo", ""));
		assertEquals(4.0, cell(table, 1, "Qty"));
		assertEquals(40.0, cell(table, 1, "Total"));
		assertEquals(7.0, cell(table, 1, "Avg Qty"));
		// a deleted row: the driver clears its fields, undo writes them back
		TSelveLia window = frame(TSelveLia.class);
		onEdt(() -> {
			window.TablePanel.AspectDriver.beginNewUndoOperation("Delete Records");
			window.TablePanel.AspectDriver.deleteRecord(3);
		});
		assertEquals("", cell(table, 3, "Name"));
		onEdt(() -> Aspect.MainWin.executeDriverCommand("Undo", ""));
		assertEquals("Dan", cell(table, 3, "Name"));
		assertEquals(6.0, cell(table, 3, "Total"));
		closeAll();
	}

	@Test
	@Order(102)
	void aFieldHiddenInTheDisplayDialogLeavesTheWindow() throws Exception
	{
		JTable table = openItems();
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("Display", ""));
		TScrollDialogPanel panel = dialogPanel();
		JTable columns = find((Container) panel.getControlWithId("Displays_ListBoxColumns").ControlObj, JTable.class).get(0);
		waitFor(() -> columns.getRowCount() == 7, 30);
		// the tick is still being edited when OK is pressed
		onEdt(() -> {
			for (int row = 0; row < columns.getRowCount(); row++)
				if ("City".equals(columns.getModel().getValueAt(row, 1)) && columns.editCellAt(row, 0))
					((AbstractButton) columns.getEditorComponent()).setSelected(false);
		});
		SwingUtilities.invokeLater(((AbstractButton) panel.getControlWithId("IDOK").ControlObj)::doClick);
		waitFor(() -> table.getColumnCount() == 6, 30);
		onEdt(() -> assertThrows(IllegalArgumentException.class, () -> table.getColumnModel().getColumnIndex("City")));
		assertEquals(25.0, cell(table, 0, "Total"));
		closeAll();
	}

	@Test
	@Order(1000)
	void aDisplaySavedUnderANewNameIsChosenInTheDialogAndAnotherFromTheToolbarList() throws Exception
	{
		JTable table = openItems();
		int shown = table.getColumnCount();
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("Display", ""));
		TScrollDialogPanel panel = dialogPanel();
		JTable columns = find((Container) panel.getControlWithId("Displays_ListBoxColumns").ControlObj, JTable.class).get(0);
		waitFor(() -> columns.getRowCount() == 7, 30);
		onEdt(() -> {
			for (int row = 0; row < columns.getRowCount(); row++)
				if ("Price".equals(columns.getModel().getValueAt(row, 1)))
					columns.getModel().setValueAt(false, row, 0);
		});
		SwingUtilities.invokeLater(((AbstractButton) panel.getControlWithId("Displays_SaveAs").ControlObj)::doClick);
		waitFor(() -> { try { return dialogPanel() != panel; } catch (Exception e) { return false; } }, 30);
		TScrollDialogPanel name = dialogPanel();
		onEdt(() -> text(name, "$SaveDisplayAs").setText("No price"));
		onEdt(name::Ok);
		waitFor(() -> "No price".equals(((JComboBox<?>) panel.getControlWithId("$SelveLiaDisplayName").ControlObj).getSelectedItem()), 30);
		SwingUtilities.invokeLater(((AbstractButton) panel.getControlWithId("IDOK").ControlObj)::doClick);
		waitFor(() -> table.getColumnCount() == shown - 1, 30);
		// the main window's toolbar lists both displays of the table; the other one is chosen there
		JComboBox<?> list = find(Aspect.MainWin.getContentPane(), selvelia.toolbar.TScrollToolbarDisplaySelection.class).get(0);
		waitFor(() -> IntStream.range(0, list.getItemCount()).mapToObj(list::getItemAt).toList().containsAll(List.of("Default Display", "No price")), 30);
		onEdt(() -> list.setSelectedItem("Default Display"));
		waitFor(() -> table.getColumnCount() == shown, 30);
		closeAll();
	}

	@Test
	@Order(101)
	void replaceChangesTheTextFoundInTheTableIgnoringCase() throws Exception
	{
		JTable table = openItems();
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("Replace", ""));
		TScrollDialogPanel panel = dialogPanel();
		onEdt(() -> {
			text(panel, "$Search").setText("OSLO");
			text(panel, "$Replace").setText("Bergen");
		});
		onEdt(panel::Ok);
		waitFor(() -> "Bergen".equals(table.getModel().getValueAt(1, 1)), 30);
		assertEquals("Helsinki", cell(table, 0, "City"));
		closeAll();
	}

	@Test
	@Order(103)
	void aScriptCountsFindsAndAddsRecordsOfACsvAndABinaryDriver() throws Exception
	{
		write("items.csv", "\"Ann\",\"Helsinki\",10,2.5\r\n\"Bob\",\"Oslo\",4,10\r\n\"Cid\",\"Bergen\",6,1\r\n\"Dan\",\"Turku\",2,3\r\n");
		click("Jobs", "Write items");
		waitFor(() -> TMainWin.Application.getTokenValue("Jobs_Write_Result").length() > 0, 30);
		// count, the row of Oslo, sma of Qty at row 1; then count and the new row of the binary driver
		assertEquals("count 4 1 7 1 0", TMainWin.Application.getTokenValue("Jobs_Write_Result"));
		assertTrue(read("items.csv").contains("\"Eve\",\"\",7,"), read("items.csv"));
	}

	@Test
	@Order(104)
	void reloadingTheResourcesLeavesOneHeaderToolbar() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			click("File", "Reload resources");
			waitFor(() -> Aspect.MainWin.isReloading(), 10);
			waitFor(() -> !Aspect.MainWin.isReloading(), 60);
		}
		List<controls.TToolBar> toolbars = new ArrayList<>();
		onEdt(() -> toolbars.addAll(find(Aspect.MainWin.getContentPane(), controls.TToolBar.class)));
		assertEquals(1, toolbars.size());
	}

	@Test
	@Order(2700)
	void aScriptKeepsVariablesNamedLikeKeywordsSkipsTheElseOfAnEmptyTrueIfAndJoinsAContinuedLine() throws Exception
	{
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeScript("Jobs_Flow"));
		waitFor(() -> TMainWin.Application.getTokenValue("Jobs_Flow_Result").length() > 0, 30);
		assertEquals("then 5", TMainWin.Application.getTokenValue("Jobs_Flow_Result"));
	}

	@Test
	@Order(2701)
	void aDialogButtonThatNamesAScriptClosesTheDialogAndRunsTheScript() throws Exception
	{
		TMainWin.Application.setTokenValue("Jobs_Flow_Result", "");
		CompletableFuture<String> closed = dialog("Jobs_Note");
		TScrollDialogPanel panel = dialogPanel();
		SwingUtilities.invokeLater(((AbstractButton) panel.getControlWithId("Flow").ControlObj)::doClick);
		closed.get(30, TimeUnit.SECONDS);
		waitFor(() -> TMainWin.Application.getTokenValue("Jobs_Flow_Result").length() > 0, 30);
	}

	// The replies of the program's instances on this machine to a formula request (TMultipleInstanceCheck).
	private static List<String> ask(String formula) throws Exception
	{
		List<String> replies = new ArrayList<>();
		try (DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(500);
			for (int port = 13715; port < 13725; port++)
			{
				socket.send(new DatagramPacket(formula.getBytes(), formula.length(), InetAddress.getLocalHost(), port));
				DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
				try { socket.receive(reply); } catch (SocketTimeoutException e) { continue; }
				replies.add(new String(reply.getData(), 0, reply.getLength()));
			}
		}
		return replies;
	}

	// TMainWin.executeDialog on the event thread, as the dialog action runs it; completes with its return value
	private static CompletableFuture<String> dialog(String driverID)
	{
		CompletableFuture<String> result = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> result.complete(TMainWin.executeDialog(driverID, 0)));
		return result;
	}

	private static TScrollDialogPanel dialogPanel() throws Exception
	{
		waitFor(() -> TExecDialog.getCurrentDialog() != null && TExecDialog.getCurrentDialog().D != null
				&& TExecDialog.getCurrentDialog().D.isShowing(), 30);
		return TExecDialog.getCurrentDialog().getScrollDialogPanel();
	}

	private static JTextComponent text(TScrollDialogPanel panel, String id) { return (JTextComponent) panel.getControlWithId(id).ControlObj; }

	private static void click(String menu, String item) throws Exception
	{
		SwingUtilities.invokeLater(menuItem(menu, item)::doClick);
	}

	private static JMenuItem menuItem(String menu, String item) throws Exception
	{
		JMenuItem[] found = new JMenuItem[1];
		onEdt(() -> {
			for (int i = 0; i < TMainWin.MainMenu.getMenuCount(); i++)
				if (TMainWin.MainMenu.getMenu(i).getText().equals(menu))
					for (Component c : TMainWin.MainMenu.getMenu(i).getMenuComponents())
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) found[0] = (JMenuItem) c;
		});
		assertNotNull(found[0], menu + " > " + item);
		return found[0];
	}

	// a button of a showing dialog, or null
	private static JButton button(String text)
	{
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && w instanceof JDialog)
				for (JButton b : find(w, JButton.class))
					if (text.equals(b.getText())) return b;
		return null;
	}

	private static List<String> windowMenu()
	{
		JMenu menu = Aspect.MainWin.getWindowMenu();
		return Arrays.stream(menu.getMenuComponents()).filter(c -> c instanceof JMenuItem).map(c -> ((JMenuItem) c).getText()).toList();
	}

	private static <T extends JInternalFrame> T frame(Class<T> type)
	{
		return Arrays.stream(TMainWin.Desktop.getAllFrames()).filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	private static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	private static void waitFor(BooleanSupplier condition, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "waited " + seconds + " s");
	}

	private static void write(String name, String text) throws Exception
	{
		File f = new File(aspectHome, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	// A file of the home directory, or one at a full path; "" while it can't be read.
	private static String read(String name)
	{
		try { return new String(Files.readAllBytes((name.startsWith("/") ? new File(name) : new File(aspectHome, name)).toPath()), "UTF-8"); }
		catch (Exception e) { return ""; }
	}

	@Test
	@Order(200)
	void dailySalesValuesAreSummedOverTheDatesForTheFieldSelectionAndStore() throws Exception
	{
		write("store1/daily_sales.csv", "11-20-2026,\"NET_SALES\",500,0\r\n11-21-2026,\"NET_SALES\",600,0\r\n11-21-2026,\"GUESTS\",0,40\r\n11-23-2026,\"NET_SALES\",700,0\r\n11-26-2026,\"NET_SALES\",900,0\r\n");
		write("store2/daily_sales.csv", "11-21-2026,\"NET_SALES\",50,0\r\n11-23-2026,\"NET_SALES\",70,0\r\n");
		assertEquals(1300.0, TFormulaEvaluator.eval("getDailySalesValue(\"S1\",NET_SALES,\"11-21-2026\",\"11-23-2026\")"));
		assertEquals(120.0, TFormulaEvaluator.eval("getDailySalesValue(\"S2\",NET_SALES,\"11-21-2026\",\"11-23-2026\")"), "another store's sales, not the first one's");
		assertEquals(40.0, TFormulaEvaluator.eval("getDailySalesValue(\"S1\",GUESTS,\"11-20-2026\",\"11-25-2026\",Quantity)"));
		assertEquals(1300.0, TFormulaEvaluator.eval("getDailySalesValue(\"S1\",NET_SALES,\"11-21-2026\",\"11-23-2026\",\"Amount\")"), "a quoted selection");
		assertEquals(0.0, TFormulaEvaluator.eval("getDailySalesValue(\"S1\",NO_SUCH,\"11-20-2026\",\"11-25-2026\")"));
	}

	@Test
	@Order(201)
	void thePerpetualInventoryIsTheLastCountPlusTheInvoicesSinceLessTheUsageByRecipes() throws Exception
	{
		write("store2/items.csv", "\"BEEF\",\"Ground beef\",\"LB\",\"\",\"\"\r\n\"BUN\",\"Bun\",\"EACH\",\"\",\"\"\r\n\"BURGER\",\"Burger\",\"EACH\",\"1|EACH\",\"\"\r\n");
		write("store2/size_conversions.csv", "\"\",\"LB\",\"OZ\",16\r\n\"BUN\",\"CASE\",\"EACH\",48\r\n");
		write("store2/recipes.csv", "\"BURGER\",\"BEEF\",\"4|1|OZ\"\r\n\"BURGER\",\"BUN\",\"1|1|EACH\"\r\n");
		write("store2/invoices.csv", "\"INV0\",\"11-18-2026\",\"11-18-2026\"\r\n\"INV1\",\"11-22-2026\",\"11-22-2026\"\r\n");
		// sold on the day of the count, after it, and after the date asked
		write("store2/daily_sales.csv", "11-20-2026,\"BURGER\",40,5\r\n11-21-2026,\"BURGER\",160,20\r\n11-26-2026,\"BURGER\",40,5\r\n");
		// an older count, the last count, an invoice before it and one after it
		writeRecords("Aspect_BackOffice_Inventory_Count", "Date=20261110", new Object[] {"ItemID", "BEEF", "Quantity", 99.0, "Size_Prefix", 1.0, "Size_Unit", "LB"});
		writeRecords("Aspect_BackOffice_Inventory_Count", "Date=20261120", new Object[] {"ItemID", "BEEF", "Quantity", 10.0, "Size_Prefix", 1.0, "Size_Unit", "LB"},
				new Object[] {"ItemID", "BUN", "Quantity", 2.0, "Size_Prefix", 1.0, "Size_Unit", "CASE"});
		Date nov18 = new GregorianCalendar(2026, Calendar.NOVEMBER, 18).getTime(), nov22 = new GregorianCalendar(2026, Calendar.NOVEMBER, 22).getTime();
		writeRecords("Aspect_BackOffice_Invoice_Detail", "DateEntered=11-18-2026", new Object[] {"Invoice_Date", nov18, "ItemID", "BEEF", "Quantity", 50.0, "Size_Prefix", 1.0, "Size_Unit", "LB"});
		writeRecords("Aspect_BackOffice_Invoice_Detail", "DateEntered=11-22-2026", new Object[] {"Invoice_Date", nov22, "ItemID", "BEEF", "Quantity", 2.0, "Size_Prefix", 5.0, "Size_Unit", "LB"},
				new Object[] {"Invoice_Date", nov22, "ItemID", "BUN", "Quantity", 1.0, "Size_Prefix", 1.0, "Size_Unit", "CASE"});
		assertEquals("Ok", TFormulaEvaluator.eval("updatePerpetual(\"S2\",\"11-25-2026\")"));
		// BEEF 10 + 10 - 20 x 4 OZ; BUN 96 + 48 - 20
		assertEquals(List.of("\"BEEF\",15.0,\"LB\"", "\"BUN\",124.0,\"EACH\"", "\"BURGER\",0.0,\"EACH\""),
				List.of(read("store2/perpetual.20261125.csv").split("\r?\n")));
	}

	@Test
	@Order(900)
	void theDriverCommandsOfTheActiveTableAreEnabledInTheMenu() throws Exception
	{
		openItems();
		List<Boolean> enabled = new ArrayList<>();
		for (String item : List.of("Who is", "Map", "Send mail"))
			enabled.add(menuItem("Jobs", item).isEnabled());
		closeAll();
		assertEquals(List.of(true, true, true), enabled);
	}

	@Test
	@Order(901)
	void theRecordWizardInAppendModeAddsTheRecordAfterTheLastOne() throws Exception
	{
		write("jobs_places.csv", "\"Alpha\",\"Oslo\"\r\n\"Beta\",\"Bergen\"\r\n");
		click("Jobs", "Places");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		waitFor(() -> table.getRowCount() == 2, 30);
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		click("Jobs", "Append a place");
		for (String[] step : new String[][] {{"Gamma", "Next"}, {"Trondheim", "Finish"}})
		{
			waitFor(() -> button(step[1]) != null, 30);
			JButton next = button(step[1]);
			onEdt(() -> find(SwingUtilities.getWindowAncestor(next), JTextField.class).get(0).setText(step[0]));
			SwingUtilities.invokeLater(next::doClick);
			waitFor(() -> !next.isShowing(), 30);
		}
		waitFor(() -> table.getRowCount() == 3, 30);
		assertEquals(List.of("Alpha", "Beta", "Gamma"), List.of(cell(table, 0, "Name"), cell(table, 1, "Name"), cell(table, 2, "Name")));
		closeAll();
	}

	@Test
	@Order(902)
	void theMlsImportFillsThePicturesOfAListingFromThePicturesFolder() throws Exception
	{
		// the second listing's line ends before its class column
		write("MontanaMagic/paragon.txt", "COMPANY CODE\tMLS #\tFeatures\tClass\r\nX\t12345\t\tRE\r\nX\t12346\tdeck\r\n");
		write("MontanaMagic/pictures/12345_1.jpg", "jpg");
		write("MontanaMagic/pictures/99999_1.jpg", "jpg");
		TMainWin.Application.setTokenValue("ParagonDirectory", aspectHome + "/MontanaMagic/");
		click("Jobs", "Import MLS");
		// the import's thread has made the listings file and ended
		waitFor(() -> new File(aspectHome, "MontanaMagic/mls_listings.dta").exists()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("TParagon")), 60);
		TAspectDriver mls = new TAspectDriver("MLSListings", 1, false, false, "");
		assertEquals(List.of(aspectHome + "/MontanaMagic/pictures/12345_1.jpg", ""), List.of(mls.getFieldAbsolute("Picture1", 0), mls.getFieldAbsolute("Picture2", 0)));
		assertEquals(List.of(12346, "deck"), List.of(mls.getFieldAbsolute("MLS_No", 1), mls.getFieldAbsolute("Features", 1)));
		mls.dispose();
	}

	@Test
	@Order(500)
	void theSalesExportValueIsTheDailySalesTotalOfTheStoreFieldAndDates() throws Exception
	{
		// store1's daily sales of test 200
		assertEquals(1300.0, TFormulaEvaluator.eval("getSalesExportValue(\"S1\",\"Sales\",\"NET_SALES\",\"11-21-2026\",\"11-23-2026\",Amount)"));
		assertEquals(40.0, TFormulaEvaluator.eval("getSalesExportValue(\"S1\",\"Sales\",\"GUESTS\",\"11-20-2026\",\"11-25-2026\",Quantity)"));
	}

	@Test
	@Order(501)
	void anAgentStatusIsRecordedInTheLogAndTheSummaryOfItsAgent() throws Exception
	{
		assertEquals("ok", TFormulaEvaluator.eval("reportAgentStatus(\"DOC1_Backup\",\"N2\",0,\"path\",\"copied\",\"3 files\",true,5)"));
		assertEquals("ok", TFormulaEvaluator.eval("recordAgentStatus(\"CustomerID=C9&AgentDocID=DOC2&AgentName=Sensor&NodeID=N7&TermType=1&Comment=full\")"));
		waitFor(() -> read("agent_status.csv").contains("\"C9\",\"DOC2\",\"Sensor\""), 30);
		TAspectDriver summary = new TAspectDriver("Aspect_Agent_Status", 0, false, false, "");
		assertEquals(List.of("copied", "C9DOC2Sensor", "N7"), List.of(summary.getFieldAbsolute("Success_Node_Comment", 0), summary.getFieldAbsolute("ID", 1), summary.getFieldAbsolute("Fail_Node_ID", 1)));
		summary.dispose();
		TAspectDriver log = new TAspectDriver("Aspect_Agent_Status_Log", 0, false, false, "");
		assertEquals(2, log.getRecordCount());
		assertTrue(((String) log.getFieldAbsolute("Data_for_Report_To_Server", 0)).contains("&AgentDocID=DOC1&AgentName=Backup&NodeID=N2&TermType=0&Comment=copied"));
		log.dispose();
	}

	@Test
	@Order(502)
	void aPackageEnabledWhileTheProgramRunsIsLoadedWithItsMenus() throws Exception
	{
		write("p23/menu.asp", "10,,,,0,Aspect_Core_Main_Menu,P23,Hello,false,Aspect_Core_Run_Script,true,false,true,false,Default,0,0,0\r\n");
		write("p23/tokens.asp", "10,,,,0,P23_Token,loaded,false\r\n");
		write("packages.csv", read("packages.csv") + "\"p23\",\"P23\",true,false,2,\"" + aspectHome + "/p23/\",false,\"\",\"\",\"\"\r\n");
		assertEquals("ok", Aspect.MainWin.enablePackage("p23"));
		waitFor(() -> "loaded".equals(TMainWin.Application.getTokenValue("P23_Token")), 30);
		waitFor(() -> IntStream.range(0, TMainWin.MainMenu.getMenuCount()).anyMatch(i -> "P23".equals(TMainWin.MainMenu.getMenu(i).getText())), 30);
	}

	@Test
	@Order(503)
	void theTrayIconIsMadeOnThisJavaWithTheMenuThatEndsTheProgram() throws Exception
	{
		assertTrue(SystemTray.isSupported(), "wmdocker gives Xvfb a system tray");
		onEdt(() -> new TSystemTrayIcon(Aspect.MainWin));
		PopupMenu popup = TSystemTrayIcon.ti.getPopupMenu();
		assertEquals(List.of("Show console", "-", "_shutdown"), IntStream.range(0, popup.getItemCount()).mapToObj(i -> popup.getItem(i).getLabel()).toList());
		SystemTray.getSystemTray().remove(TSystemTrayIcon.ti);
	}

	// the grand Sum row of the subtotal tree adds the rows up again after a cell is edited
	@Test
	@Order(600)
	void theGrandSumRowFollowsAnEditedCell() throws Exception
	{
		write("jobs_sums.csv", "\"Ann\",5,2\r\n\"Bob\",10,1.5\r\n\"Cy\",10,2.4\r\n");
		click("Jobs", "Sums");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		TScrollSubtotalTree tree = find(frame(TSelveLia.class), TScrollSubtotalTree.class).get(0);
		onEdt(() -> {
			for (Enumeration<?> e = tree.TopNode.depthFirstEnumeration(); e.hasMoreElements(); )
			{
				TScrollSubtotalTreeNode node = (TScrollSubtotalTreeNode) e.nextElement();
				if (node.Description.equals("Sum") && ((TScrollSubtotalTreeNode) node.getParent()).Description.equals("Grand totals"))
					node.CheckBox.setSelected(true);
			}
		});
		waitFor(() -> table.getRowCount() == 4, 30);
		assertEquals(49.0, cell(table, 3, "Total"));
		int qty = table.getColumnModel().getColumnIndex("Qty");
		onEdt(() -> table.getModel().setValueAt(17, 1, table.getColumnModel().getColumn(qty).getModelIndex()));
		assertEquals(32.0, cell(table, 3, "Qty"));
		assertEquals(59.5, cell(table, 3, "Total"));
		closeAll();
	}

	// A start from the jar with a home of its own: a one-off task runs, rows added to the task file while the
	// program runs run after a reload asked for by formula, and each task's last run is in the file once the
	// program has closed (a TERM signal runs its shut-down).
	@Test
	@Order(601)
	void scheduledTasksAddedBeforeAReloadRunAndTheirRunsAreSavedOnTheWayOut() throws Exception
	{
		File own = new File(home, "scheduled"), tasks = new File(own, "aspect/taskscheduler.csv");
		new File(own, "sys/.systemPrefs").mkdirs();
		tasks.getParentFile().mkdirs();
		String row = "true,\"%1$s\",,,,,true,3,,,\"SetTokenValue(\"Jobs_Task_%1$s\",\"ran\")\",,,01-01-2026 00:00:00,0" + ",".repeat(30) + "\r\n";
		Files.write(new File(own, "aspect/localprefs.csv").toPath(), ("\"" + own + "/aspect/\",false,false,false,true,false,true,false,false\r\n").getBytes());
		Files.write(tasks.toPath(), String.format(row, "once").getBytes());
		File jar = new File(Aspect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder("java", "-Duser.home=" + own, "-Djava.util.prefs.systemRoot=" + own + "/sys", "-jar", jar.getPath())
				.redirectErrorStream(true).redirectOutput(new File(own, "out.txt")).start();
		try
		{
			waitFor(() -> uncheckedAsk("=GetTokenValue(\"Jobs_Task_once\")").contains("ran"), 150);
			Files.write(tasks.toPath(), (String.format(row, "two") + String.format(row, "three")).getBytes(), java.nio.file.StandardOpenOption.APPEND);
			assertTrue(ask("=updateTaskScheduler(\"TaskScheduler\")").contains("true"));
			waitFor(() -> uncheckedAsk("=GetTokenValue(\"Jobs_Task_two\")").contains("ran") && uncheckedAsk("=GetTokenValue(\"Jobs_Task_three\")").contains("ran"), 90);
		}
		finally { p.destroy(); p.waitFor(30, TimeUnit.SECONDS); }
		List<String> saved = Files.readAllLines(tasks.toPath());
		assertEquals(3, saved.size());
		String today = new java.text.SimpleDateFormat("MM-dd-yyyy").format(new Date());
		for (String line : saved)
			assertTrue(line.contains("," + today + " "), "the task's last run is saved: " + line);
	}

	// A copy transport run while the Transport queue window shows a row: its queue row is written, the copy
	// is made, and the window reads the file again and shows and selects the new row
	@Test
	@Order(1200)
	void aTransportRunWhileTheQueueWindowIsOpenIsQueuedRunAndShown() throws Exception
	{
		write("transport/stock.txt", "pen 5");
		new File(aspectHome, "transport/out").mkdirs();
		write("aspecttransport.csv", "true,true,JobsCopy,Copy,1,\"" + aspectHome + "/transport/stock.txt\",,\"" + aspectHome + "/transport/out/stock.txt\"\r\n");
		write("aspect_transport_queue.csv", "true,true,Earlier,Earlier copy,1\r\n");
		click("Jobs", "Transport queue");
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		JTable table = find(frame(TSelveLia.class), JTable.class).get(0);
		waitFor(() -> table.getRowCount() == 1, 30);
		// as the task scheduler runs a task of event type 2
		assertEquals("ok", utility.transport.TTransport.execTransport("JobsCopy", ""));
		assertEquals("pen 5", read("transport/out/stock.txt"));
		assertEquals(2, read("aspect_transport_queue.csv").split("\r?\n").length);
		waitFor(() -> table.getRowCount() == 2, 30);
		assertEquals("JobsCopy", cell(table, table.getSelectedRow(), "Transport Transport"));
		assertEquals(List.of(), edtErrors);
		closeAll();
	}

	private static List<String> uncheckedAsk(String formula)
	{
		try { return ask(formula); } catch (Exception e) { return List.of(); }
	}

	// Records written through a core driver of store S2 opened with the given parameters.
	private static void writeRecords(String driverID, String params, Object[]... records)
	{
		TAspectDriver driver = new TAspectDriver(driverID, 1, false, false, "StoreID=S2|" + params);
		for (Object[] fields : records)
		{
			int r = driver.initializeNewRecord();
			for (int i = 0; i < fields.length; i += 2)
				driver.putFieldAbsolute((String) fields[i], r, fields[i + 1]);
		}
		driver.clearWriteBuffer();
		driver.dispose();
	}

	@Test
	@Order(700)
	void aSavedViewIsListedInTheDesktopsViewTreeAndSelectingItOpensItsDriverWithItsDisplay() throws Exception
	{
		// a display "Short" of the items with Name and Qty alone, shown in the items window and added to the views
		TAspectDriver items = new TAspectDriver("Jobs_Items", 0, false, false, "");
		ArrayList<?> columns = new ArrayList<>(items.AspectDriverFilter.ColumnList);
		columns.removeIf(c -> !List.of("Name", "Qty").contains(((TAppDisplaysObject) c).StructureFieldID.toString()));
		TMainWin.Application.AppDisplays.writeDisplayRecords("Short", "Jobs_Items", columns, false);
		items.dispose();
		openItems();
		onEdt(() -> frame(TSelveLia.class).TablePanel.AspectDriver.loadDisplay("Short"));
		SwingUtilities.invokeLater(() -> Aspect.MainWin.executeDriverCommand("AddToViews", ""));
		TScrollDialogPanel panel = dialogPanel();
		onEdt(() -> text(panel, "Description").setText("Short items"));
		onEdt(panel::Ok);
		closeAll();
		List<String> listed = new ArrayList<>();
		waitFor(() -> {
			try { onEdt(() -> find(TMainWin.DesktopNavigator.getDesktopPanel(), TScrollFilterTree.class).forEach(tree ->
					Collections.list(((TScrollFilterTreeNode) tree.getModel().getRoot()).depthFirstEnumeration())
							.forEach(node -> listed.add(((TScrollFilterTreeNode) node).Description)))); }
			catch (Exception e) { return false; }
			return listed.contains("Short items");
		}, 30);

		// a page's form posted to http://view.Short items, as THtmlViewer runs it
		TExecScript select = new TExecScript("Aspect_Common_selectView", null, null);
		select.setParameters(new String[] {"THtmlViewer", "", "Description=Short items&x=1"});
		select.start();
		waitFor(() -> frame(TSelveLia.class) != null, 30);
		TSelveLia window = frame(TSelveLia.class);
		assertEquals("Jobs_Items", window.TablePanel.AspectDriver.getDriverID());
		assertEquals("Short", window.TablePanel.AspectDriver.AspectDriverFilter.DisplayName.toString());
		JTable table = find(window, JTable.class).get(0);
		waitFor(() -> table.getColumnCount() == 2, 30);
		closeAll();
	}

	// a message that is no formula comes back from each running instance as it was sent
	@Test
	@Order(2100)
	void theInstanceCheckAnswersAShortMessageWithItself() throws Exception
	{
		File own = new File(home, "echo"), out = new File(own, "out.txt");
		new File(own, "sys/.systemPrefs").mkdirs();
		new File(own, "aspect").mkdirs();
		Files.write(new File(own, "aspect/localprefs.csv").toPath(), ("\"" + own + "/aspect/\",false,false,false,true,false,true,false,false\r\n").getBytes());
		File jar = new File(Aspect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder("java", "-Duser.home=" + own, "-Djava.util.prefs.systemRoot=" + own + "/sys", "-jar", jar.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			waitFor(() -> read(out.getPath()).contains("Aspect Initialized"), 150);
			assertEquals(Set.of("ping"), new HashSet<>(ask("ping")));
		}
		finally { p.destroy(); p.waitFor(30, TimeUnit.SECONDS); }
	}

	// each line of a logged exception's trace is a record of the activity log
	@Test
	@Order(2101)
	void theTraceOfALoggedExceptionIsWrittenOneLineARecord() throws Exception
	{
		if (Aspect.MainWin.getLogDriver() == null) Aspect.MainWin.openLogDriver(); // closed by the clean exit of an earlier test
		Aspect.MainWin.appendToLog("AspectJobsIT", "trace", Thread.currentThread(), new Exception("TraceTest"), 4, "failed");
		waitFor(() -> Arrays.stream(new File(aspectHome, "aspectlogs").listFiles((d, n) -> n.startsWith("log_")))
				.anyMatch(f -> read(f.getPath()).contains(",4,\"java.lang.Exception: TraceTest\",")), 30);
	}

	@Test
	@Order(2400)
	void anEditInATransposedFieldReachesTheRecordOfItsDriver() throws Exception
	{
		write("jobs_tilde.txt", "pen~5\r\nbook~2\r\n");
		// one record a field (Qty) and one field a record (pen, book)
		TAspectDriver transposed = new TAspectDriver("Jobs_Tilde", 1, false, false, "Transpose=true|TransposeID=Item|TransposeFields=Qty");
		assertEquals(5, transposed.getFieldAbsolute("pen", 0));
		transposed.putFieldAbsolute("book", 0, 9);
		transposed.dispose();
		assertEquals("\"pen\"~5\r\n\"book\"~9\r\n", read("jobs_tilde.txt"));
	}

	@Test
	@Order(2401)
	void anAsciiReaderFileIsReadLineByLineWithItsLatinText() throws Exception
	{
		File f = new File(aspectHome, "jobs_reader.txt");
		Files.write(f.toPath(), "p\u00e9n,5\nbook,2\n".getBytes("ISO-8859-1"));
		TAspectDriver reader = new TAspectDriver("Jobs_Reader", 0, false, false, "");
		assertEquals(2, reader.getRecordCount());
		assertEquals("p\u00e9n", reader.getFieldAbsolute("Item", 0));
		assertEquals(2, reader.getFieldAbsolute("Qty", 1));
		reader.dispose();
	}

	@Test
	@Order(2402)
	void anIncludeTagWithFourSubtotalLevelsKeepsTheLastOrderAndTheGrandTotal() throws Exception
	{
		Hashtable<String, String> tag = new Hashtable<>(Map.of("DISPLAY", "none", "SORT", "Name,City,Qty,-Price",
				"SUBTOTAL", "true,true,true,true", "GRANDTOTALS", "true"));
		drivers.aspect.TDriverDisplay display = new drivers.aspect.TDriverDisplay("Jobs_Items", "", "", "", "", tag, "");
		assertArrayEquals(new int[] {0, 0, 0, 1}, display.getSortOrder());
		assertEquals("Sum", display.hashDisplayOptions.get("SUBTOTALFIELDS4"));
	}
}
