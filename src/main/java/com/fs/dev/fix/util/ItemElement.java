/*
 * Holds the settings of one item read from a DOM element and writes them back out as an "item"
 * element. Building from an Element runs init, which reads a few attributes through initAttributes
 * and then walks the element children. It copies each child's first text into string, boolean and
 * int fields, turns the five statement children into StatementElement objects, and turns the
 * properties child into a map through initProperties. createElement rebuilds a DOM subtree from
 * the current fields, with its own rules for which values are written. clone copies the statement
 * objects and the properties map so a copy can change apart from the original, and obtain and
 * reset pass their call on to the statement, precedent and poster objects only.
 */
package com.fs.dev.fix.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Mutable bean: fields are exposed through plain getters and setters, and no method here
 * synchronizes, so an instance shared between threads needs outside locking.
 */
public class ItemElement implements Cloneable, Serializable {

   /**
    * Set from the type attribute in initAttributes; stays null until a non-blank value is read or
    * set, and createElement writes it only when non-null.
    */
   private String type = null;
   private String title = null;
   private String source = null;
   private String target = null;
   private String schema = null;
   private String path = null;
   private String xpath = null;
   private String delimiter = null;
   /**
    * Comes from the skip child through Integer.parseInt, so non-numeric text leaves the previous
    * value in place. createElement always writes it, even when it is 0.
    */
   private int skip = 0;
   /**
    * Defaults to true, but once a header child with text is present, only "true" in any letter
    * case keeps it true; any other text such as "yes" gives false.
    */
   private boolean header = true;
   private boolean unicode = false;
   private boolean verify = false;
   private String encoding = null;
   private String decoding = null;
   private String handler = null;
   private String naming = null;
   private String outpath = null;
   private String observer = null;
   /**
    * Defaults to true and, like the other always-written flags, is emitted by createElement
    * whatever its value.
    */
   private boolean checking = true;
   /**
    * These five are built from the statement, pre-statement, post-statement, before-statement and
    * after-statement children. Each stays null when its child is absent, and a repeated child
    * replaces the object built earlier.
    */
   public StatementElement statement;
   public StatementElement precedent;
   public StatementElement poster;
   public StatementElement before;
   public StatementElement after;
   /**
    * Changed only through setConfirm: neither init nor createElement touches it, so it is true
    * after any parse.
    */
   private boolean confirm = true;
   private boolean upload = false;
   /**
    * Copied from source at the very end of init; later setSource calls leave it unchanged, so the
    * two can drift apart.
    */
   private String tempfile = null;
   private String headschema = null;
   /**
    * Set only through setUploadedFile; not read from or written to XML.
    */
   private String uploadedfile = null;
   private String sheetname = null;
   /**
    * The default of -1 marks that no sheet was given. createElement writes the sheet only when it
    * is above zero, so both 0 and -1 are left out of the output.
    */
   private int sheet = -1;
   /**
    * Stays null unless a properties child is parsed or the object is cloned from one that has it;
    * then it maps property names to value strings.
    */
   private Map properties = null;
   private String reader = null;
   private String template = null;
   private String writer = null;
   private boolean allowEncoding = false;
   /**
    * Both template numbers default to 0 and are written by createElement only when greater than
    * zero.
    */
   private int templateRows = 0;
   private int templatePage = 0;
   private String querier;
   private boolean nullable = true;
   private boolean abandon = false;
   private boolean quotable = true;
   private String executer = null;
   private String repeater = null;
   private String exceptioner = null;
   private boolean appended = false;
   /**
    * Set only through setGroupname; neither parsed nor written to XML.
    */
   private String groupname = null;
   private String name = null;
   private String reference = null;
   private boolean postaway = false;
   /**
    * The default of -1 means unset; createElement writes it only when above zero, so 0 and
    * negatives are dropped.
    */
   private int autoflush = -1;
   private boolean selected = true;
   private String provider = null;
   private String keying = null;
   private boolean usagekey = false;
   private String typing = null;
   private String action = null;
   /**
    * These three flags come from attributes, default to true, and are written back only when
    * naming is non-null.
    */
   private boolean currenting = true;
   private boolean timing = true;
   private boolean randomize = true;
   /**
    * Null means the separator attribute was absent; an explicit empty attribute yields "" instead,
    * because it is read through the attribute node.
    */
   private String separator = null;
   private String style = null;
   private String reportable = null;
   private String includedPages = null;
   
	/**
	 * Leaves every field at its declared default, with the statements and properties still null
	 * until set.
	 */
	public ItemElement()
	{  
	}
	
