/*
 * Tests how an ExchangeElement built from FORM chooses items from a form and fills their
 * parameters from a request, from a SmartUpload around that request, or from a Parameter. FORM has
 * two items that share a code parameter: the first is an upload item with integer and array
 * parameters, and the second has a fixed remark and a who parameter that refers to the run's user.
 * fields is the form content each test builds and passes through Fixtures.request.
 */
package com.fs.dev.fix.util;

import static com.fs.dev.fix.Fixtures.exchange;
import static com.fs.dev.fix.Fixtures.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jspsmart.upload.SmartUpload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DefinitionElementTest {

	private static final String FORM = "<item upload=\"true\"><statement><sql>select ?code, ?qty, ?codes, ?tags</sql>"
			+ "<param name=\"code\" type=\"string\"/><param name=\"qty\" type=\"integer\"/>"
			+ "<param name=\"codes\" type=\"string\" array=\"true\" delimiter=\",\"/>"
			+ "<param name=\"tags\" type=\"string\" array=\"true\"/></statement></item>"
			+ "<item><statement><sql>select ?code, ?remark, ?who</sql><param name=\"code\" type=\"string\"/>"
			+ "<param name=\"remark\" type=\"string\" value=\"x\"/><param name=\"who\" type=\"string\" value=\"#knuser\"/>"
			+ "</statement></item>";

	private ExchangeElement ime;

	private Map<String, String[]> fields = new HashMap<String, String[]>();

	@Before
	public void load() throws Exception {
		ime = exchange(FORM);
	}

	private Object value(int item, int param) {
		return ime.getItemAt(item).statement.params().get(param).getValue();
	}

	private String names(List<ParamElement> params) {
		StringBuilder buf = new StringBuilder();
		for (ParamElement param : params)
			buf.append(param.getName()).append(" ");
		return buf.toString().trim();
	}

	@Test
	public void formChoosesItemsAndFillsTheParameters() throws Exception {
		// An item is chosen by a field named fsItem followed by its index, here only the second
		// item.
		fields.put("fsItem1", new String[] { "on" });
		fields.put("code", new String[] { "A" });
		fields.put("qty", new String[] { "7" });
		fields.put("codes", new String[] { "A1,B2,C3" });
		fields.put("tags", new String[] { "x", "y" });
		assertFalse(ime.isMultiItems());
		// resetConfirm makes the element multi-item, which it is not straight after loading.
		ime.resetConfirm();
		assertTrue(ime.isMultiItems());
		ime.observe(request(fields));
		assertFalse(ime.getItemAt(0).isConfirm());
		assertTrue(ime.getItemAt(1).isConfirm());

		ime.obtain(request(fields));
		// codes is split on its comma delimiter, while tags, which has no delimiter, takes each
		// form value as one element.
		assertArrayEquals(new String[] { "A1", "B2", "C3" }, (Object[]) value(0, 2));
		assertArrayEquals(new String[] { "x", "y" }, (Object[]) value(0, 3));
		assertEquals("x", value(1, 1));
		assertTrue(ime.getParametersAsJSON().startsWith("{\"code\":\"A\",\"qty\":\"7\",\"codes\":\"A1,B2,C3\",\"tags\":\"x,y\","));
		String xml = ime.getParametersAsXML();
		assertTrue(xml, xml.startsWith("<root><code>A</code><qty>7</qty><codes>A1,B2,C3</codes><tags>x,y</tags>"));
		assertTrue(xml, xml.endsWith("<who>#knuser</who></root>"));
	}

	@Test
	public void uploaderFormIsReadThroughItsRequest() throws Exception {
		fields.put("fsItem0", new String[] { "on" });
		fields.put("code", new String[] { "B" });
		SmartUpload uploader = new SmartUpload();
		uploader.initialize(request(fields));
		// Sets qty directly, so the null below shows that obtaining from a form without qty clears
		// it.
		ime.getItemAt(0).statement.params().get(1).setValue("9");
		ime.observe(uploader);
		ime.obtain(uploader);
		assertTrue(ime.getItemAt(0).isConfirm());
		assertFalse(ime.getItemAt(1).isConfirm());
		// Item 1's code also takes the form's code although only item 0 is chosen.
		assertEquals("B", value(1, 0));
		assertNull(value(0, 1));
		assertTrue(ime.hasUploaded());
		assertFalse(exchange("<item/>").hasUploaded());
	}

	@Test
	public void invalidParametersAreUniquedAndBlankOnesListed() throws Exception {
		// The shared name code is listed once per item and the valued remark is left out; setting
		// the last flag drops the second code.
		assertEquals("code qty codes tags code who", names(ime.invalidateParameters(false, false, false, false)));
		assertEquals("code qty codes tags who", names(ime.invalidateParameters(false, false, false, true)));
		// Setting the second flag adds remark, which the first call left out.
		assertEquals("code qty codes tags code remark who", names(ime.invalidateParameters(false, true)));

		fields.put("remark", new String[] { "" });
		ime.obtain(request(fields));
		Parameter param = new Parameter();
		param.setUser("alice");
		param.setParameter("code", "Z");
		ime.obtain(param);
		// code and who are now assigned, and remark was set blank, so it shows only when the
		// second flag is set.
		assertEquals("qty codes tags remark", names(ime.invalidateParameters(false, true, false, true)));
		assertEquals("qty codes tags", names(ime.invalidateParameters(false, false, false, true)));
		assertEquals("alice", value(1, 2));
		assertEquals("Z", value(0, 0));
	}
}
