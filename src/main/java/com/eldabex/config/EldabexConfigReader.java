/*
 * Reads an XML configuration file into an EldabexConfig, starting from default section objects and
 * overwriting only the values the file supplies. A file that fails to load yields the untouched
 * defaults after printing an error. The storage, dataSource and message elements are each optional
 * and handled independently; within each, missing or malformed values leave the defaults in place.
 */
package com.eldabex.config;

import com.eldabex.common.utils.DomUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EldabexConfigReader {

	public static EldabexConfig load(String path) {

		EldabexConfig config = new EldabexConfig();
		Document doc = DomUtils.load(path);
		if (doc == null) {
			System.out.println("###[ERROR]###: load faild: " + (path == null ? "NULL" : path));
			return config;
		}
		Element elem = doc.getDocumentElement();
		StorageConfig storageConfig = config.getStorageConfig();
		Element elemStorage = (Element) DomUtils.selectSingleNode(elem, "storage");
		if (elemStorage != null && storageConfig!=null) {
			String storage = DomUtils.getTextContent(elemStorage, "directory", null);
			storage = StringUtils.trimToNull(storage);
			if (storage != null) {
				storageConfig.setDirectory(storage);
			}
		}

		DataSourceConfig dataSourceConfig = config.getDataSourceConfig();
		Element elemDataBase = (Element) DomUtils.selectSingleNode(elem, "dataSource");
		if (elemDataBase != null && dataSourceConfig!=null) {
			String host = DomUtils.getTextContent(elemDataBase, "host", null);
			String port = DomUtils.getTextContent(elemDataBase, "port", null);
			// The element read here is named datebase, and its value goes to setDatebase.
			String database = DomUtils.getTextContent(elemDataBase, "datebase", null);
			String user = DomUtils.getTextContent(elemDataBase, "user", null);
			String password = DomUtils.getTextContent(elemDataBase, "password", null);
			port = StringUtils.trimToNull(port);
			// Unlike port, host, database and user are trimmed but not turned into null, so
			// whitespace-only text sets an empty string.
			if (host != null) {
				dataSourceConfig.setHost(host.trim());
			}
			// One to five digits only, so parseInt cannot overflow; any value up to 99999 passes.
			if (port != null && port.matches("^\\d{1,5}$")) {
				dataSourceConfig.setPort(Integer.parseInt(port));
			}
			if (database != null) {
				dataSourceConfig.setDatebase(database.trim());
			}
			if (user != null) {
				dataSourceConfig.setUser(user.trim());
			}
			if (password != null) {
				// The password is kept exactly as written, surrounding spaces included.
				dataSourceConfig.setPassword(password);
			}
			HashMap<String, String> propertyMap = new HashMap<String, String>();
			// Selects property elements with a non-empty name attribute that carry either a value
			// attribute or a value child element.
			String xpath = "(property[@name!=\"\" and @value])|(property[@name!=\"\"][value])";
			NodeList nodeList = DomUtils.selectNodes(elemDataBase, xpath);
			if (nodeList != null) {
				int length = nodeList.getLength();
				for (int i = 0; i < length; i++) {
					Node nodeProperty = nodeList.item(i);
					String name = DomUtils.getAttributeString((Element) nodeProperty, "name", null);
					String value = DomUtils.getAttributeString((Element) nodeProperty, "value", null);
					// A name attribute of only spaces trims to null and falls back to a name child
					// element.
					name = StringUtils.trimToNull(name);
					if (name == null) {
						Node nodeName = DomUtils.selectSingleNode((Element) nodeProperty, "name");
						if (nodeName != null) {
							name = StringUtils.trimToNull(nodeName.getTextContent());
						}
					}
					if (value == null) {
						Node nodeValue = DomUtils.selectSingleNode((Element) nodeProperty, "value");
						if (nodeValue != null) {
							// Child value text is not trimmed; a later property with the same name
							// overwrites an earlier one.
							value = nodeValue.getTextContent();
						}
					}
					if (name != null && value != null) {
						propertyMap.put(name, value);
					}
				}
			}
			// The new map replaces any earlier properties, even when it is empty.
			dataSourceConfig.setPropertys(propertyMap);
		}

		MessageServerConfig messageServerConfig = config.getMessageServerConfig();
		Element elemMessage = (Element) DomUtils.selectSingleNode(elem, "message");
		if (elemMessage != null && messageServerConfig!=null) {
			String host = DomUtils.getTextContent(elemMessage, "host", null);
			String port = DomUtils.getTextContent(elemMessage, "port", null);
			String log = DomUtils.getTextContent(elemMessage, "log", null);
			host = StringUtils.trimToNull(host);
			port = StringUtils.trimToNull(port);
			log = StringUtils.trimToNull(log);
			if (host != null) {
				messageServerConfig.setHost(host);
			}
			if (port != null && port.matches("^\\d{1,5}$")) {
				messageServerConfig.setPort(Integer.parseInt(port));
			}
			if (log != null) {
				messageServerConfig.setLogDirectory(log);
			}
		}
		return config;
	}
}
