/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: fields and their values kept by name.
 */
package com.fs.bean;

import com.fs.bean.gener.BeanField;

import java.util.HashMap;
import java.util.Map;

public class EntityBean {

    private Map<String, BeanField> schema = new HashMap<String, BeanField>();
    private Map<String, String> values = new HashMap<String, String>();

    public void addSchema(BeanField field) {
        this.schema.put(field.getName(), field);
    }

    public void setString(String name, String value) {
        this.values.put(name, value);
    }
}
