package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.DeviceClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * A hashed index of resource names and their qualifiers. 
 */
public class ResourceIndex {

	private static final Logger LOG = LoggerFactory.getLogger("Resources");
	private static final List<QualifierType> nonDensityTypes;

	static {
		// Declaration order minus density: candidates are narrowed by id, language, size and
		// orientation, and density is then chosen separately.
		ArrayList<QualifierType> types = new ArrayList<QualifierType>(Arrays.asList(QualifierType.values()));
		types.remove(QualifierType.DISPLAY_DENSITY);
		nonDensityTypes = Collections.unmodifiableList(types);
	}



	/* The resource type index contains a separate element for each combined resource directory and file name */
	private final HashMap<String, HashMap<String, HashSet<ResourceName>>> index;


	/*
	  Creates an empty index */
	public ResourceIndex() {
		index = new HashMap<String, HashMap<String, HashSet<ResourceName>>>();
	}


	/* Adds a resource name to the index */
	public void add(String fileName, ResourceName resourceName) {
		// Keyed by the unqualified name ("drawable" for "drawable-de") and then by file name, so
		// every variant of one file lands in one set.
		String directoryName = resourceName.getName();
		HashMap<String, HashSet<ResourceName>> directoryIndex = index.get(directoryName);
		if (directoryIndex == null) {
			directoryIndex = new HashMap<String, HashSet<ResourceName>>();
			index.put(directoryName, directoryIndex);
		}
		HashSet<ResourceName> resources = directoryIndex.get(fileName);
		if (resources == null) {
			resources = new HashSet<ResourceName>();
			directoryIndex.put(fileName, resources);
		}
		resources.add(resourceName);
	}
	
	/**
	 * Returns a single matching resource name for the given resource details
	 * If no exact match is found an attempt to determine the best alternative
	 * is done.
	 * 
	 * @return the best matching or best alternative resource name, or null if
	 *         no match was found.
	 */
	public ResourceName lookup(String directoryName, String fileName, String filePath, ResourceKey key) {
		HashMap<String, HashSet<ResourceName>> directoryIndex = index.get(directoryName); 
		ResourceName result;
		if (directoryIndex == null) {
			result = null;
		} else {
			HashSet<ResourceName> resources = directoryIndex.get(fileName);
			if (resources == null) {
				result = null;
			} else {
				LOG.trace("Lookup {}, {} in {}", filePath, key, resources);
				// A copy, because select removes entries and would otherwise drop variants from
				// the index for good.
				result = select(new HashSet<ResourceName>(resources), filePath, key);
				LOG.trace("-> {}", result);
			}
		}
		return result;
	}

	/**
	 * The actual algorithm to select a matching resource name.
	 * 
	 * @return the best matching ResourceName or null if no match was found.
	 */
	private ResourceName select(HashSet<ResourceName> resources, String filePath, ResourceKey key) {
		ResourceName result;
		// Only contradicting variants go; a variant lacking a qualifier stays as a fallback.
		removeNonMatching(resources, filePath, key);
		if (resources.isEmpty()) {
			result = null;
		} else if (resources.size() == 1) {
			result = resources.iterator().next();
		} else {
			// If any candidate specifies this type, those without it go, so the more specific
			// variant wins: {drawable, drawable-de} with key "de" leaves drawable-de.
			for (QualifierType type : nonDensityTypes) {
				if (hasQualifierType(resources, type)) {
					removeLacking(resources, type);
				}
				// Cannot reach zero, since removeLacking keeps at least the candidate that has the
				// type.
				if (resources.size() == 1) {
					return resources.iterator().next();
				}
			}
			// All remaining candidates now carry the same non-density qualifiers, so only density
			// separates them.
			result = findByDensity(resources, key.density);
			if (result == null) {
				LOG.trace("Exact density not found: {}", resources);
				result = pickLargestDensity(resources);
			}
		}
		return result;
	}

	/**
	 * Removes entries which explicitly do not match the given resource key.
	 * For example if the resource name is containing a qualifier 'de' and the given
	 * key contains 'en' then the entry will be removed. An entry with an id
	 * qualifier that differs from the given filePath is also removed.
	 */
	private void removeNonMatching(HashSet<ResourceName> resources, String filePath, ResourceKey key) {
		for (Iterator<ResourceName> i = resources.iterator(); i.hasNext(); ) {
			if (isMismatch(i.next(), filePath, key)) {
				i.remove();
			}
		}
	}

