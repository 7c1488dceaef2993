/*
 * Reads, writes and deep-copies JAXB roots, and each call builds a new JAXBContext for the class
 * in hand. read casts the result to the requested type, write creates missing parent folders and
 * indents its output, and copy marshals into memory and unmarshals a new tree from those bytes.
 */
package jeus.xml.binding.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEventHandler;

/**
 * A JAXB root of a configuration file, with the reading, writing and copying they share.
 */
public interface JeusBindingInterface {
    static <T> T read(File file, Class<T> type, ValidationEventHandler handler) throws JAXBException {
        Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
        // With no handler given, the unmarshaller keeps its default event handling.
        if (handler != null) {
            unmarshaller.setEventHandler(handler);
        }
        // The cast throws ClassCastException when the file's root element binds to a class other
        // than type.
        return type.cast(unmarshaller.unmarshal(file));
    }

    static void write(Object root, File file) throws JAXBException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(root, file);
    }

    static Object copy(Object root) {
        try {
            JAXBContext context = JAXBContext.newInstance(root.getClass());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            context.createMarshaller().marshal(root, out);
            return context.createUnmarshaller().unmarshal(new ByteArrayInputStream(out.toByteArray()));
        } catch (JAXBException e) {
            // The checked JAXBException is wrapped so that clone() implementations need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
