/*
 * Builds an SQL statement tree from an XML element and runs it over a JDBC connection. Each node
 * holds optional SQL text, typed param declarations and nested child statements. Values arrive
 * through one of the obtain overloads (servlet request, upload request or a Parameter). verify
 * then resolves placeholders such as "#date" and rejects params that are still empty, and
 * assignParameters converts typed strings and binds everything into the KnSQL object before
 * execute or query runs it. Recursive operations handle child statements before the node's own
 * SQL, and the tree can be written back out with createElement or toXML.
 */
package com.fs.dev.fix.util;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanFormat;
import com.fs.bean.util.BeanUtility;
import com.jspsmart.upload.SmartUpload;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One node of the statement tree. Most public operations recurse into statementlist first, in list
 * order, and then act on this node's own sql and params.
 */
public class StatementElement implements Cloneable, Serializable
{
	/**
	 * Created lazily by init or initAttributes the first time an sql, format, converter or
	 * using-statement setting appears. It stays null for a pure container of child statements, in
	 * which case execute returns 0 and query returns null.
	 */
	protected KnSQL			      sql;
	/**
	 * Declared param children in document order, or null until the first addElement. Duplicate
	 * names are allowed, but getParamByName only ever finds the first one.
	 */
	private Vector<ParamElement>	params			= null;

	private BeanUtility		      util			= null;
	private BeanFormat		      formater		= null;
	/**
	 * Set only by obtain(Parameter). It supplies the user, branch and date and the by-name
	 * fallback values used while resolving placeholders.
	 */
	private Parameter		      parameter		= null;
	/**
	 * Element name used by createElement and toXML. Children parsed from "statement-element" keep
	 * that name, so they round-trip under the same tag.
	 */
	private String			      tag			= "statement";

	private Vector<StatementElement>	statementlist	= null;
	/**
	 * Decides whether an SQLException caught in execute or executeUpdate is swallowed (the method
	 * returns 0) or rethrown.
	 */
	private CancelInterface		      errorCancel		= new ErrorCancel();
	/**
	 * Last SQLException caught by execute or executeUpdate. Nothing in this class clears it after
	 * a later successful run.
	 */
	private Throwable		        throwable		= null;
	/**
	 * Passed to XLibrary.getSystemDate when resolving the "#systemdate" and "#sysbankdate"
	 * placeholders, and written back as an attribute by createElement.
	 */
	private String			        section		= null;

	public StatementElement()
	{
	}

	public StatementElement(Element root)
	{
		this(root, "statement");
	}

	/**
	 * init runs before setTag, so parsing does not depend on the tag. Nested children are built
	 * through this constructor with the "statement-element" tag.
	 */
	public StatementElement(Element root, String tag)
	{
		init(root);
		setTag(tag);
	}

	public StatementElement(String tag)
	{
		setTag(tag);
	}

