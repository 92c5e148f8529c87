/*
 * Wraps one Simple XML Persister, shared by every method, to write objects as XML to a string or a
 * file. It also reads a Journal from a plain XML file, and a Catalog or Scheme from a fixed entry
 * inside a zip archive. Writing and the journal read print the stack trace and rethrow as
 * SerializationException. The three archive readers print it and return null instead, so their
 * callers must check for null.
 */
package com.meldaro.kids.journal.xml;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.Catalog;
import com.meldaro.kids.journal.entity.Journal;
import com.meldaro.kids.journal.entity.Scheme;
import com.meldaro.kids.journal.utils.FileUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlSerializer {
    private final Serializer serializer;

    public XmlSerializer() {
        this.serializer = new Persister();
    }

    public String serializeToString(Object object) throws SerializationException {
        // Output collects in memory and is returned only after write succeeds, so a failure never
        // yields partial XML.
        StringWriter writer = new StringWriter();
        try {
            serializer.write(object, writer);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerializationException("Error serializing to string", e);
        }
        return writer.toString();
    }

    public Journal getJournalFromFile(String filePath) throws SerializationException {
        File sourceFile = new File(filePath);
        Journal result;
        try {
            result = serializer.read(Journal.class, sourceFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the write methods, this reuses the cause's own message, so callers see the
            // parser's reason.
            throw new SerializationException(e.getMessage(), e);
        }
        return result;
    }

    public Catalog getCatalogFromFile(String filePath) {
        // Held outside the try so the finally block can close it; it stays null if opening the
        // archive throws.
        ZipFile sourceFile = null;
        Catalog res;
        try {
            sourceFile = new ZipFile(filePath);
            ZipEntry catalogEntry = sourceFile.getEntry(Config.FileNames.CATALOG_FILE);
            res = serializer.read(Catalog.class, sourceFile.getInputStream(catalogEntry));
        } catch (Exception e) {
            e.printStackTrace();
            // Failures from opening the zip or reading and parsing the entry end here, and the
            // finally block still runs before null is returned.
            return null;
        } finally {
            // Closing the archive closes the entry stream too.
            FileUtils.close(sourceFile);
        }
        return res;
    }

    public Catalog getPromoCatalogFromFile(String filePath) {
        ZipFile sourceFile = null;
        Catalog res;

        try {
            sourceFile = new ZipFile(filePath);
            // Reads the same catalog entry name as getCatalogFromFile.
            ZipEntry catalogEntry = sourceFile.getEntry(Config.FileNames.CATALOG_FILE);
            res = serializer.read(Catalog.class, sourceFile.getInputStream(catalogEntry));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the archive closes the entry stream too.
            FileUtils.close(sourceFile);
        }
        return res;
    }

    public Scheme getSchemeFromFile(String filePath) {
        ZipFile sourceFile = null;
        Scheme res;
        try {
            sourceFile = new ZipFile(filePath);
            // The scheme is read from its own entry in the archive, named by a configuration
            // constant.
            ZipEntry catalogEntry = sourceFile.getEntry(Config.FileNames.SCHEME_FILE);
            res = serializer.read(Scheme.class, sourceFile.getInputStream(catalogEntry));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the archive closes the entry stream too.
            FileUtils.close(sourceFile);
        }
        return res;
    }

    public void saveFile(Object object, String filePath) throws SerializationException {
        File targetFile = new File(filePath);
        try {
            serializer.write(object, targetFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerializationException("Error serializing to file", e);
        }
    }
}
