/*
 * Tests Configuration loading, saving and querying against CONFIG, an XML text with three
 * exchanges, of which only the first has items and only two have groups. load() writes CONFIG to a
 * temporary file and loads it into a fresh config before every test. The cases check the
 * command-line program, that a saved configuration loads back intact, that form values reach the
 * pre-, main and post-statement parameters, and how group queries treat an exchange without a
 * group.
 */
package com.fs.dev.fix.util;

import static com.fs.dev.fix.Fixtures.request;
import static com.fs.dev.fix.Fixtures.run;
import static com.fs.dev.fix.Fixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ConfigurationTest {

	/**
	 * Exchange a exercises every element the loader reads, including the four statement kinds and
	 * parameters with each attribute, an escaped caption and a nested value element; b has a group
	 * but no items, and c has no group.
	 */
	private static final String CONFIG = "<config path=\"/data\" outpath=\"/out\">"
			+ "<exchange name=\"a\" title=\"A\" group=\"g1\" groupname=\"One\"><observer>pick</observer><item name=\"i\" title=\"I\" upload=\"true\"><source>a.txt</source>"
			+ "<observer>o</observer><repeater>r</repeater><exception>e</exception><querier>q</querier><sheetname>s</sheetname><checking>false</checking>"
			+ "<properties><property name=\"k\" value=\"v\"/></properties>"
			+ "<before-statement><sql>select 1</sql></before-statement><after-statement><sql>select 2</sql></after-statement>"
			+ "<pre-statement><sql>delete from t where batch = ?batch</sql><param name=\"batch\" type=\"string\"/></pre-statement>"
			+ "<statement section=\"SALES\"><sql>select ?p, ?q</sql>"
			+ "<param name=\"p\" type=\"date\" value=\"#kndate\" default=\"#date\" caption=\"P\" control=\"text::10\" picture=\"dd/MM/yyyy\" skip=\"1\"/>"
			+ "<param name=\"q\" type=\"decimal\" decimal=\"2\" controlValue=\"x\"/>"
			+ "<param name=\"codes\" type=\"string\" array=\"true\" delimiter=\";\"/>"
			+ "<param name=\"r\" caption=\"&lt;R &amp; &quot;S&quot;\">\n  <value>v</value>\n</param></statement>"
			+ "<post-statement><sql>update t set done = 1 where batch = ?batch2</sql><param name=\"batch2\" type=\"string\"/></post-statement>"
			+ "</item></exchange>"
			+ "<exchange name=\"b\" title=\"B\" group=\"g2\" groupname=\"Two\"/>"
			+ "<exchange name=\"c\" title=\"C\"/></config>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;

	private Configuration config = new Configuration();

	@Before
	public void load() throws Exception {
		file = write(folder.newFile("config.xml"), CONFIG);
		config.load(file);
	}

	@Test
	public void programPrintsPathExchangeGroupsAndSaves() throws Exception {
		File saved = new File(folder.getRoot(), "saved.xml");
		// -i prints exchange a, -s saves the loaded configuration to another file, and -g prints
		// each group given and then the groups tree, which holds only g1 because g3 has no
		// exchanges.
		String out = run(Configuration.class, "-f", file.getPath(), "-i", "a", "-s", saved.getPath(), "-g", "g1,g3");
		assertTrue(out, out.contains("path = /data"));
		assertTrue(out, out.contains("{name=a,title=A,path=null,"));
		assertTrue(out, out.contains("g1\ng3\n{g1={a=A}}"));
		Configuration back = new Configuration();
		back.load(saved);
		assertEquals("I", back.getExchangeElement("a").getItemAt(0).getTitle());
		// Without -f the printed path is the current folder.
		assertTrue(run(Configuration.class).contains("path = ."));
	}

	@Test
	public void savedConfigurationLoadsBack() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Saves as UTF-8 XML, and the text read back must rebuild the same exchanges, groups and
		// item settings.
		config.save(os);
		Configuration back = new Configuration();
		back.loadXML(os.toString("UTF-8"));
		assertEquals("/data", back.getPath());
		assertEquals("/out", back.getOutpath());
		assertEquals(config.getExchanges(), back.getExchanges());
		assertEquals("{g1=One, g2=Two}", back.exchangeGroups().toString());
		assertEquals("pick", back.getExchangeElement("a").getObserver());
		assertTrue(back.getExchangeElement("a").hasUploaded());
		ItemElement item = back.getExchangeElement("a").getItemAt(0);
		assertEquals("SALES", item.statement.getSection());
		assertEquals("a.txt", item.getSource());
		assertEquals("o r e q s false {k=v}", item.getObserver() + " " + item.getRepeater() + " " + item.getExceptioner() + " "
				+ item.getQuerier() + " " + item.getSheetname() + " " + item.isChecking() + " " + item.getProperties());
		assertTrue(item.before.toXML().startsWith("<before-statement><sql>select 1 "));
		assertTrue(item.after.toXML().startsWith("<after-statement><sql>select 2 "));
		assertTrue(item.statement.toString().contains("{sql=select ?p, ?q "));
		List<ParamElement> before = config.getExchangeElement("a").getItemAt(0).statement.params();
		List<ParamElement> after = item.statement.params();
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++)
			assertEquals(before.get(i).toXML(), after.get(i).toXML());
		// The text of r's nested value element becomes its value.
		assertEquals("v", after.get(3).getValue());
		// Parsing r's XML proves that the caption's angle bracket, ampersand and quotes are
		// escaped on output and restored on reading.
		Element r = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(after.get(3).toXML()))).getDocumentElement();
		assertEquals("<R & \"S\"", r.getAttribute("caption"));
		Map<String, String[]> fields = new HashMap<String, String[]>();
		fields.put("batch", new String[] { "7" });
		fields.put("codes", new String[] { "A;B" });
		fields.put("batch2", new String[] { "8" });
		// obtain fills the pre- and post-statement parameters from the form as well as the main
		// statement, and codes is split on its own semicolon delimiter.
		back.getExchangeElement("a").obtain(request(fields));
		assertEquals("7", item.precedent.params().get(0).getValue());
		assertArrayEquals(new String[] { "A", "B" }, (Object[]) item.statement.params().get(2).getValue());
		assertEquals("8", item.poster.params().get(0).getValue());
		// An array value keeps its joined text, so it is written back with the delimiter.
		assertTrue(item.statement.params().get(2).toXML().endsWith(" value=\"A;B\"/>"));
		os.reset();
		back.save(os);
		// The save writes attributes in alphabetical order and also writes decimal and skip where
		// CONFIG left them out.
		assertTrue(os.toString("UTF-8").contains("<param array=\"true\" decimal=\"0\" delimiter=\";\" name=\"codes\" skip=\"0\" type=\"string\" value=\"A;B\"/>"));

		Configuration other = new Configuration();
		// Loading from a stream gives the same exchanges, and loading a missing file afterwards
		// neither throws nor clears them.
		other.load(new FileInputStream(file));
		other.load(new File(folder.getRoot(), "missing.xml"));
		assertEquals(config.getExchanges(), other.getExchanges());
	}

	@Test
	public void groupQueriesLeaveOutElementsWithoutGroup() {
		// Exchange c has no group, so no group query shows it, while getExchangeElements still
		// lists all three.
		assertEquals("{g1=One, g2=Two}", config.exchangeGroups().toString());
		assertEquals("{g2=Two}", config.exchangeGroups(new String[] { "g2" }).toString());
		assertEquals("{a=A}", config.getExchangeByGroup("g1").toString());
		// The star selects every grouped exchange, and a null entry in the group array is passed
		// over.
		assertEquals("{a=A, b=B}", config.getExchangeByGroup(new String[] { "*" }).toString());
		assertEquals("{b=B}", config.getExchangeByGroup(new String[] { null, "g2" }).toString());
		assertEquals("[g1, g2]", config.getExchangeElementGroups().keySet().toString());
		Map tree = config.getExchangeElementGroups(new String[] { "g2" });
		assertEquals("[g2]", tree.keySet().toString());
		// The groups tree holds the very element objects the configuration returns.
		assertSame(config.getExchangeElement("b"), ((Map) tree.get("g2")).get("b"));
		assertEquals("[a, b, c]", config.getExchangeElements().keySet().toString());
		// A null name finds nothing instead of throwing.
		assertNull(config.getExchangeElement(null));
	}
}
