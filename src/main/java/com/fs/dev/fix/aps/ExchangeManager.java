/*
 * Resolves an exchange definition from an XML configuration and walks its confirmed items,
 * collecting each statement's parameters into a brace-wrapped output string, an XML summary and an
 * EntityBean. main turns command-line flags into a Parameter, a property map and a section, loads
 * the configuration, then either prints the definition's parameter list or builds an
 * ExchangeManager, fills it through its setters and calls execute(section), which leads to
 * process. process rebuilds entity, summary, output and xmlbuf on every run, so the getters
 * reflect only the latest run. The definition comes from setExchangeElement or, failing that, from
 * a lookup of the processor name in the shared Configuration instance.
 */
package com.fs.dev.fix.aps;

import com.fs.bean.EntityBean;
import com.fs.bean.gener.BeanField;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.fix.util.Configuration;
import com.fs.dev.fix.util.ExchangeElement;
import com.fs.dev.fix.util.ItemElement;
import com.fs.dev.fix.util.ParamElement;
import com.fs.dev.fix.util.Parameter;
import com.fs.dev.fix.util.StatementElement;
import com.jspsmart.upload.SmartUpload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ExchangeManager extends ExchangeHandler implements Serializable {

    /**
     * Appended after the opening root tag and after each parameter's XML entry in the summary.
     */
    private static String LF = System.getProperty("line.separator");

    /**
     * When set, this definition takes precedence over the processor-name lookup in
     * getExchangeElement.
     */
    private ExchangeElement element = null;

    /**
     * Starts empty, so getSummaryAsXML returns an empty string until process replaces the buffer.
     */
    private StringBuffer xmlbuf = new StringBuffer();
    private String sourceFile = null;
    private String passwordFile = null;

    /**
     * Built by process with one schema field and one string value per parameter name written to
     * the output.
     */
    private EntityBean entity = null;

    public ExchangeManager() {
        super("ExchangeManager");
    }

    public ExchangeManager(String processor) {
        // This constructor runs the parent's no-argument constructor, so the thread is named
        // "ImportExportHandler" rather than "ExchangeManager".
        this.setProcessor(processor);
    }

    public static Configuration getConfiguration() {
        return ExchangeManager.getConfiguration(null);
    }

    /**
     *  Get configuration, maybe the acquisition process is from a resource file or the
     *  file system (i.e. real config file).
     *
     *  @return instance of configuration.
     */
    public static Configuration getConfiguration(String filename) {
        // The configuration is returned even if every load attempt fails, because exceptions are
        // only printed; callers then receive an empty Configuration rather than null.
        Configuration config = new Configuration();
        if (filename == null || filename.trim().equals("")) {
            filename = "exchange_config.xml";
        }
        String propname = "exchange.config";
        // The exchange.config system property may name a directory, to which filename is appended
        // (a directory "conf" gives conf/exchange_config.xml), or a file, which is loaded directly
        // and filename is ignored.
        String filedir = System.getProperty(propname);
        try {
            boolean found = false;
            if (filedir != null) {
                File f = new File(filedir);
                if (f.exists()) {
                    if (f.isDirectory()) {
                        String fullfilename = filedir + System.getProperty("file.separator") + filename;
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
            // Reached when the property is missing or names a path that does not exist; the
            // warning prints in both cases. The fallback order is filename relative to the working
            // directory, then a resource of that name through Configuration.getResource.
            if (!found) {
                System.out.println("Warning! property '" + propname + "' is unspecified");
                File f = new File(filename);
                if (f.exists() && f.isFile()) {
                    System.out.println("loading " + filename);
                    config.load(new FileInputStream(f));
                    found = true;
                }
                if (!found) {
                    config.load(Configuration.getResource(filename));
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return config;
    }

    /**
     *  Get file naming.
     *
     *  @param name file name.
     *  @param extension naming extension.
     *  @return file naming.
     */
    public static String getNaming(String name, String extension) {
        // The extension comes from name when it has a dot after the first character, otherwise
        // from the extension argument: "report.csv" with "txt" passes "report" and ".csv" to
        // BeanUtility.getNaming, while "report" passes "report" and "txt". A leading dot, as in
        // ".csv", gives idx 0 and is not split. A null name returns null.
        if (name != null) {
            String ext = extension;
            int idx = name.lastIndexOf(".");
            if (idx > 0) {
                ext = name.substring(idx);
                name = name.substring(0, idx);
            }
            return (BeanUtility.getNaming(name, ext));
        }
        return name;
    }

    /**
     *  Command line entry point.
     *
     *  @param args parameters.
     */
    public static void main(String[] args) {
        File pwdfile = null;
        try {
            System.out.println("default locale " + Locale.getDefault());
            String filename = null;
            String pid = null;
            String section = null;
            String sourcefile = null;
            String passwordfile = null;
            String user = null;
            String password = null;
            boolean params = false;
            // With no arguments at all only the usage text is printed.
            if (args.length > 0) {
                Map prop = new HashMap();
                Parameter param = new Parameter();
                String para = null;
                int i = 0;
                int isz = args.length;
                // Each flag reads the following argument as its value but the loop does not skip
                // that value, so it is also checked as a flag. A flag in last position has no
                // value and is ignored, flags match case-insensitively and a repeated flag keeps
                // its last value.
                for (i = 0; i < isz; i++) {
                    para = args[i];
                    if (para.equalsIgnoreCase("-f")) {
                        if (args.length > i + 1) {
                            filename = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-p")) {
                        if (args.length > i + 1) {
                            pid = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-u")) {
                        if (args.length > i + 1) {
                            param.setUser(args[i + 1]);
                        }
                    } else if (para.equalsIgnoreCase("-b")) {
                        if (args.length > i + 1) {
                            param.setBranch(args[i + 1]);
                        }
                    } else if (para.equalsIgnoreCase("-d")) {
                        if (args.length > i + 1) {
                            try {
                                // Date.valueOf accepts only yyyy-MM-dd; a malformed value is
                                // printed and the date stays unset while parsing continues.
                                param.setDate(java.sql.Date.valueOf(args[i + 1]));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (para.equalsIgnoreCase("-pr")) {
                        if (args.length > i + 1) {
                            String paramName = args[i + 1];
                            // The split is at the first '=', so "a=b=c" gives name "a" and value
                            // "b=c"; an argument with no name before '=' is dropped.
                            int idx = paramName.indexOf("=");
                            if (idx > 0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx + 1);
                                param.setParameter(name, value);
                            }
                        }
                    } else if (para.equalsIgnoreCase("-pp")) {
                        // Same name=value split as -pr, but the pair goes into the property map
                        // handed to the manager instead of the Parameter.
                        if (args.length > i + 1) {
                            String paramName = args[i + 1];
                            int idx = paramName.indexOf("=");
                            if (idx > 0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx + 1);
                                prop.put(name, value);
                            }
                        }
                    } else if (para.equalsIgnoreCase("-ms")) {
                        if (args.length > i + 1) {
                            section = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-file")) {
                        if (args.length > i + 1) {
                            sourcefile = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-user")) {
                        if (args.length > i + 1) {
                            user = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-password")) {
                        if (args.length > i + 1) {
                            password = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-up")) {
                        if (args.length > i + 1) {
                            passwordfile = args[i + 1];
                        }
                    } else if (para.equalsIgnoreCase("-para")) {
                        params = true;
                    }
                }
                // Redirects error output to standard output, so stack traces and results appear in
                // one stream.
                System.setErr(System.out);
                Configuration config = null;
                // -f loads the named file directly; without it getConfiguration applies the
                // property, working-directory and resource lookup with the default file name.
                if (filename != null) {
                    config = new Configuration();
                    config.load(filename);
                } else {
                    config = ExchangeManager.getConfiguration();
                }
                // The password file holds the user on its first line and the password on its
                // second, both trimmed, and they replace any -user or -password values read
                // earlier. Because pwdfile is set whenever -up is given, the finally block deletes
                // that path even when the file did not exist.
                if (passwordfile != null) {
                    pwdfile = new File(passwordfile);
                    if (pwdfile.exists()) {
                        FileInputStream fis = new FileInputStream(pwdfile);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                        try {
                            String line = br.readLine();
                            if (line != null) {
                                user = line.trim();
                                line = br.readLine();
                                if (line != null) {
                                    password = line.trim();
                                }
                            }
                        } finally {
                            // release the file so it can be deleted afterwards
                            br.close();
                        }
                    }
                }
                if (config != null) {
                    ExchangeElement ime = config.getExchangeElement(pid);
                    if (ime != null) {
                        // With -para nothing is executed: the definition's parameters, after
                        // invalidateParameters(true), are printed one per line.
                        if (params) {
                            List<ParamElement> paramslist = ime.invalidateParameters(true);
                            if (paramslist != null) {
                                for (ParamElement pe : paramslist) {
                                    System.out.println(pe);
                                }
                            }
                        } else {
                            try {
                                // The setters must run before execute, because process reads the
                                // element, parameter and property map during the run.
                                ExchangeManager man = new ExchangeManager();
                                man.setSourcefile(sourcefile);
                                man.setProperties(prop);
                                man.setExchangeElement(ime);
                                man.setPath(config.getPath());
                                man.setOutpath(config.getOutpath());
                                man.setParameter(param);
                                man.execute(section);
                                // The XML summary prints first, followed by the brace-wrapped
                                // output string.
                                System.out.println(man.getSummaryAsXML());
                                System.out.println(man.getOutput());
                            } catch (SQLException ex) {
                                ex.printStackTrace(System.err);
                                System.out.println("ERROR CODE : " + ex.getErrorCode());
                            } catch (Exception ex) {
                                ex.printStackTrace(System.err);
                            }
                        }
                    } else {
                        // When -f is absent filename is null, so the message shows "null" as the
                        // file.
                        System.out.println("Not found " + pid + " in " + filename);
                    }
                }
            } else {
                usage();
            }

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // Adds the vendor error code for SQL failures that escape the inner handler, such as
            // failures while loading the configuration.
            if (ex instanceof SQLException) {
                System.err.println("ERROR CODE : " + ((SQLException) ex).getErrorCode());
            }
        } finally {
            try {
                // Runs whether the run succeeded or not; the 1.5-second sleep delays exit after
                // the deletion message, and any exception here is swallowed.
                if (pwdfile != null) {
                    pwdfile.delete();
                    System.out.println(pwdfile + " was deleted.");
                    Thread.sleep(1500);
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void usage() {
        System.out.println("USAGE : " + ExchangeManager.class);
        System.out.println("\t-f xml config file");
        System.out.println("\t-p process id (program id or name)");
        System.out.println("\t-u user");
        System.out.println("\t-b branch");
        System.out.println("\t-d date format yyyy-MM-dd");
        System.out.println("\t-pr parameter format (name=value)");
        System.out.println("\t-pp property format (key=value)");
        System.out.println("\t-ms main data base section");
        System.out.println("\t-file input-file(source file)");
        System.out.println("\t-user user to access database.\n");
        System.out.println("\t-password user's password to access database.\n");
        System.out.println("\t-up  user/password file (line#1=user,line#2=password).\n");
    }

    public void execute() throws Exception {
        this.execute((String)null);
    }

    /**
     * Takes ownership of the connection: it is closed after process even when process throws, and
     * errors from close are ignored so they cannot hide the original exception.
     */
    public void execute(Connection connection) throws Exception {
        try {
            this.process(connection);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {}
            }
        }
    }

    public void execute(String section) throws Exception {
        // Returning early when no definition resolves leaves the outputs of any previous run in
        // place, since only process resets them.
        if (this.getExchangeElement() == null) {
            return;
        }
        this.execute((Connection) null);
    }

    public EntityBean getEntity() {
        return this.entity;
    }

    public ExchangeElement getExchangeElement() {
        if (this.element != null) {
            return this.element;
        }
        // Without an explicitly set element, the processor name is resolved on every call; nothing
        // is cached.
        return this.getExchangeElementByName(this.getProcessor());
    }

    public ExchangeElement getExchangeElementByName(String name) {
        // A null or blank name gives null. The lookup uses Configuration.getInstance(), not a
        // configuration loaded through getConfiguration, so main passes its element in directly.
        if (name == null || name.trim().equals("")) {
            return null;
        }
        Configuration config = Configuration.getInstance();
        return config.getExchangeElement(name);
    }

    public String getPasswordFile() {
        return this.passwordFile;
    }

    public String getSourcefile() {
        return this.sourceFile;
    }

    public String getSummaryAsXML() {
        return this.xmlbuf.toString();
    }

    public void process(Connection connection) throws Exception {
        ExchangeElement ime = this.getExchangeElement();
        if (ime == null) {
            return;
        }
        // References are resolved on the configured items before they are cloned, so each clone
        // starts with the copied source and uploaded file.
        this.updateReference(ime);
        this.entity = new EntityBean();
        this.summary = new StringBuffer();
        this.output = new StringBuffer("{");
        this.xmlbuf = new StringBuffer("<root>" + LF);
        // Shared across all items, so the comma separator depends on whether anything was written
        // by an earlier item, not only by the current statement.
        boolean first = true;
        Vector items = ime.items();
        int isz = items.size();
        for (int i = 0; i < isz; i++) {
            ItemElement item = (ItemElement) items.elementAt(i);
            // Only confirmed items contribute; obtain fills the clone with the current Parameter
            // rather than working on the item held by the definition.
            if (item != null && item.isConfirm()) {
                item = (ItemElement) item.clone();
                item.obtain(this.getParameter());
                // These entries are overwritten for each confirmed item, so after the loop the map
                // holds the last confirmed item.
                this.getProperties().put("ExchangeElement", ime);
                this.getProperties().put("ItemElement", item);
                this.getProperties().put("Parameter", this.getParameter());
                StatementElement stm = item.statement;
                if (stm != null) {
                    stm.invalidateParameters(true, false, true);
                    List<ParamElement> paramslist = stm.getParameters();
                    if (paramslist != null) {
                        // listed removes duplicate names within one statement only; a name that
                        // appears in two items is written again for the second item.
                        Hashtable listed = new Hashtable();
                        for(ParamElement pe:paramslist) {
                            if (pe != null) {
                                if(listed.get(pe.getName()) == null) {
                                     if (!first) {
                                         output.append(",");
                                     }
                                     output.append(pe.toJSONData());
                                     xmlbuf.append(pe.toXMLData() + LF);
                                     first = false;
                                     this.entity.addSchema((BeanField)pe.getFieldMetaData());
                                     // A null parameter value is stored in the entity as an empty
                                     // string.
                                     this.entity.setString(pe.getName(), (pe.getValue() == null)?"":pe.getValue().toString());
                                }
                                // The put also runs for duplicates, replacing the earlier element
                                // in listed, but only the first occurrence was written to the
                                // outputs.
                                listed.put(pe.getName(), pe);
                            }
                        }
                    }
                }
            }
        }
        // With parameters a and b the output becomes "{" + a's JSON + "," + b's JSON + "}"; with
        // none it is "{}" and the summary is "<root>", a line separator, then "</root>".
        output.append("}");
        xmlbuf.append("</root>");
        Trace.info(this, output);
    }

    public void setExchangeElement(ExchangeElement element) {
        this.element = element;
    }

    public void setPasswordFile(String passwordFile) {
        this.passwordFile = passwordFile;
    }

    public void setSourcefile(String sourceFile) {
        this.sourceFile = sourceFile;
    }
    /**
     *  Update references.
     */
    public void updateReference() {
        // Uses the same resolution as process: the explicit element first, then the processor
        // name.
        this.updateReference(this.getExchangeElement());
    }

    /**
     *  Update references.
     */
    public void updateReference(ExchangeElement ime) {
        if (ime == null) {
            return;
        }
        Vector items = ime.items();
        int isz = items.size();
        for (int i = 0; i < isz; i++) {
            ItemElement item = (ItemElement) items.elementAt(i);
            // For each item that names a reference, the first other item whose name equals it
            // supplies the source and uploaded file; self-matches are skipped and an unmatched
            // reference leaves the item unchanged. The single pass is order-dependent: if A
            // references B and B references C, and A precedes B, A receives B's source from before
            // B copied C's.
            if (item != null && item.getReference() != null && item.getReference().length() > 0) {
                int jsz = items.size();
                for (int j = 0; j < jsz; j++) {
                    ItemElement ref = (ItemElement) items.elementAt(j);
                    if (ref != null && ref != item && item.getReference().equals(ref.getName())) {
                        item.setSource(ref.getSource());
                        item.setUploadedFile(ref.getUploadedFile());
                        break;
                    }
                }
            }
        }
    }

    /**
     *  Upload hook, does nothing here.
     *
     *  @param uploader the uploader.
     */
    public void upload(SmartUpload uploader) throws Exception {
    }
}
