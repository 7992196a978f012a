/*
 * Tests StatementElement against an in-memory H2 database named by the TEST section settings.
 * open() creates the deals and tcomp tables before each test, and close() drops every object,
 * closes the connection and clears the properties in SETTINGS, so tests share no rows or settings.
 * Statements are built with Fixtures.statement, and the helpers run plain SQL, fetch a deal's
 * remark and amount, count sessions and read a parameter's value.
 */
package com.fs.dev.fix.util;

import static com.fs.dev.fix.Fixtures.database;
import static com.fs.dev.fix.Fixtures.request;
import static com.fs.dev.fix.Fixtures.statement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fs.dev.fix.aps.ExchangeHandler;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatementElementTest {

	private static final String[] SETTINGS = { "TEST_DRIVER", "TEST_URL", "TEST_USER", "TEST_PASSWORD",
			"ERROR_CANCELATION_CODE", "SYSTEMDATE_QUERY" };

	private Connection connection;

	@Before
	public void open() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections come and go, so a
		// connection opened later by section name sees the same tables.
		database("jdbc:h2:mem:fix;DB_CLOSE_DELAY=-1");
		// A null user and password let the section's TEST_USER and TEST_PASSWORD apply.
		connection = ExchangeHandler.getNewConnection("TEST", null, null);
		sql("create table deals (code varchar(10) primary key, amount decimal(12,2), qty integer,"
				+ " dealdate date, dealtime time, stamp timestamp, remark varchar(20))");
		sql("create table tcomp (systemdate date)");
		// This single tcomp row is the system date that the #systemdate values and getSystemDate
		// read.
		sql("insert into tcomp values (date '2015-01-16')");
	}

	@After
	public void close() throws Exception {
		sql("drop all objects");
		connection.close();
		for (String key : SETTINGS)
			System.clearProperty(key);
	}

	private int sql(String text) throws Exception {
		return statement("", "<sql>" + text + "</sql>").execute(connection);
	}

	private ResultSet deal(String code) throws Exception {
		// The code is spliced into the SQL text, so callers must double any quote, as the O'1 case
		// does.
		ResultSet rs = statement("", "<sql>select remark, amount from deals where code = '" + code + "'</sql>").query(connection);
		assertTrue(rs.next());
		return rs;
	}

	private int sessions() throws Exception {
		ResultSet rs = statement("", "<sql>select count(*) from information_schema.sessions</sql>").query(connection);
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	private Object value(StatementElement stm, int param) {
		return stm.params().get(param).getValue();
	}

	@Test
	public void executeBindsTheParametersByTypeAndQueryAnArray() throws Exception {
		// Each value is converted by its type, so the grouped decimal, the day-first date, the
		// time and the timestamp are read back below as the matching SQL types.
		StatementElement insert = statement("", "<sql>insert into deals values (?code, ?amount, ?qty, ?dealdate, ?dealtime, ?stamp, ?remark)</sql>"
				+ "<param name=\"code\" type=\"string\" value=\"A1\"/><param name=\"amount\" type=\"decimal\" value=\"1,234.50\"/>"
				+ "<param name=\"qty\" type=\"integer\" value=\"7\"/><param name=\"dealdate\" type=\"date\" value=\"15/01/2015\"/>"
				+ "<param name=\"dealtime\" type=\"time\" value=\"10:20:30\"/>"
				+ "<param name=\"stamp\" type=\"timestamp\" value=\"15/01/2015 10:20:30\"/><param name=\"remark\" type=\"string\" value=\"first\"/>");
		assertEquals(1, insert.execute(connection));
		sql("insert into deals (code) values ('B2')");
		sql("insert into deals (code) values ('C3')");

		// The array in ?codes is split on | into two values, so only A1 and B2 of the three rows
		// match.
		ResultSet rs = statement("", "<sql>select code, amount, qty, dealdate, dealtime, stamp, remark from deals where code in ?codes order by code</sql>"
				+ "<param name=\"codes\" type=\"string\" array=\"true\" delimiter=\"|\" value=\"A1|B2\"/>").query(connection);
		assertTrue(rs.next());
		assertEquals(new BigDecimal("1234.50"), rs.getBigDecimal(2));
		assertEquals(7, rs.getInt(3));
		assertEquals(Date.valueOf("2015-01-15"), rs.getDate(4));
		assertEquals(Time.valueOf("10:20:30"), rs.getTime(5));
		assertEquals(Timestamp.valueOf("2015-01-15 10:20:30"), rs.getTimestamp(6));
		assertEquals("first", rs.getString(7));
		assertTrue(rs.next());
		assertEquals("B2", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void nestedStatementsRunFirstAndUnassignedParametersStopAVerifiedRun() throws Exception {
		// The nested statement-element runs before the outer SQL, so the update finds the row it
		// inserted.
		assertEquals(1, statement("", "<statement-element><sql>insert into deals (code) values ('N1')</sql></statement-element>"
				+ "<sql>update deals set remark = 'after' where code = 'N1'</sql>").execute(connection));
		assertEquals("after", deal("N1").getString(1));

		StatementElement stm = statement("", "<sql>insert into deals (code, remark) values (?code, ?remark)</sql>"
				+ "<param name=\"code\" type=\"string\"/><param name=\"remark\" type=\"string\"/>");
		try {
			// With both parameters unassigned the run fails, and the message names them in order.
			stm.execute(connection);
			fail();
		} catch (Exception ex) {
			assertEquals("Parameter(code,remark) may not be assigned", ex.getMessage());
		}
		Parameter param = new Parameter();
		param.setParameter("code", "U1");
		// code comes from the Parameter and remark from the form; the row is then inserted under
		// U1 with the form's remark.
		stm.obtain(param);
		Map<String, String[]> fields = new HashMap<String, String[]>();
		fields.put("remark", new String[] { "form" });
		stm.obtain(request(fields));
		assertEquals(1, stm.executeUpdate(connection));
		assertEquals("form", deal("U1").getString(1));
	}

	@Test
	public void optionsWriteValuesIntoTheTextAndConvertThaiText() throws Exception {
		// using-statement writes values into the SQL text, so the date reaches the varchar remark
		// in the date-format pattern, not as a bound date.
		statement("using-statement=\"true\"", "<date-format>yyyy.MM.dd</date-format>"
				+ "<sql>insert into deals (code, remark, amount) values (?code, ?day, ?amount)</sql>"
				+ "<param name=\"code\" type=\"string\" value=\"O'1\"/><param name=\"day\" type=\"date\" value=\"15/01/2015\"/>"
				+ "<param name=\"amount\" type=\"decimal\" value=\"2.5\"/>").execute(connection);
		ResultSet rs = deal("O''1");
		assertEquals("2015.01.15", rs.getString(1));
		assertEquals(new BigDecimal("2.50"), rs.getBigDecimal(2));

		// unicode=true stores the two Thai characters for the Latin-1 pair given, and native=true
		// stores the Latin-1 pair for the Thai ones.
		statement("unicode=\"true\"", "<sql>insert into deals (code, remark) values ('T1', ?remark)</sql>"
				+ "<param name=\"remark\" type=\"string\" value=\"\u00a1\u00d2\"/>").execute(connection);
		assertEquals("\u0e01\u0e32", deal("T1").getString(1));
		statement("native=\"true\"", "<sql>insert into deals (code, remark) values ('T2', ?remark)</sql>"
				+ "<param name=\"remark\" type=\"string\" value=\"\u0e01\u0e32\"/>").execute(connection);
		assertEquals("\u00a1\u00d2", deal("T2").getString(1));
	}

	@Test
	public void defaultValuesComeFromTheRunTheClockAndTheSystemDate() throws Exception {
		StatementElement stm = statement("section=\"TEST\"", "<param name=\"u\" value=\"#knuser\" default=\"#knuser\"/>"
				+ "<param name=\"b\" value=\"#knbranch\" default=\"#knbranch\"/>"
				+ "<param name=\"k\" value=\"#kndate\" default=\"#kndate\" skip=\"2\"/>"
				+ "<param name=\"s\" value=\"#systemdate\" default=\"#systemdate\" skip=\"1\"/>"
				+ "<param name=\"sb\" value=\"#sysbankdate\" default=\"#sysbankdate\" skip=\"1\"/>"
				+ "<param name=\"sp\" value=\"#sysbankdate\" skip=\"-1\"/><param name=\"bd\" value=\"#bankdate\" default=\"#bankdate\"/>"
				+ "<param name=\"d\" value=\"#date\" default=\"#date\"/><param name=\"t\" value=\"#time\"/><param name=\"ts\" value=\"#timestamp\"/>");
		Parameter param = new Parameter();
		param.setUser("alice");
		param.setBranch("HQ");
		param.setDate(Date.valueOf("2015-02-06"));
		stm.obtain(param);
		// invalidateParameters returns null once every parameter has a value.
		assertNull(stm.invalidateParameters());
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
		// Worked values: #kndate is the run date plus skip 2; #systemdate is tcomp's date plus one
		// day; #sysbankdate lands three days past tcomp's date with skip 1 and one day before it
		// with skip -1.
		Object[] values = { "alice", "HQ", Date.valueOf("2015-02-08"), Date.valueOf("2015-01-17"), Date.valueOf("2015-01-19"),
				Date.valueOf("2015-01-15") };
		// Defaults are dd/MM/yyyy text of the same dates; sp has no default attribute, so its
		// default stays null, and #bankdate and #date both give today.
		String[] defaults = { "alice", "HQ", "08/02/2015", "17/01/2015", "19/01/2015", null, today, today };
		List<ParamElement> params = stm.params();
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], value(stm, i));
		for (int i = 0; i < defaults.length; i++)
			assertEquals(defaults[i], params.get(i).getDefaultValue());
		assertEquals(today, new SimpleDateFormat("dd/MM/yyyy").format(value(stm, 6)));
		assertEquals(today, new SimpleDateFormat("dd/MM/yyyy").format(value(stm, 7)));
		assertTrue(value(stm, 8) instanceof Time);
		assertTrue(value(stm, 9) instanceof Timestamp);
	}

	@Test
	public void cancelationCodesMakeARunReturnZero() throws Exception {
		StatementElement dup = statement("", "<sql>insert into deals (code) values ('D1')</sql>");
		assertEquals(1, dup.execute(connection));
		// The listed codes may be comma-separated with spaces; a duplicate-key error whose code is
		// listed makes execute and executeUpdate return 0 and keeps the exception in getThrowable.
		System.setProperty("ERROR_CANCELATION_CODE", "1, 23505");
		assertEquals(0, dup.execute(connection));
		assertEquals(0, dup.executeUpdate(connection));
		assertEquals(23505, ((SQLException) dup.getThrowable()).getErrorCode());
		// With only code 1 listed, the same duplicate insert throws its SQLException instead.
		System.setProperty("ERROR_CANCELATION_CODE", "1");
		try {
			dup.execute(connection);
			fail();
		} catch (SQLException ex) {
			assertEquals(23505, ex.getErrorCode());
		}
	}

	@Test
	public void systemDateFromTheConnection() throws Exception {
		// With no SYSTEMDATE_QUERY set, the date comes from tcomp.
		assertEquals(Date.valueOf("2015-01-16"), XLibrary.getSystemDate(connection));
		System.setProperty("SYSTEMDATE_QUERY", "select date '2015-03-02'");
		int sessions = sessions();
		// By section name getSystemDate opens its own connection, and the equal session counts
		// show it closes it again.
		assertEquals(Date.valueOf("2015-03-02"), XLibrary.getSystemDate("TEST"));
		assertEquals(sessions, sessions());
		// A null connection gives null rather than an error.
		assertNull(XLibrary.getSystemDate((Connection) null));
	}
}
