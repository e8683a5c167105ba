/* Stand-in for the host's web server port reader: the Connector elements of the server xml. */
package com.adventnet.netflow.dbutils;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {

	private HashMap ports = new HashMap();

	public void parseXml(String xmlFilePath) {
		ports.clear();
		try {
			NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFilePath)).getElementsByTagName("Connector");
			for (int i = 0; i < connectors.getLength(); i++) {
				Element connector = (Element) connectors.item(i);
				boolean secure = "https".equalsIgnoreCase(connector.getAttribute("scheme")) || "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"));
				ports.put(secure ? "HTTPS_PORT" : "HTTP_PORT", connector.getAttribute("port"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HashMap getWebServerPort() {
		return ports;
	}
}
