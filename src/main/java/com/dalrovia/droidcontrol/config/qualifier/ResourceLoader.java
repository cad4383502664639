package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Keywords;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a list of resource paths, one per line, and builds a resource index
 * from them.
 *
 */
public class ResourceLoader {

	
	public static ResourceLoader read(InputStream inputStream) throws IOException {
		ResourceLoader result = new ResourceLoader();
		// Explicit UTF-8, so decoding does not depend on the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		try {
			for ( ; ; ) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				result.lines.add(line);
			}
		} finally {
			// This also closes the caller's stream.
			reader.close();
		}
		return result;
	}
	
	
	private final ArrayList<String> lines;
	
	
	public ResourceLoader() {
		lines = new ArrayList<String>();
	}


	/**
	 * Adds a resource entry in the same "directory/file" form as a read line.
	 */
	public void addEntry(String resourcePath, String fileName) {
		// Same "directory/file" form as a read line, so buildIndex splits both the same way.
		lines.add(resourcePath + '/' + fileName);
	}

	/**
	 * Builds the resource index based on the entries read by the resource loader.
	 * 
	 * @return the created resource index.
	 */
	public ResourceIndex buildIndex() {
		ResourceIndex index = new ResourceIndex();
		HashMap<String, ResourceName> resourceMap = new HashMap<String, ResourceName>();
		for (String line : lines) {
			// Splits at the first '/'; anything after it, including further slashes, is the file
			// name.
			int delimiter = line.indexOf('/');
			if (delimiter == -1) {
				continue; // lines without delimiter are skipped
			}
			String resourcePath = line.substring(0, delimiter);
			String fileName = line.substring(delimiter + 1);
			// Cut at the first '-', e.g. "drawable-de-land" gives "drawable".
			String baseType = baseName(resourcePath); 
			if (Keywords.names.contains(baseType)) { // only known resource types are indexed
				// Many files share a directory, so parse results are kept per path.
				ResourceName resourceName = parseCached(resourcePath, resourceMap);
				if (resourceName != null) { 
					index.add(fileName, resourceName);
				}
			} 
		}
		return index;
	}
	
	
	/**
	 * @return the basic resource name without any qualifiers
	 */
	private static String baseName(String resourcePath) {
		int delimiter = resourcePath.indexOf('-');
		return delimiter == -1 ? resourcePath : resourcePath.substring(0, delimiter);
	}

	/**
	 * Returns a cached or parsed resource name.
	 * 
	 * @return the name of the resource or null if parsing failed.
	 */
	private ResourceName parseCached(String resourcePath, HashMap<String, ResourceName> resourceMap) {
		ResourceName resourceName = resourceMap.get(resourcePath);
		if (resourceName == null) {
			try {
				resourceName = ResourceName.parse(resourcePath);
				resourceMap.put(resourcePath, resourceName);
			} catch (ParseException e) {
				// Failures are not stored, so a bad path is parsed again for each of its lines.
				resourceName = null; // not a valid resource name
			}
		}
		return resourceName;
	}

	
	
}