	/**
	 * Converts each param by its declared type (compared ignoring case: decimal, integer, date,
	 * time, timestamp) and binds it into sql by name. String values are parsed. Any other value
	 * must already be the matching class, or an Exception naming the param is thrown, and this
	 * includes a null value on a typed param. With reassigned true, the parsed object replaces the
	 * string inside the param. execute and query pass false, and getParameters passes true.
	 */
	protected void assignParameters(boolean reassigned) throws Exception
	{
		if (params == null)
			return;
		if (util == null)
			util = new BeanUtility();
		ParamElement param;
		BigDecimal decimalValue;
		Date dateValue;
		Time timeValue;
		Timestamp timestampValue;
		int isz = params.size();
		for (int i = 0; i < isz; i++)
		{
			param = params.elementAt(i);
			if (param == null)
				continue;
			if ("decimal".equalsIgnoreCase(param.getType()))
			{
				if (param.getValue() instanceof String)
				{
					decimalValue = util.parseBigDecimal((String) param.getValue());
					if (reassigned)
						param.setValue(decimalValue);
					if (sql != null)
						sql.setParameter(param.getName(), decimalValue);
				} else
				{
					if (!(param.getValue() instanceof BigDecimal))
						throw new Exception("Parameter(" + param.getName() + ") is invalid type(" + param.getType() + ")");
					if (sql != null)
						sql.setParameter(param.getName(), param.getValue());
				}
			} else if ("integer".equalsIgnoreCase(param.getType()))
			{
				// Integer strings are parsed to BigDecimal rather than BigInteger, so "12" is
				// bound as BigDecimal 12, while values already BigInteger or BigDecimal are bound
				// unchanged.
				if (param.getValue() instanceof String)
				{
					decimalValue = util.parseBigDecimal((String) param.getValue());
					if (reassigned)
						param.setValue(decimalValue);
					if (sql != null)
						sql.setParameter(param.getName(), decimalValue);
				} else
				{
					if (!(param.getValue() instanceof BigInteger || param.getValue() instanceof BigDecimal))
						throw new Exception("Parameter(" + param.getName() + ") is invalid type(" + param.getType() + ")");
					if (sql != null)
						sql.setParameter(param.getName(), param.getValue());
				}
			} else if ("date".equalsIgnoreCase(param.getType()))
			{
				if (param.getValue() instanceof String)
				{
					dateValue = util.parseSQLDate((String) param.getValue());
					if (reassigned)
						param.setValue(dateValue);
					if (sql != null)
						sql.setParameter(param.getName(), dateValue);
				} else
				{
					if (!(param.getValue() instanceof Date))
						throw new Exception("Parameter(" + param.getName() + ") is invalid type(" + param.getType() + ")");
					if (sql != null)
						sql.setParameter(param.getName(), param.getValue());
				}
			} else if ("time".equalsIgnoreCase(param.getType()))
			{
				if (param.getValue() instanceof String)
				{
					// Time strings go through Time.valueOf, so they must be in hh:mm:ss form such
					// as "09:30:00". Any other form throws IllegalArgumentException.
					timeValue = Time.valueOf((String) param.getValue());
					if (reassigned)
						param.setValue(timeValue);
					if (sql != null)
						sql.setParameter(param.getName(), timeValue);
				} else
				{
					if (!(param.getValue() instanceof Time))
						throw new Exception("Parameter(" + param.getName() + ") is invalid type(" + param.getType() + ")");
					if (sql != null)
						sql.setParameter(param.getName(), param.getValue());
				}
			} else if ("timestamp".equalsIgnoreCase(param.getType()))
			{
				if (param.getValue() instanceof String)
				{
					timestampValue = util.parseTimestamp((String) param.getValue());
					if (reassigned)
						param.setValue(timestampValue);
					if (sql != null)
						sql.setParameter(param.getName(), timestampValue);
				} else
				{
					if (!(param.getValue() instanceof Timestamp))
						throw new Exception("Parameter(" + param.getName() + ") is invalid type(" + param.getType() + ")");
					if (sql != null)
						sql.setParameter(param.getName(), param.getValue());
				}
			} else
			{
				// Untyped params are first bound raw. If the same-named declaration is an array
				// with a delimiter and the value is a String, the binding is redone with the
				// pieces from BeanUtility.split.
				if (sql != null)
				{
					sql.setParameter(param.getName(), param.getValue());
					ParamElement pr = getParamByName(param.getName());
					if (pr != null && pr.isArray() && pr.getDelimiter() != null && param.getValue() instanceof String)
					{
						String[] values = BeanUtility.split((String) param.getValue(), pr.getDelimiter());
						sql.setParameter(param.getName(), values);
					}
				}
			}
		}
	}

	/**
	 * Formatter is created on first use and reused for every later date and time formatting call.
	 */
	protected BeanFormat getFormater()
	{
		if (formater == null)
			formater = new BeanFormat();
		return formater;
	}

	/**
	 * Linear search with exact, case-sensitive matching that skips null entries. The first param
	 * with the name wins, and null is returned when nothing matches.
	 */
	protected ParamElement getParamByName(String name)
	{
		if (params == null)
			return null;
		ParamElement pr = null;
		int jsz = params.size();
		for (int j = 0; j < jsz; j++)
		{
			pr = params.elementAt(j);
			if (pr == null)
				continue;
			if (pr.getName().equals(name))
				return pr;
		}
		return null;
	}

