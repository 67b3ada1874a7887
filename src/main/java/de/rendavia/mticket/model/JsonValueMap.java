package de.rendavia.mticket.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Special Map for deserialize a json with values with different types.
 * To get <i>HashMap&lt;User,String&gt; in Json</i> like:
 *<br />"user": {"id": 4711, "firstname": "John", "lastname": "Doe"}<br />
 *<br />Map&lt;String,Object&gt;<br />
 */
public class JsonValueMap extends HashMap<String, Object> {

	/**
	 * Fixed so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -7210454136650049779L;


	/**
	 * Empty constructor
	 */
	public JsonValueMap() {
		super();
	}

	/**
	 * Constructor
	 * @param map Map;
	 * @see Map
	 */
	public JsonValueMap(Map<? extends String, ? extends Object> map) {
		super(map);
	}

	/**
	 * @param capacity the capacity of the map
	 */
	public JsonValueMap(int capacity) {
		super(capacity);
	}

	/**
	 * @param capacity the capacity of the map
	 * @param loadFactor at which to rehash
	 */
	public JsonValueMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

}
