/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: the name, type and label of a bean field.
 */
package com.fs.bean.gener;

public class BeanField implements BeanFieldInterface {

    private String name = null;
    private int type = 0;
    private String label = null;

    public BeanField(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