	/**
	 * Attributes are read first, so child elements such as using-statement or section override the
	 * matching attribute. Only direct child elements are examined, text and comment nodes are
	 * skipped, unknown element names are ignored, and for each element only its first child node's
	 * value is read.
	 */
	protected void init(Element root)
	{
		initAttributes(root);
		Node child = null;
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (child.getNodeName().equals("sql"))
			{
				if (child.getFirstChild() != null)
				{
					if (sql == null)
						sql = new KnSQL();
					// Each sql element is appended followed by a space, so the elements "select *"
					// and "from t" accumulate as "select * from t ".
					sql.append(child.getFirstChild().getNodeValue());
					sql.append(" ");
				}
			} else if (child.getNodeName().equals("param"))
				addElement(new ParamElement((Element) child));
			else if (child.getNodeName().equals("statement-element"))
				addStatement(new StatementElement((Element) child, child.getNodeName()));
			else if (child.getNodeName().equals("using-statement"))
			{
				if (child.getFirstChild() != null)
				{
					if (sql == null)
						sql = new KnSQL();
					// Boolean.valueOf yields true only for "true" ignoring case, so any other text
					// turns statement mode off.
					sql.setUsingStatement(Boolean.valueOf(child.getFirstChild().getNodeValue()));
				}
			} else if (child.getNodeName().equals("date-format"))
			{
				if (child.getFirstChild() != null)
				{
					if (sql == null)
						sql = new KnSQL();
					sql.setDateFormat(child.getFirstChild().getNodeValue());
				}
			} else if (child.getNodeName().equals("time-format"))
			{
				if (child.getFirstChild() != null)
				{
					if (sql == null)
						sql = new KnSQL();
					sql.setTimeFormat(child.getFirstChild().getNodeValue());
				}
			} else if (child.getNodeName().equals("timestamp-format"))
			{
				if (child.getFirstChild() != null)
				{
					if (sql == null)
						sql = new KnSQL();
					sql.setTimestampFormat(child.getFirstChild().getNodeValue());
				}
			} else if (child.getNodeName().equals("section"))
			{
				if (child.getFirstChild() != null)
					setSection(child.getFirstChild().getNodeValue());
			}
		}
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, hence the trimmed-length
	 * test. If both "unicode" and "native" are true, TO_NATIVE is applied after TO_UNICODE.
	 */
	protected void initAttributes(Element root)
	{
		String attr = root.getAttribute("using-statement");
		if (attr != null && attr.trim().length() > 0)
		{
			if (sql == null)
				sql = new KnSQL();
			sql.setUsingStatement(Boolean.valueOf(attr));
		}
		attr = root.getAttribute("section");
		if (attr != null && attr.trim().length() > 0)
			setSection(attr);
		attr = root.getAttribute("unicode");
		if (attr != null && "true".equalsIgnoreCase(attr))
		{
			if (sql == null)
				sql = new KnSQL();
			sql.setConverter(KnSQL.TO_UNICODE);
		}
		attr = root.getAttribute("native");
		if (attr != null && "true".equalsIgnoreCase(attr))
		{
			if (sql == null)
				sql = new KnSQL();
			sql.setConverter(KnSQL.TO_NATIVE);
		}
	}

	protected void setThrowable(Throwable throwable)
	{
		this.throwable = throwable;
	}

	/**
	 * Hook called with sql by execute and executeUpdate just before the update runs. In this class
	 * it returns without changing anything.
	 */
	protected void translateStatement(KnSQL knsql) throws Exception
	{
		if (knsql == null)
			return;
	}

