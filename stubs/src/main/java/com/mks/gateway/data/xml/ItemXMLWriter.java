/*
 * Stand-in for the gateway toolkit's ItemXMLWriter: writes item trees as XML.
 */
package com.mks.gateway.data.xml;

import com.mks.gateway.data.ExternalItem;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ItemXMLWriter {

    @SuppressWarnings("serial")
    public static class ItemXMLWriterException extends Exception {
        public ItemXMLWriterException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final OutputStream out;
    private final File baseDir;
    private final String version;

    public ItemXMLWriter(OutputStream out, File baseDir, String version) {
        this.out = out;
        this.baseDir = baseDir;
        this.version = version;
    }

    /** Writes the items, each with its fields and children; errorCategory names the log of failures. */
    public void write(List<ExternalItem> items, boolean indent, String errorCategory) throws ItemXMLWriterException {
        try {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("items");
            xml.writeAttribute("version", version);
            if (baseDir != null) {
                xml.writeAttribute("base", baseDir.getPath());
            }
            for (ExternalItem item : items) {
                writeItem(xml, item, indent ? 1 : -1);
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            throw new ItemXMLWriterException(errorCategory + ": " + e.getMessage(), e);
        }
    }

    private void writeItem(XMLStreamWriter xml, ExternalItem item, int depth) throws XMLStreamException {
        newLine(xml, depth);
        xml.writeStartElement("item");
        xml.writeAttribute("id", String.valueOf(item.getInternalId()));
        xml.writeAttribute("type", String.valueOf(item.getType()));
        for (Map.Entry<String, String> f : item.getFields().entrySet()) {
            newLine(xml, depth < 0 ? depth : depth + 1);
            xml.writeStartElement("field");
            xml.writeAttribute("name", f.getKey());
            xml.writeCharacters(f.getValue() == null ? "" : f.getValue());
            xml.writeEndElement();
        }
        for (ExternalItem child : item.getChildren()) {
            writeItem(xml, child, depth < 0 ? depth : depth + 1);
        }
        newLine(xml, depth);
        xml.writeEndElement();
    }

    private static void newLine(XMLStreamWriter xml, int depth) throws XMLStreamException {
        if (depth >= 0) {
            xml.writeCharacters("\n" + new String(new char[depth * 2]).replace('\0', ' '));
        }
    }
}
