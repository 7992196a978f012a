package com.fs.dev.fix.util;

import static com.fs.dev.fix.Fixtures.run;
import static com.fs.dev.fix.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	private static final String CONFIG = "<config path=\"/data\" outpath=\"/out\">"
			+ "<exchange name=\"a\" title=\"A\" group=\"g1\" groupname=\"One\"><item name=\"i\" title=\"I\"><source>a.txt</source>"
			+ "<statement><sql>select ?p, ?q</sql>"
			+ "<param name=\"p\" type=\"date\" value=\"#kndate\" default=\"#date\" caption=\"P\" control=\"text::10\" picture=\"dd/MM/yyyy\" skip=\"1\"/>"
			+ "<param name=\"q\" type=\"decimal\" decimal=\"2\" controlValue=\"x\"/></statement></item></exchange>"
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
		String out = run(Configuration.class, "-f", file.getPath(), "-i", "a", "-s", saved.getPath(), "-g", "g1,g3");
		assertTrue(out, out.contains("path = /data"));
		assertTrue(out, out.contains("{name=a,title=A,path=null,"));
		assertTrue(out, out.contains("g1\ng3\n{g1={a=A}}"));
		Configuration back = new Configuration();
		back.load(saved);
		assertEquals("I", back.getExchangeElement("a").getItemAt(0).getTitle());
		assertTrue(run(Configuration.class).contains("path = ."));
	}

	@Test
	public void savedConfigurationLoadsBack() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		config.save(os);
		Configuration back = new Configuration();
		back.loadXML(os.toString("UTF-8"));
		assertEquals("/data", back.getPath());
		assertEquals("/out", back.getOutpath());
		assertEquals(config.getExchanges(), back.getExchanges());
		ItemElement item = back.getExchangeElement("a").getItemAt(0);
		assertEquals("a.txt", item.getSource());
		assertTrue(item.statement.toString().contains("{sql=select ?p, ?q "));
		List<ParamElement> before = config.getExchangeElement("a").getItemAt(0).statement.params();
		List<ParamElement> after = item.statement.params();
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++)
			assertEquals(before.get(i).toXML(), after.get(i).toXML());

		Configuration other = new Configuration();
		other.load(new FileInputStream(file));
		other.load(new File(folder.getRoot(), "missing.xml"));
		assertEquals(config.getExchanges(), other.getExchanges());
	}

	@Test
	public void groupQueriesLeaveOutElementsWithoutGroup() {
		assertEquals("{g1=One, g2=Two}", config.exchangeGroups().toString());
		assertEquals("{g2=Two}", config.exchangeGroups(new String[] { "g2" }).toString());
		assertEquals("{a=A}", config.getExchangeByGroup("g1").toString());
		assertEquals("{a=A, b=B}", config.getExchangeByGroup(new String[] { "*" }).toString());
		assertEquals("{b=B}", config.getExchangeByGroup(new String[] { null, "g2" }).toString());
		assertEquals("[g1, g2]", config.getExchangeElementGroups().keySet().toString());
		Map tree = config.getExchangeElementGroups(new String[] { "g2" });
		assertEquals("[g2]", tree.keySet().toString());
		assertSame(config.getExchangeElement("b"), ((Map) tree.get("g2")).get("b"));
		assertEquals("[a, b, c]", config.getExchangeElements().keySet().toString());
		assertNull(config.getExchangeElement(null));
	}
}
