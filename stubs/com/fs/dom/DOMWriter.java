/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: a document written as indented UTF-8 XML.
 */
package com.fs.dom;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMWriter {

    private OutputStream os = null;

    public void setOutputStream(OutputStream os) {
        this.os = os;
    }

    /** Write the document to the output stream and flush it */
    public void write(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(this.os));
        this.os.flush();
    }
}
