/*
 * Parses XML text into a DOM Document through a default JAXP factory. Any configuration, parse or
 * read failure is passed to D.e, and what that returns is thrown.
 */
package kd.bos.isc.util.script.misc;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kd.bos.isc.util.dt.D;

public class Xml {

	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw D.e(e);
		}
	}
}
