/*
 * Tests ExchangeManager both as a command-line program, whose printed output Fixtures.run
 * captures, and as a thread run by exchange name with a Parameter. The transfer exchange comes
 * from the default exchange_config.xml unless the exchange.config property names a folder or a
 * file. OTHER is a small configuration written to temporary files for the cases that need their
 * own. The cases cover parameters printed as XML and JSON, the parameter list, the usage and
 * not-found messages, the password file, reference items, file naming and error output.
 */
package com.fs.dev.fix.aps;

import static com.fs.dev.fix.Fixtures.exchange;
import static com.fs.dev.fix.Fixtures.run;
import static com.fs.dev.fix.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fs.dev.fix.util.ExchangeElement;
import com.fs.dev.fix.util.Parameter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExchangeManagerTest {

	private static final String OTHER = "<config><exchange name=\"other\"><item><statement>"
			+ "<param name=\"code\" type=\"string\"/></statement></item></exchange></config>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runPrintsTheParametersWithTheValuesOfTheRun() throws Exception {
		// Values given with -pr are parsed by their declared types, so the day-first start and the
		// grouped amount print in normalised form, after the user, branch and as-of date taken
		// from -u, -b and -d.
		String out = run(ExchangeManager.class, "-p", "transfer", "-u", "alice", "-b", "HQ", "-d", "2015-02-10",
				"-pr", "start=01/02/2015", "-pr", "amount=1,500.50", "-pr", "remark=monthly");
		assertTrue(out, out.contains("<root>\n<userid>alice</userid>\n<branch>HQ</branch>\n<asof>2015-02-10</asof>\n"
				+ "<start>2015-02-01</start>\n<amount>1500.50</amount>\n<remark>monthly</remark>\n</root>"));
		assertTrue(out, out.contains("{\"userid\":\"alice\",\"branch\":\"HQ\",\"asof\":\"2015-02-10\",\"start\":\"2015-02-01\","
				+ "\"amount\":\"1500.50\",\"remark\":\"monthly\"}"));
	}

	@Test
	public void paraListsTheParameters() throws Exception {
		String out = run(ExchangeManager.class, "-p", "transfer", "-para");
		assertTrue(out, out.contains("{name=start,type=date,"));
		assertTrue(out, out.contains("{name=amount,type=decimal,"));
		assertTrue(out, out.contains("{name=remark,type=string,"));
	}

	@Test
	public void usageWithoutArgumentsAndNotFoundForAnUnknownExchange() throws Exception {
		assertTrue(run(ExchangeManager.class).contains("USAGE : class com.fs.dev.fix.aps.ExchangeManager"));
		String file = write(folder.newFile("config.xml"), OTHER).getPath();
		assertTrue(run(ExchangeManager.class, "-f", file, "-p", "nothing").contains("Not found nothing in " + file));
	}

	@Test
	public void passwordFileIsReadAndDeleted() throws Exception {
		// The two-line file given with -up must be reported as deleted and must really be gone
		// after the run.
		File pwd = write(folder.newFile("pwd.txt"), "scott\ntiger\n");
		String out = run(ExchangeManager.class, "-p", "transfer", "-para", "-up", pwd.getPath());
		assertTrue(out, out.contains(pwd + " was deleted."));
		assertFalse(pwd.exists());
	}

	@Test
	public void configurationFromThePropertyElseTheClasspath() throws Exception {
		File dir = folder.newFolder();
		File file = write(new File(dir, "exchange_config.xml"), OTHER);
		try {
			// The property may name either a folder that holds exchange_config.xml or the file
			// itself, and both must find the exchange named other.
			System.setProperty("exchange.config", dir.getPath());
			assertTrue(run(ExchangeManager.class, "-p", "other", "-para").contains("{name=code,"));
			System.setProperty("exchange.config", file.getPath());
			assertTrue(run(ExchangeManager.class, "-p", "other", "-para").contains("{name=code,"));
		} finally {
			System.clearProperty("exchange.config");
		}
		// With the property cleared the default configuration is used, and it has no exchange
		// named other, so the message names exchange_config.xml.
		String out = run(ExchangeManager.class, "-p", "other", "-para");
		assertTrue(out, out.contains("Not found other"));
		assertTrue(out, out.contains("exchange_config.xml"));
	}

	/** A run by name on the shared configuration, with the values of its user */
	private ExchangeManager runByName(String user, String branch, String date) throws Exception {
		Parameter param = new Parameter();
		param.setUser(user);
		param.setBranch(branch);
		param.setDate(java.sql.Date.valueOf(date));
		param.setParameter("start", "02/03/2015");
		param.setParameter("amount", "10");
		ExchangeManager man = new ExchangeManager("transfer");
		man.setParameter(param);
		// start() runs the exchange on its own thread, and join() waits for it, so the summary and
		// output are complete before they are read.
		man.start();
		man.join();
		return man;
	}

	@Test
	public void runsByNameAsAThreadEachWithItsOwnValues() throws Exception {
		ExchangeManager man = runByName("bob", "B2", "2026-05-04");
		assertTrue(man.getSummaryAsXML(), man.getSummaryAsXML().contains("<userid>bob</userid>"));
		assertTrue(man.getOutput(), man.getOutput().contains("\"start\":\"2015-03-02\""));
		// A second run with new values must not carry over the first run's user, branch or date,
		// because its output starts with the new ones.
		man = runByName("carol", "B3", "2026-06-30");
		assertTrue(man.getOutput(), man.getOutput().startsWith(
				"{\"userid\":\"carol\",\"branch\":\"B3\",\"asof\":\"2026-06-30\","));
	}

	@Test
	public void runLeavesThePreStatementOfTheConfigurationUnfilled() throws Exception {
		// The who parameter of the pre-statement refers to the run's user; after execute it must
		// still be unassigned in the element passed in.
		ExchangeElement ime = exchange("<item><pre-statement><param name=\"who\" value=\"#knuser\"/></pre-statement></item>");
		Parameter param = new Parameter();
		param.setUser("bob");
		ExchangeManager man = new ExchangeManager();
		man.setExchangeElement(ime);
		man.setParameter(param);
		man.execute();
		assertEquals("who", ime.invalidateParameters(false).get(0).getName());
	}

	@Test
	public void referenceTakesTheSourceOfTheItemNamed() throws Exception {
		ExchangeElement ime = exchange("<item name=\"main\"><source>in.txt</source></item><item refer=\"main\"/>");
		ime.getItemAt(0).setUploadedFile("uploaded.txt");
		// updateReference copies both the source and the uploaded file of the named item into the
		// item that refers to it.
		new ExchangeManager().updateReference(ime);
		assertEquals("in.txt", ime.getItemAt(1).getSource());
		assertEquals("uploaded.txt", ime.getItemAt(1).getUploadedFile());
		// getNaming puts an underscore and a 14-digit stamp before the extension; it keeps the
		// name's own extension and uses the given one only when the name has none.
		assertTrue(ExchangeManager.getNaming("report.txt", ".csv").matches("report_\\d{14}\\.txt"));
		assertTrue(ExchangeManager.getNaming("report", ".csv").matches("report_\\d{14}\\.csv"));
	}

	@Test
	public void failingRunReachesTheErrorReport() throws Exception {
		// An impossible day and month fail date parsing, so the exception text is printed and no
		// parameter XML is.
		String out = run(ExchangeManager.class, "-p", "transfer", "-d", "2015-02-10", "-pr", "start=31/31/2015");
		assertTrue(out, out.contains("java.text.ParseException: Unparseable date: \"31/31/2015\""));
		assertFalse(out, out.contains("<root>"));
	}
}
