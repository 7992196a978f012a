package com.fs.dev.fix;

import com.fs.dev.fix.util.Configuration;
import com.fs.dev.fix.util.ExchangeElement;
import com.fs.dev.fix.util.StatementElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the tests: configurations from XML text, the output of a
 * program, and a form's request.
 */
public class Fixtures {

	/** The exchange "x" (group "g") of a configuration loaded from its content */
	public static ExchangeElement exchange(String content) throws Exception {
		// The content goes inside exchange "x" of group "g", so it must be children an exchange
		// takes, such as item elements.
		Configuration config = new Configuration();
		config.loadXML("<config><exchange name=\"x\" group=\"g\">" + content + "</exchange></config>");
		return config.getExchangeElement("x");
	}

	/** The statement of a one item exchange, with its attributes and content */
	public static StatementElement statement(String attributes, String content) throws Exception {
		// Only the first item's statement is returned.
		return exchange("<item><statement " + attributes + ">" + content + "</statement></item>").getItemAt(0).statement;
	}

	/** The settings of the section TEST: an H2 database in memory */
	public static void database(String url) {
		System.setProperty("TEST_DRIVER", "org.h2.Driver");
		System.setProperty("TEST_URL", url);
		System.setProperty("TEST_USER", "sa");
		// These are JVM-wide system properties, so the tests that call this clear them afterwards.
		System.setProperty("TEST_PASSWORD", "");
	}

	/** A file holding the text */
	public static File write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/** What a program's main prints, its error stream included */
	public static String run(Class program, String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// Errors go to the same buffer, so the returned text keeps both streams in the order they
		// were written.
		System.setErr(System.out);
		try {
			// The cast passes args as the single String[] argument instead of spreading it as
			// varargs. The old streams come back even when main throws.
			program.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/** A request whose form fields are the given values */
	public static HttpServletRequest request(final Map<String, String[]> fields) {
		return (HttpServletRequest) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every method called must take a field name first; null for an unknown
						// name.
						String[] values = fields.get(args[0]);
						if (method.getName().equals("getParameterValues"))
							return values;
						// Other methods get the first value, as getParameter does.
						return (values == null) ? null : values[0];
					}
				});
	}
}
