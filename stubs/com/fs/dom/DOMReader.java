/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: documents from the JDK's DOM builder.
 */
package com.fs.dom;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMReader {

    /** A new empty document */
    public static Document createDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
