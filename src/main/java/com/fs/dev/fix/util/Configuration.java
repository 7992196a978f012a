/*
 * Loads exchange definitions from an XML file into a shared, lazily created instance, and hands
 * out views of them filtered and grouped by group id. getInstance picks the source: a file or
 * directory named by the exchange.config system property, otherwise exchange_config.xml from the
 * classpath. load(InputStream) reads the root's path and outpath attributes and turns each
 * exchange child into an ExchangeElement held by name in one map. The protected helpers walk that
 * map, cast each value to DefinitionElement and return sorted TreeMaps holding either the elements
 * or their titles. The save methods rebuild a config element and write it with DOMWriter, and main
 * exposes loading, lookup, saving and group listing from the command line.
 */
package com.fs.dev.fix.util;

import com.fs.bean.util.BeanUtility;
import com.fs.dom.DOMReader;
import com.fs.dom.DOMWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * 交换配置文件的管理
 */
public class Configuration implements Serializable {
	// 固定路径
	private String path = null;
	/**
	 * Written back as the outpath attribute on save; load replaces it only when the file gives a
	 * non-empty value.
	 */
	private String outpath = null;
	// 配置文件名
	private String configfile = null;

	// ExchangeElement 集合
	private Map exchanges = null;

	// 管理器
	private static Configuration config = null;

	/**
	 * Returns the first stream that opens: the given URL, then exchange_config.xml at four
	 * classpath locations in a fixed order; returns null if none open.
	 */
	private static InputStream getInputStream(URL url) {
		InputStream is = null;
		if (url != null) { 
			try {
				is = url.openStream();
				System.out.println("loading " + url);
			} catch (Exception e) {
			}
		}
		// The order sets precedence, so a copy at the classpath root hides one under META-INF.
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		String filename = "exchange_config.xml";
		if (is == null) {
			try {
				is = classLoader.getResourceAsStream(filename);
				System.out.println("loading " + filename);
			} catch (Exception e) {
			}
		}

		if (is == null) {
			try {
				is = classLoader.getResourceAsStream("/" + filename);
				System.out.println("loading /" + filename);
			} catch (Exception e) {
			}
		}

		if (is == null) {
			try {
				is = classLoader.getResourceAsStream("META-INF/" + filename);
				System.out.println("loading META-INF/" + filename);
			} catch (Exception e) {
			}
		}

		if (is == null) {
			try {
				is = classLoader.getResourceAsStream("/META-INF/" + filename);
				System.out.println("loading /META-INF/" + filename);
			} catch (Exception e) {
			}
		}
		return is;
	}

	/**
	 * 唯一实例
	 */
	public static synchronized Configuration getInstance() {
		// The instance is stored before loading, so if loading fails it stays empty or partly
		// filled and later calls return it without retrying.
		if (config == null) {
			config = new Configuration();
			String filename = "exchange_config.xml";
			String propname = "exchange.config";
			String filedir = System.getProperty(propname);
			try {
				boolean found = false;
				// The property may name a directory, which gets exchange_config.xml appended, or a
				// file; a path that does not exist falls through to the classpath search.
				if (filedir != null) {
					File f = new File(filedir);
					if (f.exists()) {
						if (f.isDirectory()) {
							String fullfilename = filedir
									+ System.getProperty("file.separator")
									+ filename;
							System.out.println("loading " + fullfilename);
							config.load(new FileInputStream(fullfilename));
							found = true;
						} else {
							System.out.println("loading " + filedir);
							config.load(new FileInputStream(filedir));
							found = true;
						}
					}
				}

				if (!found) {
					// 未定义文件目录，则从classpath中找
					System.out
							.println("Warning! property '" + propname
									+ "' is unspecified");
					// When no stream is found, load(null) returns at once and the instance keeps
					// no exchanges.
					config.load(getInputStream(null));
				}
			} catch (Exception ex) {
				// Load failures are reduced to a printed message; the caller still gets the
				// instance.
				System.out.println(ex.getMessage());
			}
		}
		return config;
	}

