/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: the user, branch, date and named values of a run.
 */
package com.fs.dev.template;

import java.io.Serializable;
import java.sql.Date;
import java.util.LinkedHashMap;

public class Parameter implements Cloneable, Serializable {

    private String user = null;
    private String branch = null;
    private Date date = null;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBranch() {
        return this.branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setParameter(String name, Object value) {
        this.values.put(name, value);
    }

    /** The value of that name, null when unset */
    public Object getParamByName(String name) {
        return this.values.get(name);
    }

    /** The names set */
    public String[] getParameterNames() {
        return this.values.keySet().toArray(new String[0]);
    }

    public Object clone() {
        try {
            Parameter clone = (Parameter) super.clone();
            clone.values = new LinkedHashMap<String, Object>(this.values);
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
