/*
 * Parses an XML response string into a DOM and gives subclasses the list of "dict" elements under
 * the root, so each concrete parser can read alternating key and value children into its own
 * model. Any exception during parsing, including a null input, is rethrown as a ServerException of
 * type PARSING_ERROR. A static helper splits a raw response into fixed-size pieces and stores them
 * as Crashlytics custom keys for crash reports.
 */
package com.solrerex.books.parsers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.models.BaseModel;
import com.solrerex.books.network.ServerException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseParser {
    protected final String TAG;

    protected BaseParser() {
        // Uses the runtime subclass's simple name, so each concrete parser gets its own tag.
        TAG = getClass().getSimpleName();
    }

    protected NodeList getNodeList(String xml) throws ServerException {
        try {
            Document dom;
            ByteArrayInputStream reader;
            // getBytes() encodes with the platform default charset; a null xml throws here, inside
            // the try, and so surfaces as a ServerException.
            reader = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // If the factory rejects these features, the exception is swallowed and parsing goes
            // on with the factory's defaults for external entities.
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            dom = builder.parse(reader);
            Element element = dom.getDocumentElement();

            // Searches all descendants of the root in document order, so nested dict elements are
            // included as well as top-level ones.
            return element.getElementsByTagName("dict");
        } catch (Exception e) {
            throw new ServerException(e.getMessage(), ServerException.ExceptionType.PARSING_ERROR);
        }
    }

    public abstract BaseModel parse(String xml) throws ServerException;

    private final static int CRASHLYTICS_KEY_MAX_LENGTH = 1024;

    public static void logXmlToFirebase(String xml){
        // Each piece is 800 characters. For a 2000-character string, lastIndex is 2 and the keys
        // "XML 0/2: " to "XML 2/2: " get 0–800, 800–1600 and 1600–2000; a length that is an exact
        // multiple, such as 1600, ends with an empty piece.
        int chunkSize = CRASHLYTICS_KEY_MAX_LENGTH - 224;

        int lastIndex = xml.length()/chunkSize;
        for(int i = 0; i <= lastIndex; i++){
            int startIndex = i * chunkSize;
            int endIndex = (i + 1) * chunkSize;
            if(endIndex > xml.length()){
                endIndex = xml.length();
            }
            FirebaseCrashlytics.getInstance().setCustomKey("XML " + i + "/" + lastIndex + ": ", xml.substring(startIndex, endIndex));
        }

    }

}
