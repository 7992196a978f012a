/*
 * Tests how ExchangeHandler opens JDBC connections from system properties named after a section
 * prefix, how it reports the first missing setting, and how it sets the default locale from a
 * section's LOCALE property or else DB_LOCALE. Every property these tests set is listed in
 * SETTINGS, so clear() removes it after each test and no setting leaks into the next one.
 */
package com.fs.dev.fix.aps;

import static com.fs.dev.fix.Fixtures.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class ExchangeHandlerTest {

	private static final String[] SETTINGS = { "TEST_DRIVER", "TEST_URL", "TEST_USER", "TEST_PASSWORD", "NONE_DRIVER",
			"TEST_LOCALE", "DB_LOCALE" };

	@After
	public void clear() {
		for (String key : SETTINGS)
			System.clearProperty(key);
	}

	/**
	 * Proves the connection works by running a one-row query, then closes it, so callers must not
	 * reuse it.
	 */
	private void check(Connection connection) throws Exception {
		assertTrue(connection.createStatement().executeQuery("select 1").next());
		connection.close();
		assertTrue(connection.isClosed());
	}

	@Test
	public void connectionFromTheSectionSettings() throws Exception {
		database("jdbc:h2:mem:handler");
		check(ExchangeHandler.getNewConnection("TEST", true));
		// Spoils the section credentials, so the next open succeeds only because the user and
		// password passed in win over them.
		System.setProperty("TEST_USER", "nobody");
		System.setProperty("TEST_PASSWORD", "wrong");
		check(ExchangeHandler.getNewConnection("TEST", "sa", ""));
	}

	@Test
	public void missingSettingIsNamed() throws Exception {
		String[][] cases = { { null, null, "Driver name is not specified (NONE)" },
				{ null, null, "User is not specified (NONE)" }, { "sa", null, "Password is not defined (NONE)" },
				{ "sa", "", "URL is not specified (NONE)" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				ExchangeHandler.getNewConnection("NONE", cases[i][0], cases[i][1]);
				fail();
			} catch (SQLException ex) {
				assertEquals(cases[i][2], ex.getMessage());
			}
			// From the second case on the driver is set, so each case fails one setting further
			// along: driver, then user, then password, then URL.
			System.setProperty("NONE_DRIVER", "org.h2.Driver");
		}
	}

	@Test
	public void defaultLocaleFromTheSectionElseDbLocale() {
		Locale saved = Locale.getDefault();
		try {
			System.setProperty("TEST_LOCALE", "TH");
			ExchangeHandler.setDefaultLocale("TEST");
			assertEquals("TH", Locale.getDefault().getCountry());
			System.setProperty("DB_LOCALE", "JP");
			ExchangeHandler.setDefaultLocale("");
			assertEquals("JP", Locale.getDefault().getCountry());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
