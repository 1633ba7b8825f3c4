package ru.calvovel.android.flybook.ui.groups;

/**
 * Small class containing information for activity start.
 */
public class ActivityDescription {
	
	/** The activity id, needed to recognize activity itself */
	private String id;
		
	/** The activity class. */
	private Class cls;

	/**
	 * Instantiates activity description
	 *
	 * @param id activity unique id
	 * @param cls activity class
	 */
	public ActivityDescription(String id, Class cls) {
		// No checks: id and class are kept as given, null included; keeping ids unique is up to
		// the caller.
		this.id = id;
		this.cls = cls;
	}
	
	/**
	 * Gets the activity unique id.
	 *
	 * @return the activity unique id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets the activity class.
	 *
	 * @return the activity class
	 */
	public Class getCls() {
		return cls;
	}
}