	/**
	 * The root must be non-null, because init dereferences it at once.
	 */
	public ItemElement(Element root)
	{
		init(root);
	}
	
	/**
	 * Null gives false; otherwise Boolean.valueOf decides, so "TRUE" gives true while "yes" or "1"
	 * give false.
	 */
	public static boolean parseBoolean(String value)
    {
      if (value == null) return false;
      return Boolean.valueOf(value).booleanValue();      
    }
    
	/**
	 * Reads the attributes first, then each element child in document order. When a child name
	 * repeats, the later child wins, and unknown names are ignored. An empty child has no first
	 * child and leaves its field at the value it already had.
	 */
	protected void init(Element root)
	{
		this.initAttributes(root);
	  	  
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			// Text, comment and other non-element nodes, such as the whitespace between tags, are
			// skipped here.
			Node child = children.item(i);
			
			if ( child.getNodeType() != Node.ELEMENT_NODE) continue;
  			
  			if ( child.getNodeName().equals("source") )
  			{
    			if ( child.getFirstChild() != null )
    			{
  					// Only the first child node is read, so <source>a<!--c-->b</source> yields
  					// "a". If that first child is an element, its DOM node value is null, so the
  					// field becomes null.
  					this.setSource( child.getFirstChild().getNodeValue() );
    			}
  			}
  			else if ( child.getNodeName().equals("target") )
  			{
   				if (child.getFirstChild() != null)
    			{
  					this.setTarget( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("schema") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setSchema( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("path") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setPath( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("xpath") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setXPath( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("delimiter") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setDelimiter( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("skip") )
			{
   				if (child.getFirstChild() != null)
    			{
    			  // A value that is not a number throws NumberFormatException; it is caught and
    			  // printed, the remaining children still load, and skip keeps its old value.
    			  try
    			  {
  				   this.setSkip( Integer.parseInt( child.getFirstChild().getNodeValue() ) );
    			  }
    			  catch (Exception ex)
    			  {
    			  	ex.printStackTrace();
    			  }
    			}
			}
			else if ( child.getNodeName().equals("header") )
			{
   				if (child.getFirstChild() != null)
    			{
  					// Boolean.valueOf is case-insensitive for "true" only; text such as " true"
  					// with a leading space gives false.
  					this.setHeader( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("unicode") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setUnicode( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}	
			else if ( child.getNodeName().equals("verify") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setVerify( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("checking") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setChecking( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("allow-encoding") )
			{
				if (child.getFirstChild() != null)
				{
					this.setAllowEncoding( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}			
			else if ( child.getNodeName().equals("nullable") )
			{
				if (child.getFirstChild() != null)
				{
					this.setNullable( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("abandon") )
			{
				if (child.getFirstChild() != null)
				{
					this.setAbandon( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("append") )
			{
				if (child.getFirstChild() != null)
				{
					// The child is named "append" but fills the appended flag; createElement uses
					// the same name, so a round trip stays consistent.
					this.setAppended( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("postaway") )
			{
				if (child.getFirstChild() != null)
				{
					this.setPostaway( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("quotable") )
			{
				if (child.getFirstChild() != null)
				{
					this.setQuotable( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}			
			else if ( child.getNodeName().equals("encoding") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setEncoding( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("decoding") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setDecoding( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("handler") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setHandler( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("observer") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setObserver( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("outpath") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setOutpath( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("head-schema") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setHeadSchema( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("reader") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setReader( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("writer") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setWriter( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("executer") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setExecuter( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("repeater") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setRepeater( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("exception") )
			{
   				if (child.getFirstChild() != null)
    			{
  					// The XML element is named "exception", and it fills the exceptioner field.
  					this.setExceptioner( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("template") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setTemplate( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("provider") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setProvider( child.getFirstChild().getNodeValue() );
    			}
			}	
			else if ( child.getNodeName().equals("typing") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setTyping( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("keying") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setKeying( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("action") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setAction( child.getFirstChild().getNodeValue() );
    			}
			}												
			else if ( child.getNodeName().equals("usagekey") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setUsagekey( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("selected") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setSelected( Boolean.valueOf( child.getFirstChild().getNodeValue() ).booleanValue() );
    			}
			}
			else if ( child.getNodeName().equals("sheet") )
			{
   				if (child.getFirstChild() != null)
    			{
    			  try
    			  {
  				   // Any integer is accepted here, including 0 and negatives, even though
  				   // createElement later writes only positive sheet numbers.
  				   this.setSheet( Integer.parseInt( child.getFirstChild().getNodeValue() ) );
    			  }
    			  catch (Exception ex)
    			  {
    			  	ex.printStackTrace();
    			  }
    			}
			}
			else if ( child.getNodeName().equals("autoflush") )
			{
   				if (child.getFirstChild() != null)
    			{
    			  try
    			  {
  				   // A non-numeric value is printed and skipped, leaving autoflush at -1 or its
  				   // earlier value.
  				   this.setAutoFlush( Integer.parseInt( child.getFirstChild().getNodeValue() ) );
    			  }
    			  catch (Exception ex)
    			  {
    			  	ex.printStackTrace();
    			  }
    			}
			}
			else if ( child.getNodeName().equals("sheetname") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setSheetname( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("template-rows") )
			{
   				if (child.getFirstChild() != null)
    			{
    			  try
    			  {
  				   this.setTemplateRows( Integer.parseInt( child.getFirstChild().getNodeValue() ) );
    			  }
    			  catch (Exception ex)
    			  {
    			  	ex.printStackTrace();
    			  }
    			}
			}
			else if ( child.getNodeName().equals("template-page") )
			{
   				if (child.getFirstChild() != null)
    			{
    			  try
    			  {
  				   this.setTemplatePage( Integer.parseInt( child.getFirstChild().getNodeValue() ) );
    			  }
    			  catch (Exception ex)
    			  {
    			  	ex.printStackTrace();
    			  }
    			}
			}
			else if ( child.getNodeName().equals("include-pages") )
			{
   				if (child.getFirstChild() != null)
    			{
    				// Stored as raw text; nothing here checks the format of the page list.
    				this.setIncludedPages( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("querier") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setQuerier( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("style") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setStyle( child.getFirstChild().getNodeValue() );
    			}
			}
			else if ( child.getNodeName().equals("reportable") )
			{
   				if (child.getFirstChild() != null)
    			{
  					this.setReportable( child.getFirstChild().getNodeValue() );
    			}
			}			
			else if ( child.getNodeName().equals("statement") )
			{
				// The cast is safe because non-element nodes were skipped above. The child's own
				// name is passed on, so the StatementElement knows which of the five children it
				// came from.
				this.statement = new StatementElement( (Element) child, child.getNodeName() );
			}
  			else if ( child.getNodeName().equals("pre-statement") )
  			{
				this.precedent = new StatementElement( (Element) child, child.getNodeName() );
  			}
			else if ( child.getNodeName().equals("post-statement") )
			{
				this.poster = new StatementElement( (Element) child, child.getNodeName() );
  			}
			else if ( child.getNodeName().equals("before-statement") )
			{
				this.before = new StatementElement( (Element) child, child.getNodeName() );
			}
			else if ( child.getNodeName().equals("after-statement") )
			{
				this.after = new StatementElement( (Element) child, child.getNodeName() );
  			}
			else if ( child.getNodeName().equals("properties") )
			{
				// A second properties child clears the map filled by the first, so only the last
				// one survives.
				this.initProperties((Element) child);
			}
		}	
		// Runs after the loop, so tempfile takes the final source value, or keeps whatever source
		// held before when no source child had text.
		this.setTempfile(this.getSource());
	}
	
	/**
	 * The DOM getAttribute call returns an empty string for an absent attribute, so the trim check
	 * treats absent, empty and blank values alike and keeps the prior field value. Accepted values
	 * are stored untrimmed, so " x " keeps its spaces.
	 */
	protected void initAttributes(Element root)
	{	
  	    String attr = root.getAttribute("type");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.type = attr;
  	  	}
  	    
  	    attr = root.getAttribute("title");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.title = attr;
  	  	}
  	    
  	  	attr = root.getAttribute("naming");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.naming = attr;
  	  	}
  	  
  	  	attr = root.getAttribute("timing");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  // A non-blank value other than "true" in any case, such as "no", sets the flag to false;
  		  // only absence keeps the default true.
  		  this.setTiming( Boolean.valueOf(attr).booleanValue() );
  	  	}
  	    
  	  	attr = root.getAttribute("currenting");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.setCurrenting( Boolean.valueOf(attr).booleanValue() );
  	  	}
  	  	
	    attr = root.getAttribute("randomize");
	  	if ( attr != null && attr.trim().length() > 0 )
	  	{
		  	this.setRandomize( Boolean.valueOf(attr).booleanValue() );
	  	}
	  	
  	  	// Read through the attribute node rather than getAttribute, so separator="" is kept as an
  	  	// empty string, while absence leaves the field untouched.
  	  	Attr atr = root.getAttributeNode("separator");
  	  	if (atr != null)
  	  	{
  		  this.separator = atr.getNodeValue();
  	  	}
  	  	
  	  	attr = root.getAttribute("upload");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  // Unlike the other booleans, upload defaults to false, so only an explicit "true" turns
  		  // it on.
  		  this.setUpload( Boolean.valueOf(attr).booleanValue() );
  	  	}
  	  	
  	  	attr = root.getAttribute("name");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.name = attr;
  	  	}	  	    
  	    
  	  	// The XML attribute is named "refer", and it fills the reference field; createElement
  	  	// writes it back under that same name.
  	  	attr = root.getAttribute("refer");
  	  	if ( attr != null && attr.trim().length() > 0 )
  	  	{
  		  this.reference = attr;
  	  	}
	}

	/**
	 * Fills the properties map from property children. Other child elements and non-element nodes
	 * are ignored.
	 */
	protected void initProperties(Element root)
	{
		if (this.properties == null)
		{
			this.properties = new HashMap();
		}
		else
		{
		  // The existing map is cleared rather than replaced, so any caller already holding it
		  // through getProperties sees the new contents.
		  this.properties.clear();
		}
		
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node child = children.item(i);
			
			if ( child.getNodeType() != Node.ELEMENT_NODE) continue;
			
			if ( child.getNodeName().equals("property") )
			{
				Element ce = (Element) child;
				String name = ce.getAttribute("name");
				// A missing name or value attribute comes back as an empty string, not null, so
				// such a property is stored with "" in place of the absent part.
				String value = ce.getAttribute("value");
				if (name != null && value != null)
				{
					// A repeated name overwrites the earlier entry, so the last property with a
					// given name wins.
					this.properties.put(name, value);
				}
			}
		}
	}
	
	/**
	 * Deep-copies the parts that hold nested state so the copy can be changed apart from the
	 * original. Strings and primitives are shared or copied by the shallow clone.
	 */
	public Object clone()
	{
		try
		{
			// The shallow copy shares every reference, including the statements and the properties
			// map, until they are replaced below.
			ItemElement clone = (ItemElement) super.clone();
			if (this.statement != null)
			{
			  // Each non-null statement is replaced by its own clone, so obtain or reset on the
			  // copy does not change the original's statement objects.
			  clone.statement = (StatementElement) this.statement.clone();
			}
			if (this.precedent != null)
			{
			  clone.precedent = (StatementElement) this.precedent.clone();
			}
			if (this.poster != null)
			{
			  clone.poster = (StatementElement) this.poster.clone();
			}
			if (this.before != null)
			{
			  clone.before = (StatementElement) this.before.clone();
			}
			if (this.after != null)
			{
			  clone.after = (StatementElement) this.after.clone();
			}
			
			if (this.properties != null)
			{
				try
				{
				  // The new map has the same runtime class as the source map. If reflection fails,
				  // the exception is swallowed and the copy keeps sharing the original map from
				  // the shallow clone.
				  clone.properties = (Map) this.properties.getClass().newInstance();
				  // Entries are copied one level only: the keys and values are shared between the
				  // two maps.
				  clone.properties.putAll(this.properties);
				}
				catch (Exception ex)
				{}
			}
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot normally occur, since the class implements Cloneable; if it did, callers
			// would receive null.
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a new "item" element owned by doc but does not attach it; the caller must append it.
	 * Fields set only through setters, such as confirm, groupname, tempfile and uploadedfile, are
	 * not written.
	 */
	public Element createElement(Document doc) throws Exception
	{
		// A null document yields null rather than an exception.
		if (doc == null) return null;
	
		Element result = doc.createElement("item");
		if (this.name != null)
		{
		  result.setAttribute("name", this.name);
		}
		if (this.type != null)
		{
		  result.setAttribute("type", this.type);
		}
		if (this.title != null)
		{
		  result.setAttribute("title", this.title);
		}
		// timing, currenting, randomize and separator are written only inside this block, so when
		// naming is null they are omitted and read back later as their defaults.
		if (this.naming != null)
		{
		  result.setAttribute("naming", this.naming );
		  result.setAttribute("timing", this.timing + "");
		  result.setAttribute("currenting", this.currenting + "" );
		  result.setAttribute("randomize", this.randomize + "");
		  // A null separator is written as an empty attribute, which initAttributes then reads
		  // back as "" rather than null.
		  result.setAttribute("separator", this.separator == null ? "" : this.separator );
		}
		if (this.reference != null)
		{
		  result.setAttribute("refer", this.reference);
		}
		// Always written, so re-reading the output sets upload explicitly, either true or false.
		result.setAttribute("upload", this.upload + "");
		if (this.source != null)
		{
			Element element = doc.createElement("source");
			Text text = doc.createTextNode( this.source );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.target != null)
		{
			Element element = doc.createElement("target");
			Text text = doc.createTextNode( this.target );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.schema != null)
		{
			Element element = doc.createElement("schema");
			Text text = doc.createTextNode( this.schema );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.path != null)
		{
			Element element = doc.createElement("path");
			Text text = doc.createTextNode( this.path );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.xpath != null)
		{
			Element element = doc.createElement("xpath");
			Text text = doc.createTextNode( this.xpath );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.delimiter != null)
		{
			Element element = doc.createElement("delimiter");
			Text text = doc.createTextNode( this.delimiter );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			// skip and the boolean flags below are written unconditionally; each value goes out as
			// the text "true", "false" or a decimal number.
			Element element = doc.createElement("skip");
			Text text = doc.createTextNode( this.skip + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("header");
			Text text = doc.createTextNode( this.header + "" );
			element.appendChild(text);
			result.appendChild(element);
		}	
		{
			Element element = doc.createElement("selected");
			Text text = doc.createTextNode( this.selected + "" );
			element.appendChild(text);
			result.appendChild(element);
		}		
		{
			Element element = doc.createElement("unicode");
			Text text = doc.createTextNode( this.unicode + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("verify");
			Text text = doc.createTextNode( this.verify + "" );
			element.appendChild(text);
			result.appendChild(element);
		}	
		{
			Element element = doc.createElement("allow-encoding");
			Text text = doc.createTextNode( this.allowEncoding + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("nullable");
			Text text = doc.createTextNode( this.nullable + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("abandon");
			Text text = doc.createTextNode( this.abandon + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("quotable");
			Text text = doc.createTextNode( this.quotable + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("append");
			Text text = doc.createTextNode( this.appended + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("postaway");
			Text text = doc.createTextNode( this.postaway + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("usagekey");
			Text text = doc.createTextNode( this.usagekey + "" );
			element.appendChild(text);
			result.appendChild(element);
		}	
		// Only positive values are written: with the default of -1, the element is left out, and
		// re-reading gives -1 again.
		if (this.getAutoFlush() > 0)
		{
			Element element = doc.createElement("autoflush");
			Text text = doc.createTextNode( this.autoflush + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.encoding != null)
		{
			Element element = doc.createElement("encoding");
			Text text = doc.createTextNode( this.encoding );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.decoding != null)
		{
			Element element = doc.createElement("decoding");
			Text text = doc.createTextNode( this.decoding );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.handler != null)
		{
			Element element = doc.createElement("handler");
			Text text = doc.createTextNode( this.handler );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.outpath != null)
		{
			Element element = doc.createElement("outpath");
			Text text = doc.createTextNode( this.outpath );
			element.appendChild(text);
			result.appendChild(element);
		}
		// A sheet of 0 read from XML is not written back here, so a round trip turns it into the
		// default -1.
		if (this.sheet > 0)
		{
			Element element = doc.createElement("sheet");
			Text text = doc.createTextNode( this.sheet + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.template != null)
		{
			Element element = doc.createElement("template");
			Text text = doc.createTextNode( this.template );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.templateRows > 0)
		{
			Element element = doc.createElement("template-rows");
			Text text = doc.createTextNode( this.templateRows + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.templatePage > 0)
		{
			Element element = doc.createElement("template-page");
			Text text = doc.createTextNode( this.templatePage + "" );
			element.appendChild(text);
			result.appendChild(element);			
		}
		if (this.includedPages != null)
		{
			Element element = doc.createElement("include-pages");
			// includedPages is already a String; appending "" leaves its text unchanged.
			Text text = doc.createTextNode( this.includedPages + "" );
			element.appendChild(text);
			result.appendChild(element);			
		}
		if (this.reader != null)
		{
			Element element = doc.createElement("reader");
			Text text = doc.createTextNode( this.reader );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.executer != null)
		{
			Element element = doc.createElement("executer");
			Text text = doc.createTextNode( this.executer );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.headschema != null)
		{
			Element element = doc.createElement("head-schema");
			Text text = doc.createTextNode( this.headschema );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.writer != null)
		{
			Element element = doc.createElement("writer");
			Text text = doc.createTextNode( this.writer );
			element.appendChild(text);
			result.appendChild(element);
		}		
		if (this.provider != null)
		{
			Element element = doc.createElement("provider");
			Text text = doc.createTextNode( this.provider );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.keying != null)
		{
			Element element = doc.createElement("keying");
			Text text = doc.createTextNode( this.keying );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.typing != null)
		{
			Element element = doc.createElement("typing");
			Text text = doc.createTextNode( this.typing );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.action != null)
		{
			Element element = doc.createElement("action");
			Text text = doc.createTextNode( this.action );
			element.appendChild(text);
			result.appendChild(element);
		}
		// Unlike most string fields, style and reportable are also skipped when they are empty or
		// blank.
		if (this.style != null && this.style.trim().length() > 0)
		{
			Element element = doc.createElement("style");
			Text text = doc.createTextNode( this.style );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.reportable != null && this.reportable.trim().length() > 0)
		{
			Element element = doc.createElement("reportable");
			Text text = doc.createTextNode( this.reportable );
			element.appendChild(text);
			result.appendChild(element);
		}
		{
			Element element = doc.createElement("checking");
			Text text = doc.createTextNode( this.checking + "" );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.observer != null)
		{
			Element element = doc.createElement("observer");
			Text text = doc.createTextNode( this.observer );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.repeater != null)
		{
			Element element = doc.createElement("repeater");
			Text text = doc.createTextNode( this.repeater );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.exceptioner != null)
		{
			Element element = doc.createElement("exception");
			Text text = doc.createTextNode( this.exceptioner );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.querier != null)
		{
			Element element = doc.createElement("querier");
			Text text = doc.createTextNode( this.querier );
			element.appendChild(text);
			result.appendChild(element);
		}
		if (this.sheetname != null)
		{
			Element element = doc.createElement("sheetname");
			Text text = doc.createTextNode( this.sheetname );
			element.appendChild(text);
			result.appendChild(element);
		}
		// Each entry becomes a property element with name and value attributes. String
		// concatenation turns a null key or value into the text "null", and a HashMap gives no
		// fixed iteration order, so the order of the property elements may differ from the input.
		if (this.properties != null)
		{
			Element element = doc.createElement("properties");
			Iterator it = this.properties.keySet().iterator();
			while (it.hasNext())
			{
				Object key = it.next();
				Element property = doc.createElement("property");
				property.setAttribute("name", key + "");
				property.setAttribute("value", this.properties.get(key) + "");
				element.appendChild(property);
			}
			result.appendChild(element);
		}
		// Statement children are appended in the order before, pre, main, post and after, whatever
		// order they had in the parsed input. A null result from a StatementElement is skipped.
		if (this.before != null)
		{
			Element element = this.before.createElement(doc);
			if (element != null)
			{
			  result.appendChild(element);
			}
		}
		if (this.precedent != null)
		{
			Element element = this.precedent.createElement(doc);
			if (element != null)
			{
			  result.appendChild(element);
			}
		}
		if (this.statement != null)
		{
			Element element = this.statement.createElement(doc);
			if (element != null)
			{
			  result.appendChild(element);
			}
		}
		if (this.poster != null)
		{
			Element element = this.poster.createElement(doc);
			if (element != null)
			{
			  result.appendChild(element);
			}
		}
		if (this.after != null)
		{
			Element element = this.after.createElement(doc);
			if (element != null)
			{
			  result.appendChild(element);
			}
		}
		return result;
	}
	
	public String getAction()
	{
		return action;
	}

	/**
	 * Returns -1 when no positive autoflush was parsed or set.
	 */
	public int getAutoFlush()
	{
		return autoflush;
	}
	
	public String getDecoding()
	{
		return decoding;
	}

	public String getDelimiter()
	{
		return delimiter;
	}
	
	public String getEncoding()
	{
		return encoding;
	}	
	
	public String getExceptioner()
	{
		return exceptioner;
	}
	
	public String getExecuter()
	{
		return executer;
	}	
	
	public String getGroupname()
	{
		return groupname;
	}

	public String getHandler()
	{
		return handler;
	}
	
	public String getHeadSchema()
	{
		return headschema;
	}
	
	public String getIncludedPages()
	{
		return includedPages;
	}

	public String getKeying()
	{
		return keying;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getNaming()
	{
	  return naming;	
	}

	public String getObserver()
	{
		return observer;
	}
	
	public String getOutpath()
	{
		return outpath;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Returns the live map rather than a copy, or null when no properties were parsed; changes
	 * made through it show up in createElement and clone.
	 */
	public Map getProperties()
	{
	  return properties;	
	}
	
	public String getProvider()
	{
		return provider;
	}

	public String getQuerier()
	{
		return querier;
	}

	public String getReader()
	{
		return reader;
	}	
	
	public String getReference()
	{
		return reference;
	}	
	
	public String getRepeater()
	{
		return repeater;
	}

	public String getReportable()
	{
		return reportable;
	}
	
	public String getSchema()
	{
		return schema;
	}
	
	public String getSeparator()
	{
		return separator;
	}

	/**
	 * Returns -1 when no sheet was given.
	 */
	public int getSheet()
	{
		return sheet;
	}

	public String getSheetname()
	{
		return sheetname;
	}

	public int getSkip()
	{
		return skip;
	}

	public String getSource()
	{
		return source;
	}
	
	public String getStyle()
	{
		return style;
	}

	public String getTarget()
	{
		return target;
	}

	/**
	 * Equals the source read by init unless setTempfile changed it since.
	 */
	public String getTempfile()
	{
		return tempfile;
	}
	
	public String getTemplate()
	{
		return template;
	}

	public int getTemplatePage()
	{
		return templatePage;
	}

	public int getTemplateRows()
	{
		return templateRows;
	}	

	public String getTitle()
	{
		return title;
	}
	
	public String getType()
	{
		return type;
	}

	public String getTyping()
	{
		return typing;
	}

	public String getUploadedFile()
	{
		return uploadedfile;
	}
	
	public String getWriter()
	{
		return writer;
	}

	public String getXPath()
	{
		return xpath;
	}
	
	public boolean isAbandon()
	{
		return abandon;
	}
	
	public boolean isAllowEncoding()
	{
		return allowEncoding;
	}
	
	public boolean isAppended()
	{
		return appended;
	}

	/**
	 * True for "auto" or "true" in any case; a null naming gives false because
	 * equalsIgnoreCase(null) is false.
	 */
	public boolean isAutoNaming()
	{
		return "auto".equalsIgnoreCase( getNaming() ) || "true".equalsIgnoreCase ( getNaming() );
	}

	public boolean isChecking()
	{
		return this.checking;
	}	
	
	public boolean isConfirm()
	{
		return confirm;
	}

	public boolean isCurrenting()
	{
		return this.currenting;
	}	
	
	public boolean isHeader()
	{
		return header;
	}
	
	/**
	 * Gives the same result as isAutoNaming: "Auto" gives true through the first check, "TRUE"
	 * through parseBoolean, and null or "yes" give false.
	 */
	public boolean isNaming()
	{
		if ("auto".equalsIgnoreCase(this.naming))
		{
		  return true;	
		}
		return parseBoolean(this.naming);
	}
	
	public boolean isNullable()
	{
		return nullable;
	}	
	
	public boolean isPostaway()
	{
		return postaway;
	}
	
	public boolean isQuotable()
	{
		return quotable;
	}
	
	public boolean isRandomize()
	{
		return randomize;
	}	
	
	public boolean isSelected()
	{
		return selected;
	}	
	
	public boolean isTiming()
	{
		return this.timing;
	}	
	
	public boolean isUnicode()
	{
		return unicode;
	}
	
	public boolean isUpload()
	{
		return upload;
	}
	
	public boolean isUsagekey()
	{
		return usagekey;
	}
	
	public boolean isVerify()
	{
		return verify;
	}	
	
	/**
	 * Passes the parameter to statement, precedent and poster, in that order. The before and after
	 * statements are not involved. An exception from one stops the chain, so the later statements
	 * are skipped.
	 */
	public void obtain(Parameter parameter) throws Exception
	{
		if (this.statement != null)
		{
			this.statement.obtain(parameter);
		}
		if (this.precedent != null)
		{
			this.precedent.obtain(parameter);
		}
		if (this.poster != null)
		{
			this.poster.obtain(parameter);
		}
	}
	
	/**
	 * Resets the same three statements as obtain, in the same order; before and after are left as
	 * they are.
	 */
	public void reset()
	{
		if (this.statement != null)
		{
			this.statement.reset();
		}
		if (this.precedent != null)
		{
			this.precedent.reset();
		}
		if (this.poster != null)
		{
			this.poster.reset();
		}
	}
	
	public void setAbandon(boolean abandon)
	{
	  this.abandon = abandon;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}	
	
	public void setAllowEncoding(boolean allow)
	{
	  this.allowEncoding = allow;
	}
	
	public void setAppended(boolean appended)
	{
		this.appended = appended;
	}	
	
	public void setAutoFlush(int flushbuffer)
	{
		this.autoflush = flushbuffer;
	}	

	public void setChecking(boolean checking)
	{
		this.checking = checking;
	}	
	
	public void setConfirm(boolean confirm)
	{
		this.confirm = confirm;
	}

	public void setCurrenting(boolean currenting)
	{
		this.currenting = currenting;
	}	
	
	public void setDecoding(String decoding)
	{
		this.decoding = decoding;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	public void setExceptioner(String exceptioner)
	{
		this.exceptioner = exceptioner;
	}	
	
	public void setExecuter(String executer)
	{
	  this.executer = executer;
	}	

	public void setGroupname(String groupname)
	{
	  this.groupname = groupname;
	}	
	
	public void setHandler(String handler)
	{
		this.handler = handler;
	}	
	
	public void setHeader(boolean header)
	{
		this.header = header;
	}
	
	public void setHeadSchema(String schema)
	{
		this.headschema = schema;
	}	
	
	public void setIncludedPages(String pages)
	{
		this.includedPages = pages;
	}	
	
	public void setKeying(String keying)
	{
		this.keying = keying;
	}

	public void setName(String name)
	{
	  this.name = name;	
	}

	public void setNaming(String naming)
	{
		this.naming = naming;
	}
	
	public void setNullable(boolean nullable)
	{
	  this.nullable = nullable;
	}	

	public void setObserver(String observer)
	{
		this.observer = observer;
	}
	
	public void setOutpath(String outpath)
	{
		this.outpath = outpath;
	}	
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public void setPostaway(boolean postaway)
	{
	  this.postaway = postaway;	
	}
	
	public void setProvider(String provider)
	{
		this.provider = provider;
	}	
	
	public void setQuerier(String querier)
	{
		this.querier = querier;
	}
	
	public void setQuotable(boolean quotable)
	{
		this.quotable = quotable;
	}	

	public void setRandomize(boolean randomize)
	{
	  this.randomize = randomize;	
	}	
	
	public void setReader(String reader)
	{
		this.reader = reader;
	}
	
	public void setReference(String reference)
	{
		this.reference = reference;
	}	
	
	public void setRepeater(String repeater)
	{
		this.repeater = repeater;
	}	
	
	public void setReportable(String reportable)
	{
		this.reportable = reportable;
	}
	
	public void setSchema(String schema)
	{
		this.schema = schema;
	}	
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}	
	
	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
	
	public void setSheet(int sheet)
	{
		this.sheet = sheet;
	}
	
	public void setSheetname(String sheetname)
	{
	  this.sheetname = sheetname;
	}
	
	public void setSkip(int skip)
	{
		this.skip = skip;
	}

	/**
	 * Does not update tempfile; call setTempfile as well when both must match.
	 */
	public void setSource(String source)
	{
	  this.source = source;	
	}
	
	public void setStyle(String style)
	{
		this.style = style;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}

	public void setTempfile(String filename)
	{
	  this.tempfile = filename;
	}
	
	public void setTemplate(String template)
	{
		this.template = template;
	}
	
	public void setTemplatePage(int pageno)
	{
		this.templatePage = pageno;		
	}	
	
	public void setTemplateRows(int rows)
	{
		this.templateRows = rows;
	}

	public void setTiming(boolean timing)
	{
		this.timing = timing;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setTyping(String typing)
	{
		this.typing = typing;
	}

	public void setUnicode(boolean unicode)
	{
		this.unicode = unicode;
	}
	
	public void setUpload(boolean upload)
	{
	  this.upload = upload;	
	}	

	public void setUploadedFile(String filename)
	{
	  this.uploadedfile = filename;	
	}
	
	public void setUsagekey(boolean usagekey)
	{
		this.usagekey = usagekey;
	}
	
	public void setVerify(boolean verify)
	{
		this.verify = verify;
	}	
	
	public void setWriter(String writer)
	{
		this.writer = writer;
	}
	
	public void setXPath(String xpath)
	{
		this.xpath = xpath;
	}

	/**
	 * Lists only a subset of the fields after the Object identity string; the statement is
	 * rendered through its own toString, or as "null".
	 */
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		out.append( super.toString() );
		out.append("{name=");
		out.append(this.name);
		out.append(",type=");
		out.append(this.type);
		out.append(",source=");
		out.append(this.source);
		out.append(",target=");
		out.append(this.target);
		out.append(",schema=");
		out.append(this.schema);
		out.append(",path=");
		out.append(this.path);
		out.append(",delimiter=");
		out.append(this.delimiter);
		out.append(",skip=");
		out.append(this.skip);
		out.append(",header=");
		out.append(this.header);
		out.append(",selected=");
		out.append(this.selected);
		out.append(",unicode=");
		out.append(this.unicode);	
		out.append(",refer=");
		out.append(this.reference);
		out.append(",statement=");
		out.append(this.statement);
		out.append("}");
		
		return out.toString();
	}
	
	/**
	 * Always returns true here; the declared Exception lets an overriding method signal failure by
	 * throwing.
	 */
	public boolean validate() throws Exception
	{
		return true;
	}
}