	/**
	 * Replaces placeholder default values with concrete strings: the user, the branch, or a date
	 * formatted dd/MM/yyyy (HH:mm:ss for "#time", dd/MM/yyyy HH:mm:ss for "#timestamp").
	 * Placeholders are matched ignoring case. Because the default is overwritten, a second call
	 * finds no placeholder and keeps the first result.
	 */
	protected void validateDefaultParameters(boolean ignore, List<ParamElement> paralist, boolean validateBlank)
	{
		if (params == null)
			return;
		ParamElement param;
		// systemdate is looked up at most once per call and shared by every "#systemdate" and
		// "#sysbankdate" param in the loop.
		Date curdate, kndate, sysdate, bankdate, systemdate = null;
		Time curtime;
		Timestamp curtimes;
		String defaultValue;
		java.util.Date udate;
		int isz = params.size();
		for (int i = 0; i < isz; i++)
		{
			param = params.elementAt(i);
			if (param == null)
				continue;
			defaultValue = param.getDefaultValue();
			if ("#knuser".equalsIgnoreCase(defaultValue))
			{
				if (parameter != null && parameter.getUser() != null)
					param.setDefaultValue(parameter.getUser());
			} // end if #knuser
			else if ("#knbranch".equalsIgnoreCase(defaultValue))
			{
				if (parameter != null && parameter.getBranch() != null)
					param.setDefaultValue(parameter.getBranch());
			} // end if #knbranch
			else if ("#kndate".equalsIgnoreCase(defaultValue))
			{
				if (parameter != null && parameter.getDate() != null)
				{
					kndate = parameter.getDate();
					// A non-zero skip is handed to util.plusDate to offset the date. A skip of
					// zero keeps the date unchanged.
					if (param.getSkip() != 0)
					{
						if (util == null)
							util = new BeanUtility();
						udate = util.plusDate(kndate, param.getSkip());
						kndate = new Date(udate.getTime());
					}
					param.setDefaultValue(getFormater().formatDate(kndate, "dd/MM/yyyy"));
				}
			} // end if #kndate
			else if ("#date".equalsIgnoreCase(defaultValue))
			{
				curdate = new Date(System.currentTimeMillis());
				if (param.getSkip() != 0)
				{
					if (util == null)
						util = new BeanUtility();
					udate = util.plusDate(curdate, param.getSkip());
					curdate = new Date(udate.getTime());
				}
				param.setDefaultValue(getFormater().formatDate(curdate, "dd/MM/yyyy"));
			} // end if #date
			else if ("#time".equalsIgnoreCase(defaultValue))
			{
				curtime = new Time(System.currentTimeMillis());
				param.setDefaultValue(getFormater().formatTime(curtime, "HH:mm:ss"));
			} // end if #time
			else if ("#timestamp".equalsIgnoreCase(defaultValue))
			{
				curtimes = new Timestamp(System.currentTimeMillis());
				param.setDefaultValue(getFormater().formatTime(curtimes, "dd/MM/yyyy HH:mm:ss"));
			} // end if #timestamp
			else if ("#systemdate".equalsIgnoreCase(defaultValue))
			{
				// Failures from XLibrary.getSystemDate or plusDate are printed and swallowed. A
				// null result falls back to the current clock date, so the default still gets a
				// value.
				sysdate = null;
				try
				{
					if (systemdate == null)
						systemdate = XLibrary.getSystemDate(getSection());
					sysdate = systemdate;
					Trace.debug(this, "parameter systemdate = " + sysdate + ", skip = " + param.getSkip());
					if (param.getSkip() != 0)
					{
						if (util == null)
							util = new BeanUtility();
						udate = util.plusDate(sysdate, param.getSkip());
						sysdate = new Date(udate.getTime());
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				Trace.debug(this, "parameter systemdate = " + sysdate + ", skip = " + param.getSkip());
				if (sysdate == null)
					sysdate = new Date(System.currentTimeMillis());
				param.setDefaultValue(getFormater().formatDate(sysdate, "dd/MM/yyyy"));
			} // end if #systemdate
			else if ("#bankdate".equalsIgnoreCase(defaultValue))
			{
				// "#bankdate" starts from the current time, while "#sysbankdate" starts from the
				// system date. In both cases skip goes to getBankDate instead of plusDate, and a
				// null or failed result falls back to today.
				if (util == null)
					util = new BeanUtility();
				bankdate = null;
				try
				{
					Trace.debug(this, "parameter bankdate = " + bankdate + ", skip = " + param.getSkip());
					udate = util.getBankDate(new java.util.Date(), param.getSkip());
					Trace.debug(this, "parameter get bankdate = " + udate + ", skip = " + param.getSkip());
					if (udate != null)
						bankdate = new Date(udate.getTime());
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				Trace.debug(this, "parameter bankdate = " + bankdate + ", skip = " + param.getSkip());
				if (bankdate == null)
					bankdate = new Date(System.currentTimeMillis());
				param.setDefaultValue(getFormater().formatDate(bankdate, "dd/MM/yyyy"));
			}
			else if ("#sysbankdate".equalsIgnoreCase(defaultValue))
			{
				if (util == null)
					util = new BeanUtility();
				bankdate = null;
				try
				{
					if (systemdate == null)
						systemdate = XLibrary.getSystemDate(getSection());
					bankdate = systemdate;
					Trace.debug(this, "parameter system bankdate = " + bankdate + ", skip = " + param.getSkip());
					udate = util.getBankDate(bankdate, param.getSkip());
					Trace.debug(this, "parameter get bankdate = " + udate + ", skip = " + param.getSkip());
					if (udate != null)
						bankdate = new Date(udate.getTime());
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
				Trace.debug(this, "parameter system bankdate = " + bankdate + ", skip = " + param.getSkip());
				if (bankdate == null)
					bankdate = new Date(System.currentTimeMillis());
				param.setDefaultValue(getFormater().formatDate(bankdate, "dd/MM/yyyy"));
			} // end if #sysbankdate
		}
	}

	/**
	 * Resolves defaults first, then replaces placeholder values with typed objects (java.sql.Date,
	 * Time, Timestamp, or user and branch values) rather than formatted strings. Params that stay
	 * unresolved are added to paralist, so callers must pass a non-null list to see them, as
	 * invalidateParameters does.
	 */
	protected void validateParameters(boolean ignore, List<ParamElement> paralist, boolean validateBlank, boolean ignoreValidate)
	{
		this.validateDefaultParameters(ignore, paralist, validateBlank);
		if (params == null)
			return;
		ParamElement param;
		Date curdate, kndate, sysdate, bankdate, systemdate = null;
		String value;
		boolean valid;
		java.util.Date udate;
		int isz = params.size();
		for (int i = 0; i < isz; i++)
		{
			param = params.elementAt(i);
			if (param == null)
				continue;
			value = (param.getValue() == null) ? null : param.getValue().toString();
			// For "#knuser" the user is taken from parameter first, then parameter's value under
			// the param's own name, with exceptions from that lookup ignored. Only when both fail
			// is the param reported, and not at all when ignore is set.
			if ("#knuser".equalsIgnoreCase(value))
			{
				if (parameter != null && parameter.getUser() != null)
				{
					param.setValue(parameter.getUser());
					continue;
				}
				if (parameter != null)
				{
					try
					{
						Object object = parameter.getParamByName(param.getName());
						if (object != null)
						{
							param.setValue(object);
							continue;
						}
					} catch (Exception ex)
					{
					}
				}
				if (ignore)
					continue;
				if (paralist == null)
					paralist = new Vector<ParamElement>();
				paralist.add(param);
			} // end if #knuser
			else if ("#knbranch".equalsIgnoreCase(value))
			{
				if (parameter != null && parameter.getBranch() != null)
					param.setValue(parameter.getBranch());
				else
				{
					if (parameter != null)
					{
						try
						{
							Object object = parameter.getParamByName(param.getName());
							if (object != null)
							{
								param.setValue(object);
								continue;
							}
						} catch (Exception ex)
						{
						}
					}
					if (!ignore)
					{
						if (paralist == null)
							paralist = new Vector<ParamElement>();
						paralist.add(param);
					}
				}
			} else if ("#kndate".equalsIgnoreCase(value))
			{
				if (parameter != null && parameter.getDate() != null)
				{
					kndate = parameter.getDate();
					if (param.getSkip() != 0)
					{
						if (util == null)
							util = new BeanUtility();
						udate = util.plusDate(kndate, param.getSkip());
						kndate = new Date(udate.getTime());
					}
					// A Date object is stored, so a "date" param later takes the non-string path
					// in assignParameters and is bound without parsing.
					param.setValue(kndate);
				} else
				{
					if (parameter != null)
					{
						try
						{
							Object object = parameter.getParamByName(param.getName());
							if (object != null)
							{
								param.setValue(object);
								continue;
							}
						} catch (Exception ex)
						{
						}
					}
					if (!ignore)
					{
						if (paralist == null)
							paralist = new Vector<ParamElement>();
						paralist.add(param);
					}
				}
			} // end if #kndate
			else if ("#date".equalsIgnoreCase(value))
			{
				curdate = new Date(System.currentTimeMillis());
				if (param.getSkip() != 0)
				{
					if (util == null)
						util = new BeanUtility();
					udate = util.plusDate(curdate, param.getSkip());
					curdate = new Date(udate.getTime());
				}
				// Current date shifted by skip when skip is non-zero. No fallback lookup is needed
				// because the clock always yields a value.
				param.setValue(curdate);
			} // end if #date
			else if ("#time".equalsIgnoreCase(value))
			{
				param.setValue(new Time(System.currentTimeMillis()));
			} // end if #time
			else if ("#timestamp".equalsIgnoreCase(value))
			{
				param.setValue(new Timestamp(System.currentTimeMillis()));
			} // end if #timestamp
			else if ("#systemdate".equalsIgnoreCase(value))
			{
				sysdate = null;
				try
				{
					if (systemdate == null)
						systemdate = XLibrary.getSystemDate(getSection());
					sysdate = systemdate;
					if (param.getSkip() != 0)
					{
						if (util == null)
							util = new BeanUtility();
						udate = util.plusDate(sysdate, param.getSkip());
						sysdate = new Date(udate.getTime());
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (sysdate == null)
					sysdate = new Date(System.currentTimeMillis());
				param.setValue(sysdate);
			} // end if #systemdate
			else if ("#bankdate".equalsIgnoreCase(value))
			{
				if (util == null)
					util = new BeanUtility();
				bankdate = null;
				try
				{
					udate = util.getBankDate(new java.util.Date(), param.getSkip());
					if (udate != null)
						bankdate = new Date(udate.getTime());
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (bankdate == null)
					bankdate = new Date(System.currentTimeMillis());
				param.setValue(bankdate);
			}
			else if ("#sysbankdate".equalsIgnoreCase(value))
			{
				if (util == null)
					util = new BeanUtility();
				bankdate = null;
				try
				{
					if (systemdate == null)
						systemdate = XLibrary.getSystemDate(getSection());
					bankdate = systemdate;
					udate = util.getBankDate(bankdate, param.getSkip());
					if (udate != null)
						bankdate = new Date(udate.getTime());
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				if (bankdate == null)
					bankdate = new Date(System.currentTimeMillis());
				param.setValue(bankdate);
			} // end if #sysbankdate
			else
			{
				// A value counts as missing when it is null, or also when it is empty if
				// validateBlank is set. With ignoreValidate every such param is treated as
				// missing. A missing param is refilled from parameter by its name when that lookup
				// returns non-null, and otherwise it is added to paralist. For example, "" with
				// validateBlank false is left as it is.
				valid = (value == null);
				if (validateBlank)
					valid = valid || (value.length() <= 0);
				if (ignoreValidate)
					valid = true;
				if (valid)
				{
					if (parameter != null)
					{
						try
						{
							Object object = parameter.getParamByName(param.getName());
							if (object != null)
							{
								param.setValue(object);
								continue;
							}
						} catch (Exception ex)
						{
						}
					}
					if (paralist == null)
						paralist = new Vector<ParamElement>();
					paralist.add(param);
				}
			}
		}
	}

	/**
	 * Null is ignored. Order is kept and duplicates are not checked.
	 */
	public void addElement(ParamElement element)
	{
		if (element == null)
			return;
		if (params == null)
			params = new Vector<ParamElement>();
		params.addElement(element);
	}

	public void addStatement(StatementElement element)
	{
		if (element == null)
			return;
		if (statementlist == null)
			statementlist = new Vector<StatementElement>();
		statementlist.addElement(element);
	}

	/**
	 * Copies sql, params, parameter and child statements through their own clone methods, so
	 * filling or running the copy does not touch the original's params or children. util,
	 * formater, errorCancel and throwable remain shared through super.clone.
	 */
	@Override
	public Object clone()
	{
		try
		{
			StatementElement copy = (StatementElement) super.clone();
			if (sql != null)
				copy.sql = (KnSQL) sql.clone();
			if (params != null)
				copy.params = (Vector<ParamElement>) params.clone();
			// The vector clone shares its elements, so each slot is replaced with its own
			// ParamElement clone. The child statement loop below does the same.
			for (int i = 0; params != null && i < params.size(); i++)
				copy.params.set(i, (ParamElement) params.elementAt(i).clone());
			if (parameter != null)
				copy.parameter = (Parameter) parameter.clone();

			if (statementlist != null)
				copy.statementlist = (Vector<StatementElement>) statementlist.clone();
			for (int i = 0; statementlist != null && i < statementlist.size(); i++)
				copy.statementlist.set(i, (StatementElement) statementlist.elementAt(i).clone());

			return copy;

		} catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes child statements first, then the sql text, then the params. Apart from the section
	 * attribute, settings such as using-statement, formats and converters are not written.
	 */
	public Element createElement(Document doc) throws Exception
	{
		if (doc == null)
			return null;

		Element stm = doc.createElement(getTag());
		if (section != null)
			stm.setAttribute("section", section);

		StatementElement stmelement = null;
		Element element = null;
		ParamElement pe = null;

		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stmelement = statementlist.elementAt(i);
				if (stmelement == null)
					continue;
				element = stmelement.createElement(doc);
				if (element != null)
					stm.appendChild(element);

			}
		}

		if (sql != null)
		{
			element = doc.createElement("sql");
			Text text = doc.createTextNode(sql.getSQL());
			element.appendChild(text);
			stm.appendChild(element);
		}

		if (params != null)
		{
			int isz = params.size();
			for (int i = 0; i < isz; i++)
			{
				pe = params.elementAt(i);
				if (pe == null)
					continue;
				element = pe.createElement(doc);
				stm.appendChild(element);
			}
		}
		return stm;
	}

	/**
	 * Children run first on the same connection. Their counts are discarded, and a child that
	 * throws stops the loop and this node. The return is this node's own update count, or 0 when
	 * sql is absent or blank. Params are verified and bound on every call. A caught SQLException
	 * is recorded, then either swallowed with 0 returned or rethrown, as errorCancel decides.
	 */
	public int execute(Connection connection) throws Exception
	{
		if (statementlist != null)
		{
			int isz = statementlist.size();
			StatementElement stm;
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.execute(connection);
			}
		}
		try
		{
			if (sql == null || sql.getSQL() == null || sql.getSQL().trim().length() <= 0)
				return 0;
			if (params != null)
			{
				verify();
				assignParameters(false);
			}
			translateStatement(sql);
			return sql.executeUpdate(connection);

		} catch (SQLException ex)
		{
			setThrowable(ex);
			if (errorCancel.isCancel(ex))
				return 0;
			throw ex;
		}

	}

	/**
	 * Same sequence as execute, except that children are run through executeUpdate rather than
	 * execute.
	 */
	public int executeUpdate(Connection connection) throws Exception
	{
		if (statementlist != null)
		{
			int isz = statementlist.size();
			StatementElement stm;
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.executeUpdate(connection);
			}
		}

		try
		{
			if (sql == null || sql.getSQL() == null || sql.getSQL().trim().length() <= 0)
				return 0;
			if (params != null)
			{
				verify();
				assignParameters(false);
			}
			translateStatement(sql);
			return sql.executeUpdate(connection);

		} catch (SQLException ex)
		{
			setThrowable(ex);
			if (errorCancel.isCancel(ex))
				return 0;
			throw ex;
		}
	}

	/**
	 * Returns the live child list, or null when no child has been added.
	 */
	public List<StatementElement> getElements()
	{
		return statementlist;
	}

	/**
	 * Collects children's params depth first, then this node's own. assignParameters(true) first
	 * converts typed string values in place and binds them, and it throws on a mismatched type.
	 * The list is new, but the ParamElement objects in it are the live ones.
	 */
	public List<ParamElement> getParameters() throws Exception
	{
		List<ParamElement> result = new Vector<ParamElement>();
		StatementElement stm;

		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				List<ParamElement> paramslist;
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				paramslist = stm.getParameters();
				if (paramslist != null)
					result.addAll(paramslist);
			}
		}
		assignParameters(true);
		if (params != null)
			result.addAll(params);
		return result;
	}

	public String getSection()
	{
		return section;
	}

	public String getTag()
	{
		return tag;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	public ParamElement[] invalidateParameters()
	{
		return invalidateParameters(false);
	}

	public ParamElement[] invalidateParameters(boolean ignore)
	{
		return invalidateParameters(ignore, false, false);
	}

	/**
	 * Gathers unresolved params from children first, then from this node, and returns null rather
	 * than an empty array when none are found. As a side effect, placeholders in every visited
	 * node are resolved and values are filled in.
	 */
	public ParamElement[] invalidateParameters(boolean ignore, boolean validateBlank, boolean ignoreValidate)
	{
		ParamElement[] result = null;
		Vector<ParamElement> paralist = null;
		StatementElement stm;
		ParamElement prs[];
		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				prs = stm.invalidateParameters(ignore, validateBlank, ignoreValidate);
				if (prs != null)
				{
					if (paralist == null)
						paralist = new Vector<ParamElement>();
					int jsz = prs.length;
					for (int j = 0; j < jsz; j++)
						paralist.addElement(prs[j]);
				}
			}
		}
		if (params != null)
		{
			if (paralist == null)
				paralist = new Vector<ParamElement>();
			validateParameters(ignore, paralist, validateBlank, ignoreValidate);
		}
		if (paralist != null && paralist.size() > 0)
		{
			result = new ParamElement[paralist.size()];
			int isz = paralist.size();
			for (int i = 0; i < isz; i++)
			{
				result[i] = paralist.elementAt(i);
			}
			return result;
		}
		return result;
	}

	/**
	 * Copies request values into params by name and leaves a param untouched when its name is
	 * absent. A delimited array param gets the pieces from split. If the request carries more than
	 * one value for an array param, that value array replaces the result, so "a,b" is split while
	 * two separate values "a" and "b" are taken as sent.
	 */
	public void obtain(SmartUpload uploader)
	{
		if (uploader == null)
			return;
		StatementElement stm;
		ParamElement pr;
		String value;
		String values[];

		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.obtain(uploader);
			}
		}
		if (params != null)
		{
			int jsz = params.size();
			for (int j = 0; j < jsz; j++)
			{
				pr = params.elementAt(j);
				if (pr == null)
					continue;
				value = uploader.getRequest().getParameter(pr.getName());
				if (value != null)
				{
					pr.setValue(value);
					if (pr.isArray() && pr.getDelimiter() != null)
					{
						values = BeanUtility.split(value, pr.getDelimiter());
						pr.setValue(values);
					}
				}
				if (pr.isArray())
				{
					values = uploader.getRequest().getParameterValues(pr.getName());
					if (values != null && values.length > 1)
						pr.setValue(values);
				}
			}
		}
	}

