/*
 * Reads the XML file that maps action names to Action classes and returns the map DownloadFilter
 * routes by. Each accepted entry is stored under its lower-cased name, paired with the class's
 * public no-argument constructor.
 */
package com.eldabex.download;

import com.eldabex.common.utils.DomUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class FilterConfigReader {
	/**
	 * Never returns null. A document that fails to load gives an empty map, and each bad entry is
	 * skipped without stopping the rest.
	 */
	public static Map<String, Constructor<? extends Action>> load(String path)	{
		Map<String, Constructor<? extends Action>> actionMap = new HashMap<String, Constructor<? extends Action>>();
		
		Document doc = DomUtils.load(path);
		if (doc == null) {
			System.out.println("###[ERROR]###: load faild: " + (path == null? "NULL" : path));
			return actionMap;
		}
		
		Element elem = doc.getDocumentElement();
		// Takes action elements that have both name and class, either directly under the root or
		// inside a package element. For example, <package><action name="GetApp"
		// class="..."/></package> adds the key "getapp".
		NodeList nodeList = DomUtils.selectNodes(elem, "(package/action[@name and @class])|action[@name and @class]");
		int length = nodeList != null? nodeList.getLength() : 0;
		
		int index = 0;
		String actionName = null;
		String className = null;
		for (index = 0; index < length; index++) {
			Node node = nodeList.item(index);
			
			actionName = DomUtils.getAttributeString((Element)node, "name", null);
			className = DomUtils.getAttributeString((Element)node, "class", null);
			
			actionName = StringUtils.trimToNull(actionName);
			className = StringUtils.trimToNull(className);
			if (actionName == null || className == null)
				continue;
			actionName = actionName.toLowerCase();
			
			// The first entry for a name wins, compared after lower-casing; later duplicates only
			// print a warning.
			if (actionMap.containsKey(actionName)) {
				System.out.println("###[WARNING]###: action \"" + actionName + "\" repeat");
				continue;
			}

			Class<?> setClass = null;
			try {
				setClass = Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace(System.out);
				continue;
			}
			
			System.out.println("###[" + setClass.toString() + "]###");
			
			// Only ordinary classes that extend or implement Action pass these two checks.
			if (setClass.isPrimitive() || setClass.isAnnotation() || setClass.isInterface() 
					|| setClass.isEnum() || setClass.isArray()) {
				System.out.println("###[ERROR]###: \"" + className + "\" is not class");
				continue;
			}
			
			if (!Action.class.isAssignableFrom(setClass)) {
				System.out.println("###[ERROR]###: \"" + className + "\" is not valid Action class");

				continue;
			}
			
			Constructor<? extends Action> actionConstructor = null;
			try {
				// getConstructor finds only a public no-argument constructor; a class without one
				// is skipped.
				actionConstructor = setClass.asSubclass(Action.class).getConstructor();
			} catch (SecurityException e) {
				e.printStackTrace(System.out);
				continue;
			} catch (NoSuchMethodException e) {
				e.printStackTrace(System.out);
				continue;
			}
			
			actionMap.put(actionName, actionConstructor);
		}
		
		return actionMap;
	}
}