	/**
	 * 取资源实例
	 */
	public static File getResource(String filename) {
		// Blank or null names return null without touching the class loader.
		if ((filename == null) || filename.trim().equals(""))
			return null;

		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();
		// The same four locations as getInputStream are tried in the same order, and the first URL
		// found wins.
		URL url = classLoader.getResource(filename);
		if (url == null)
			url = classLoader.getResource("/" + filename);
		if (url == null)
			url = classLoader.getResource("META-INF/" + filename);
		if (url == null)
			url = classLoader.getResource("/META-INF/" + filename);

		if (url != null)
			return new File(url.getFile());

		return null;
	}

	/**
	 * 命令行参数: -f 配置文件, -i 接口名, -s 另存文件, -g 组列表
	 */
	public static void main(String[] args) {
		try {
			Configuration config = null;
			String filename = null;
			String iname = null;
			String outfile = null;
			String groups = null;
			// Each flag takes the following argument as its value; a flag in last position is
			// ignored and a repeated flag keeps its last value. Example: "-f a.xml -i x" sets
			// filename to a.xml and iname to x.
			if (args.length > 0) {
				int isz = args.length;
				for (int i = 0; i < isz; i++) {
					String para = args[i];
					if (para.equalsIgnoreCase("-f")) {
						if (args.length > i + 1) {
							filename = args[i + 1];
						}
					} else if (para.equalsIgnoreCase("-i")) {
						if (args.length > i + 1) {
							iname = args[i + 1];
						}
					} else if (para.equalsIgnoreCase("-s")) {
						if (args.length > i + 1) {
							outfile = args[i + 1];
						}
					} else if (para.equalsIgnoreCase("-g")) {
						if (args.length > i + 1) {
							groups = args[i + 1];
						}
					}
				}
			}

			// With -f a separate instance is built from that file and the shared instance is left
			// alone.
			if (filename != null) {
				config = new Configuration();
				config.load(filename);
			} else {
				config = getInstance();
			}

			if (config != null) {
				System.out.println("path = " + config.getPath());

				if (iname != null)
					System.out.println(config.getExchangeElement(iname));

				if (outfile != null)
					config.save(outfile);

				if (groups != null) {
					String[] grps = BeanUtility.split(groups);
					for (int i = 0; i < grps.length; i++)
						System.out.println(grps[i]);

					// Prints the group-to-(name-to-title) map, limited to the groups given with
					// -g.
					System.out.println(config.getExchangeGroups(grps));

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 按组取内部定义
	protected Map getElementByGroup(Map source, String group, boolean elemental) {
		// Matches the group by exact equals; a null source or group gives an empty map. The result
		// is sorted by element name, so two elements with one name leave only the later one.
		Map result = new TreeMap();
		if ((source == null) || (group == null))
			return result;

		Iterator it = source.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			DefinitionElement e = (DefinitionElement) source.get(key);
			// 没有所属组，或者不是所求组,直接跳过
			if ((e == null) || (e.getGroup() == null)
					|| !e.getGroup().equals(group)) {
				continue;
			}

			// 把元素放入组
			if (elemental) {
				result.put(e.getName(), e);
			} else {
				result.put(e.getName(), e.getTitle());
			}
		}
		return result;
	}

	// 按组取内部定义
	protected Map getElementByGroup(Map source, String[] groups,
			boolean elemental) {
		// A "*" entry accepts every element that has a group, and null entries are skipped.
		// Example: {"a","*"} returns all grouped elements, while {"a"} returns only those in group
		// a.
		Map result = new TreeMap();
		if (source == null || groups == null)
			return result;

		Iterator it = source.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			DefinitionElement e = (DefinitionElement) source.get(key);

			// 没有所属组，直接跳过
			if ((e == null) || (e.getGroup() == null)) {
				continue;
			}

			boolean valid = false;
			// 组名是*则取所有
			for (int i = 0; i < groups.length; i++) {
				String id = groups[i];
				if (id == null)
					continue;

				if ("*".equals(id)) {
					valid = true;
					break;
				}

				// 不是所求的组,直接跳过
				if (!id.equals(e.getGroup())) {
					continue;
				}

				valid = true;

				break;
			}

			if (valid) {
				// 把元素放入组
				if (elemental)
					result.put(e.getName(), e);
				else
					result.put(e.getName(), e.getTitle());
			}
		}

		return result;
	}

	// 取所有内部定义
	protected Map getElements(Map source, boolean elemental) {
		// Unlike the group filters, elements with no group are included too.
		Map result = new TreeMap();
		if (source == null)
			return result;

		Iterator it = source.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			DefinitionElement e = (DefinitionElement) source.get(key);
			
			if (e == null) {
				continue;
			}

			// 把元素放入组
			if (elemental)
				result.put(e.getName(), e);
			else
				result.put(e.getName(), e.getTitle());
		}
		return result;
	}

	// 取所有组
	protected Map getGroupElements(Map source, boolean elemental,
			String[] groups) {
		// Builds a two-level map, group id to (name to element or title). A null array accepts
		// every grouped element, unlike getElementByGroup, which returns nothing for null.
		// Example: x and y in g1 and z in g2 give {g1={x,y}, g2={z}}.
		Map result = new TreeMap();
		if (source == null)
			return result;

		Iterator it = source.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			DefinitionElement e = (DefinitionElement) source.get(key);
			// 该元素没有组
			if ((e == null) || (e.getGroup() == null)) {
				continue;
			}

			boolean valid = false;
			if (groups != null) {
				// 该组在选择组之内
				for (int i = 0; i < groups.length; i++) {
					String id = groups[i];
					if (id == null)
						continue;

					if ("*".equals(id)) {
						valid = true;
						break;
					}

					if (!id.equals(e.getGroup())) {
						continue;
					}

					valid = true;
					break;
				}

			} else {
				valid = true;
			}

			if (valid) {
				// 在结果中找到该组对应的元素列表
				Map map = (Map) result.get(e.getGroup());

				// The inner map for a group is created the first time that group is seen.
				if (map == null) {
					map = new TreeMap();
					// 把元素放入组
					result.put(e.getGroup(), map);
				}

				if (elemental)
					map.put(e.getName(), e);
				else
					map.put(e.getName(), e.getTitle());
			}
		}

		return result;
	}