	/**
	 * Same copy rules as the upload overload, reading directly from the servlet request.
	 */
	public void obtain(HttpServletRequest request)
	{
		if (request == null)
			return;
		StatementElement stm;
		ParamElement pr;
		String value;
		String values[];

		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.obtain(request);
			}
		}
		if (params != null)
		{
			int jsz = params.size();
			for (int j = 0; j < jsz; j++)
			{
				pr = params.elementAt(j);
				if (pr == null)
					continue;
				value = request.getParameter(pr.getName());
				if (value != null)
				{
					pr.setValue(value);
					if (pr.isArray() && pr.getDelimiter() != null)
					{
						values = BeanUtility.split(value, pr.getDelimiter());
						pr.setValue(values);
					}
				}
				if (pr.isArray())
				{
					values = request.getParameterValues(pr.getName());
					if (values != null && values.length > 1)
						pr.setValue(values);
				}
			}
		}
	}

	/**
	 * Stores parameter in this node and every descendant for later placeholder resolution. If sql
	 * exists, it then binds every name parameter offers, including names with no declared param.
	 * Delimited array params are split as in assignParameters, which binds the same names again
	 * when execute runs.
	 */
	public void obtain(Parameter parameter) throws Exception
	{
		if (parameter == null)
			return;
		this.parameter = parameter;
		StatementElement stm;
		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.obtain(parameter);
			}
		}
		if (sql == null)
			return;
		ParamElement pr;
		String values[];
		String names[] = parameter.getParameterNames();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				Object value = parameter.getParamByName(names[i]);
				sql.setParameter(names[i], value);
				pr = getParamByName(names[i]);
				if (pr != null && pr.isArray() && pr.getDelimiter() != null && value instanceof String)
				{
					values = BeanUtility.split((String) value, pr.getDelimiter());
					sql.setParameter(names[i], values);
				}
			}
		}
	}

	/**
	 * Returns the live params vector, or null when none has been added.
	 */
	public List<ParamElement> params()
	{
		return params;
	}

	/**
	 * Verifies and binds params like execute, but runs no child statements and lets any exception
	 * propagate. Returns null for absent or blank sql.
	 */
	public ResultSet query(Connection connection) throws Exception
	{
		if (sql == null || sql.getSQL() == null || sql.getSQL().trim().length() <= 0)
			return null;
		if (params != null)
		{
			verify();
			assignParameters(false);
		}
		return sql.executeQuery(connection);
	}

	/**
	 * Resets params throughout the tree, children first. The sql bindings and the stored parameter
	 * are left as they are.
	 */
	public void reset()
	{
		if (statementlist != null)
		{
			int isz = statementlist.size();
			StatementElement stm;
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				stm.reset();
			}
		}

		if (params != null)
		{
			int isz = params.size();
			ParamElement pr;
			for (int i = 0; i < isz; i++)
			{
				pr = params.elementAt(i);
				if (pr == null)
					continue;
				pr.reset();
			}
		}
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	@Override
	public String toString()
	{
		return super.toString() + "{" + "sql=" + sql + "," + params + "}";
	}

	/**
	 * Builds the same structure as createElement as a string, with the sql text escaped through
	 * preserveXML. Unlike createElement, it writes no section attribute.
	 */
	public String toXML()
	{
		StatementElement stm;
		StringBuffer buf = new StringBuffer();
		buf.append("<" + getTag() + ">");
		if (statementlist != null)
		{
			int isz = statementlist.size();
			for (int i = 0; i < isz; i++)
			{
				stm = statementlist.elementAt(i);
				if (stm == null)
					continue;
				buf.append(stm.toXML());
			}
		}
		if (sql != null)
		{
			buf.append("<sql>");
			buf.append(BeanUtility.preserveXML(sql.getSQL()));
			buf.append("</sql>");
		}
		if (params != null)
		{
			int isz = params.size();
			for (int i = 0; i < isz; i++)
				buf.append(params.elementAt(i).toXML());
		}
		buf.append("</" + getTag() + ">");
		return buf.toString();
	}

	/**
	 * Calls invalidateParameters with ignore false, which resolves placeholders as a side effect
	 * and walks child statements as well. Any unresolved params produce one Exception with their
	 * names comma-joined, for example "Parameter(a,b) may not be assigned". When a parent
	 * executes, children's params are checked both by their own verify and again by the parent's.
	 */
	public void verify() throws Exception
	{
		ParamElement pr[] = invalidateParameters();
		if (pr != null && pr.length > 0)
		{
			StringBuffer buf = new StringBuffer();
			int isz = pr.length;
			for (int i = 0; i < isz; i++)
			{
				if (i > 0)
					buf.append(",");
				if (pr[i] != null)
					buf.append(pr[i].getName());
			}
			throw new Exception("Parameter(" + buf.toString() + ") may not be assigned");
		}
	}
}