	/**
	 * Checks if any defined qualifier of the given resource name contradicts
	 * the given filePath or resource key.
	 *  
	 * @return true if at least one defined qualifier of the given resource
	 *         name does not match.
	 */
	private boolean isMismatch(ResourceName resourceName, String filePath, ResourceKey key) {
		boolean result;
		Qualifier<?> qualifier = resourceName.getQualifier(QualifierType.ID);
		// An id must equal filePath exactly; a null filePath excludes every id-qualified resource.
		if (qualifier != null && (filePath == null || !filePath.equals(qualifier.getValue()))) {
			result = true;
		} else {
			qualifier = resourceName.getQualifier(QualifierType.LANGUAGE);
			if (qualifier != null && key.language != qualifier.getValue()) {
				result = true;
			} else {
				qualifier = resourceName.getQualifier(QualifierType.DISPLAY_SIZE);
				if (qualifier != null && !sameType(key.size, (DeviceClass) qualifier.getValue())) {
					result = true;
				} else {
					qualifier = resourceName.getQualifier(QualifierType.DISPLAY_ORIENTATION);
					// A missing qualifier never counts as a mismatch.
					result = qualifier != null && key.orientation != qualifier.getValue();
				}
			}
		}
		return result;
	}
	
	/** 
	 * Checks if the first device class is the same as the second.
	 * @return true if both device classes are identical.
	 */
	private boolean sameType(DeviceClass key, DeviceClass qualifier) {
		// No fallback to a neighbouring device class.
		return key == qualifier; // only exact match
	}

	/**
	 * Checks if any entry in the given resources has a qualifier of the given
	 * qualifier type.
	 * @return true if a qualifier for the given type exists.
	 */
	private boolean hasQualifierType(HashSet<ResourceName> resources, QualifierType type) {
		boolean result = false;
		for (ResourceName name : resources) {
			if (name.hasQualifier(type)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Removes any entry which doesn't have a qualifier for the given
	 * qualifier type.
	 */
	private void removeLacking(HashSet<ResourceName> resources, QualifierType type) {
		for (Iterator<ResourceName> i = resources.iterator(); i.hasNext(); ) {
			ResourceName name = i.next(); 
			if (!name.hasQualifier(type)) {
				LOG.trace("Removing {} for missing {}", name, type);
				i.remove();
			}
		}
	}
	
	/**
	 * If there is a resource with exactly the given density it is returned
	 * else null is returned.
	 */
	private ResourceName findByDensity(HashSet<ResourceName> resources, Density density) {
		ResourceName result = null;
		for (Iterator<ResourceName> i = resources.iterator(); i.hasNext(); ) {
			ResourceName resource = i.next();
			if (resource.hasQualifier(QualifierType.DISPLAY_DENSITY) && resource.getQualifier(QualifierType.DISPLAY_DENSITY).getValue() == density) {
				return resource;
			}
		}
		return result;
	}
	
	/**
	 * @return the resource with the largest density or the resource without a
	 *         defined density if no density is defined at all.
	 */
	private ResourceName pickLargestDensity(HashSet<ResourceName> resources) {
		ResourceName result = null;
		Density density = null;
		for (ResourceName resource : resources) {
			Qualifier<?> densityQualifier = resource.getQualifier(QualifierType.DISPLAY_DENSITY); 
			Density currentDensity = densityQualifier == null ? null : (Density) densityQualifier.getValue();
			// The first candidate is always taken, then replaced whenever isBetterDensity holds.
			if (result == null || isBetterDensity(density, currentDensity)) {
				result = resource;
				density = currentDensity;
			}
		}
		return result;
	}
	
	/** 
	 * Checks if the current density is better than the previous density.
	 * 
	 * The comparison is based on highest density.
	 * 
	 * @return true if the previous density is undefined, or if the current
	 *         density is defined and greater than the previous density. 
	 */
	private boolean isBetterDensity(Density previous, Density current) {
		// && binds tighter than ||. A candidate without density is replaced by whatever follows,
		// and the larger value is decided by Density's compareTo.
		return previous == null || current != null && current.compareTo(previous) > 0;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, HashMap<String, HashSet<ResourceName>>> directoryEntry : index.entrySet()) {
			String directoryName = directoryEntry.getKey();
			HashMap<String, HashSet<ResourceName>> directoryIndex = directoryEntry.getValue();
			builder.append(directoryName);
			builder.append('\n');
			for (Map.Entry<String, HashSet<ResourceName>> fileEntry : directoryIndex.entrySet()) {
				String fileName = fileEntry.getKey();
				HashSet<ResourceName> resources = fileEntry.getValue();
				builder.append("   ");
				builder.append(fileName);
				builder.append('\n');
				for (ResourceName resource : resources) {
					builder.append("      ");
					builder.append(resource.getFullName());
					builder.append('\n');
				}
			}
		}
		return builder.toString();
	}
}
