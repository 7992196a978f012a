package com.fs.dev.fix.aps;

import com.fs.bean.misc.ConnectionAdapter;
import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.bean.ThreadAdapter;
import com.fs.dev.fix.util.Parameter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ExchangeHandler extends ThreadAdapter implements Serializable {

    private Map properties = null;
    private Parameter param = null;

    private String path = null;
    private String outpath = null;
    private String processor = null;
    private String section = null;

    protected StringBuffer summary = null;
    protected StringBuffer output = null;

    public ExchangeHandler() {
        super("ImportExportHandler");
    }

    public ExchangeHandler(String name) {
        super(name);
    }

    /**
     *  Get a new connection.
     *
     *  @param section section name in the properties file.
     *  @param pool whether to take the connection from the pool.
     *  @throws Exception
     *  @return Connection connection
     */
    public static Connection getNewConnection(String section, boolean pool) throws Exception {
        return ExchangeHandler.getNewConnection(section, null, null, pool);
    }

    /**
     *  Get a new connection.
     *
     *  @param section section name in the properties file.
     *  @param user user name.
     *  @param password password.
     *  @throws Exception
     *  @return Connection connection
     */
    public static Connection getNewConnection(String section, String user, String password) throws Exception {
        return ExchangeHandler.getNewConnection(section, user, password, false);
    }

    /**
     *  Get a new connection, either from the pool or directly
     *  through the driver settings of the section.
     *
     *  @param section section name in the properties file.
     *  @param user user name.
     *  @param password password.
     *  @param pool whether to take the connection from the pool.
     *  @throws Exception
     *  @return Connection connection
     */
    public static Connection getNewConnection(String section, String user, String password, boolean pool) throws Exception {
        if (pool) {
            return DBConnection.getConnection(section);
        }
        if (user == null) {
            user = (String) GlobalVariable.getVariable((((section != null && section.length() > 0) ? section + "_" : "") + "USER"));
        }
        if (password == null) {
            password = (String) GlobalVariable.getVariable((((section != null && section.length() > 0) ? section + "_" : "") + "PASSWORD"));
        }
        String url = (String) GlobalVariable.getVariable((((section != null && section.length() > 0) ? section + "_" : "") + "URL"));
        String driver = (String) GlobalVariable.getVariable((((section != null && section.length() > 0) ? section + "_" : "") + "DRIVER"));
        if (driver == null) {
            throw new SQLException("Driver name is not specified (" + section + ")");
        }
        if (user == null) {
            throw new SQLException("User is not specified (" + section + ")");
        }
        if (password == null) {
            throw new SQLException("Password is not defined (" + section + ")");
        }
        if (url == null) {
            throw new SQLException("URL is not specified (" + section + ")");
        }
        ExchangeHandler.setDefaultLocale(section);
        Class.forName(driver);
        Properties p = new Properties();
        p.put("driver", driver);
        p.put("user", user);
        p.put("url", url);
        Trace.info(p);
        ConnectionAdapter adapter = new ConnectionAdapter(DriverManager.getConnection(url, user, password), section, p);
        adapter.setRelease(false);
        return adapter;
    }

    /**
     *  Set the default locale by the section name.
     *
     *  @param section section name in the properties file.
     */
    public static void setDefaultLocale(String section) {
        String db_locale = (String) GlobalVariable.getVariable((section != null && section.length() > 0) ? section + "_LOCALE" : "DB_LOCALE");
        if (db_locale != null && !db_locale.trim().equals("")) {
            Locale[] locales = Locale.getAvailableLocales();
            for (int i = 0; i < locales.length; i++) {
                if (db_locale.equals(locales[i].getCountry())) {
                    Locale.setDefault(locales[i]);
                    break;
                }
            }
        }
        Trace.debug("db locale = " + Locale.getDefault());
    }

    public void execute() throws Exception { }

    /**
     *  Get the output path.
     *
     *  @return output path.
     */
    public String getOutpath() {
        return this.outpath;
    }

    /**
     *  Get the output data.
     *
     *  @return output data.
     */
    public String getOutput() {
        return ((this.output == null) ? "" : this.output.toString());
    }

    /**
     *  Get the parameters.
     *
     *  @return parameters.
     */
    public Parameter getParameter() {
        return this.param;
    }

    /**
     *  Get the input path.
     *
     *  @return input path.
     */
    public String getPath() {
        return this.path;
    }

    /**
     *  Get the processor.
     *
     *  @return processor name.
     */
    public String getProcessor() {
        return this.processor;
    }

    /**
     *  Get the properties instance.
     *
     *  @return properties.
     */
    public Map getProperties() {
        if (this.properties == null) {
            this.properties = new HashMap();
        }
        return this.properties;
    }

    /**
     *  Get the section.
     *
     *  @return section.
     */
    public String getSection() {
        return this.section;
    }

    /**
     *  Get summary.
     *
     *  @return summary data.
     */
    public String getSummary() {
        return ((this.summary == null) ? "" : this.summary.toString());
    }

    /**
     *  Thread run method.
     */
    public void run() {
        try {
            this.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  Set output path.
     *
     *  @param path output path.
     */
    public void setOutpath(String path) {
        this.outpath = path;
    }

    /**
     *  Set parameters.
     *
     *  @param param parameters.
     */
    public void setParameter(Parameter param) {
        this.param = param;
    }

    /**
     *  Set input path.
     *
     *  @param path input path.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     *  Set processor name.
     *
     *  @param processor processor.
     */
    public void setProcessor(String processor) {
        this.processor = processor;
    }

    /**
     *  Set the properties.
     *
     *  @param prop properties.
     */
    public void setProperties(Map prop) {
        this.properties = prop;
    }

    /**
     *  Set the section.
     *
     *  @param section section.
     */
    public void setSection(String section) {
        this.section = section;
    }
}
