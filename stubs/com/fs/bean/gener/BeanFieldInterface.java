/*
 * Stand-in for the unavailable FS framework interface, written from its
 * callers in this repository: the meta data of a bean field.
 */
package com.fs.bean.gener;

public interface BeanFieldInterface {
}