	// 取所有组
	protected Map getGroups(Map source) {
		return getGroups(source, null);
	}

	// 取所有组
	protected Map getGroups(Map source, String[] groups) {
		// Also skips elements whose group is an empty string. The map goes from group id to
		// getGroupname(); if elements in one group report different names, the one iterated last
		// wins.
		Map result = new TreeMap();
		if (source == null)
			return result;

		Iterator it = source.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			DefinitionElement e = (DefinitionElement) source.get(key);
			// 该元素没有组
			if ((e == null) || (e.getGroup() == null)
					|| (e.getGroup().length() <= 0))
				continue;

			boolean valid = false;
			if (groups != null) {
				// 该组在选择组之内
				for (int i = 0; i < groups.length; i++) {
					String id = groups[i];
					if (id == null)
						continue;

					if ("*".equals(id)) {
						valid = true;
						break;
					}

					if (!id.equals(e.getGroup())) {
						continue;
					}

					valid = true;
					break;
				}

			} else {
				valid = true;
			}

			if (valid) {
				result.put(e.getGroup(), e.getGroupname());
			}
		}

		return result;
	}

	/**
	 * 添加对象
	 */
	public void addElement(ExchangeElement element) {
		// Null elements are ignored; an element whose name is already present replaces the earlier
		// one.
		if (element == null)
			return;

		if (exchanges == null)
			exchanges = new Hashtable();
		exchanges.put(element.getName(), element);
	}

	/**
	 * 生成xml元素
	 */
	public org.w3c.dom.Element createElement(org.w3c.dom.Document doc)
			throws Exception {
		// Attributes are written only when set. Children follow the map's iteration order, which
		// need not match the order the file was loaded in.
		if (doc == null)
			return null;

		org.w3c.dom.Element result = doc.createElement("config");

		if (path != null)
			result.setAttribute("path", path);

		if (outpath != null)
			result.setAttribute("outpath", outpath);

		if (exchanges != null) {
			Iterator it = exchanges.values().iterator();
			while (it.hasNext()) {
				ExchangeElement ie = (ExchangeElement) it.next();
				// Null entries and exchanges whose createElement returns null are left out of the
				// output.
				if (ie == null)
					continue;

				org.w3c.dom.Element element = ie.createElement(doc);
				if (element == null)
					continue;

				result.appendChild(element);
			}
		}

		return result;
	}

	/**
	 * 取外部接口的组数组
	 */
	public Map exchangeGroups() {
		// Returns group id to group name for every exchange that has a non-empty group.
		return getGroups(exchanges);
	}

	/**
	 * 取外部接口的组数组
	 */
	public Map exchangeGroups(String[] groups) {
		return getGroups(exchanges, groups);
	}

	/**
	 * 取外部接口的集合
	 */
	public Map Exchanges() {
		// Returns the field itself, which is null before any element is added, so changes through
		// it alter this configuration.
		return exchanges;
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeByGroup(String group) {
		// The map values are titles; the getExchangeElement... variants return the elements
		// themselves.
		return getElementByGroup(exchanges, group, false);
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeByGroup(String[] groups) {
		return getElementByGroup(exchanges, groups, false);
	}

	/**
	 * 取外部接口
	 */
	public ExchangeElement getExchangeElement(String name) {
		// A null name, or no exchanges loaded yet, returns null.
		if (name == null)
			return null;

		if (exchanges != null)
			return (ExchangeElement) exchanges.get(name);

		return null;
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeElementByGroup(String group) {
		return getElementByGroup(exchanges, group, true);
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeElementByGroup(String[] groups) {
		return getElementByGroup(exchanges, groups, true);
	}

	/**
	 * 按外部接口定义组层次生成树状对象
	 */
	public Map getExchangeElementGroups() {
		// Passing null as the group array means every grouped exchange is included.
		return getGroupElements(exchanges, true, null);
	}

	/**
	 * 按外部接口定义组层次生成树状对象
	 */
	public Map getExchangeElementGroups(String[] groups) {
		return getGroupElements(exchanges, true, groups);
	}

	/**
	 * 取所有外部接口
	 */
	public Map getExchangeElements() {
		// Includes exchanges that have no group.
		return getElements(exchanges, true);
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeGroups() {
		return getGroupElements(exchanges, false, null);
	}

	/**
	 * 按组返回外部对象组成的集合
	 */
	public Map getExchangeGroups(String[] groups) {
		return getGroupElements(exchanges, false, groups);
	}

	/**
	 * 取所有外部接口
	 */
	public Map getExchanges() {
		return getElements(exchanges, false);
	}

	/**
	 * 取文件名
	 */
	public String getFileName() {
		return configfile;
	}

	/**
	 * 取输出目录
	 */
	public String getOutpath() {
		return outpath;
	}

	/**
	 * 取根路径
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 将接口的信息从当前文件中装载进来 <br>
	 * <br>
	 * 如果当前文件名为空，就什么都不做
	 */
	public void load() throws Exception {
		// With no file name set, load(String) returns without doing anything.
		load(getFileName());
	}

	/**
	 * 将接口的信息从指定文件中装载进来
	 */
	public void load(File file) throws Exception {
		if (file == null)
			return;

		System.out.println("loading " + file);

		// A missing file is only reported on the console and leaves the state as it was.
		if (file.exists())
			load(new java.io.FileInputStream(file));
		else
			System.out.println(file.getName() + " does not existed.");
	}

	/**
	 * 将接口的信息从输入流中装载进来
	 */
	public void load(InputStream is) throws Exception {
		// A null stream is a no-op. The stream is closed in the finally block even when parsing
		// fails, so callers must not reuse it.
		if (is == null)
			return;

		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory
				.newInstance();
		dbf.setNamespaceAware(true);
		javax.xml.parsers.DocumentBuilder db;
		try {
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new org.xml.sax.SAXException("Error creating document builder", e);
		}
		org.w3c.dom.Document doc;
		try {
			doc = db.parse(is);
		} finally {
			is.close();
		}
		org.w3c.dom.Element root = doc.getDocumentElement();

		// getAttribute returns an empty string when the attribute is absent, so the checks keep
		// any earlier value; loading twice therefore merges into the current state.
		String attr = root.getAttribute("path");
		if (attr != null && !attr.equals(""))
			path = attr;

		attr = root.getAttribute("outpath");
		if (attr != null && !attr.equals(""))
			outpath = attr;

		org.w3c.dom.NodeList children = root.getChildNodes();
		org.w3c.dom.Node child;
		for (int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			// Only direct element children named exchange are read; text, comments and other
			// elements are skipped.
			if (child.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
				continue;

			if (child.getNodeName().equals("exchange"))
				addElement(new ExchangeElement((org.w3c.dom.Element) child));
		}
	}

	/**
	 * 将接口的信息从指定文件中装载进来
	 */
	public void load(String fileName) throws Exception {
		if (fileName == null)
			return;

		load(new File(fileName));
	}

	/**
	 * 将接口的信息从XML字符串中装载
	 */
	public void loadXML(String xml) throws Exception {
		if (xml == null)
			return;

		// getBytes() uses the platform default charset, so non-ASCII text must survive that
		// encoding before it is parsed.
		load(new java.io.ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * 将内存中的对象存储为默认文件 <br>
	 * <br>
	 * 如果当前文件名为空，就什么都不做
	 */
	public void save() throws Exception {
		// With no file name set, save(String) returns without writing.
		save(getFileName());
	}

	/**
	 * 将内存中的对象存储为一个XML文档
	 */
	public void save(org.w3c.dom.Document doc, File file) throws Exception {
		if (doc == null)
			return;

		if (file == null)
			return;

		save(doc, new java.io.FileOutputStream(file));
	}

	/**
	 * 将内存中的对象存储为一个XML文档
	 */
	public void save(org.w3c.dom.Document doc, OutputStream os)
			throws Exception {
		if (doc == null)
			return;

		if (os == null)
			return;

		// The document must not already have a root element, because appending a second one makes
		// the DOM throw.
		Element element = createElement(doc);
		doc.appendChild(element);

		DOMWriter writer = new DOMWriter();
		writer.setOutputStream(os);
		writer.write(doc);
	}

	/**
	 * 将内存中的对象存储为一个XML文档
	 */
	public void save(File file) throws Exception {
		if (file == null)
			return;

		System.out.println("saving as : " + file);

		save(new FileOutputStream(file));
	}

	/**
	 * 将内存中的对象存储为一个XML文档
	 */
	public void save(OutputStream os) throws Exception {
		if (os == null)
			return;

		org.w3c.dom.Document doc = DOMReader.createDocument();

		save(doc, os);
	}

	/**
	 * 将内存中的对象存储为一个XML文档
	 */
	public void save(String fileName) throws Exception {
		if (fileName == null)
			return;

		System.out.println("saving as : " + fileName);

		// An existing file with this name is overwritten.
		FileOutputStream fos = new FileOutputStream(fileName);

		save(fos);
	}

	/**
	 * 设置文件名
	 */
	public void setFileName(String filename) {
		this.configfile = filename;
	}

	/**
	 * 设置输出目录
	 */
	public void setOutpath(String outpath) {
		this.outpath = outpath;
	}

	/**
	 * 设置根路径
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
