package com.dalrovia.droidcontrol.config.qualifier;

/**
 * Qualifier to access the id details of a resource file. 
 */
public class IdQualifier extends Qualifier<String> {
	
	/**
	 * Creates an id qualifier for the given id string.
	 * No validity check will be done on the id.
	 */
	public static IdQualifier of(String id) {
		// Not cached, and any string is accepted, so an id never fails to parse.
		return new IdQualifier(id);
	}

	private IdQualifier(String id) {
		super(QualifierType.ID, id, id);
	}
	
}
