/*
 * Hashtable keyed by int values wrapped in SettableInt objects. The int-based methods wrap keys
 * themselves, and the Object-based overrides reject any other key type with
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Allows for keys of type int in a Hashtable
 */
public final class IntKeyTable extends Hashtable {
	/**
	 * One reusable key for lookups and removals, set to the requested int while locked so
	 * concurrent callers do not overwrite each other's key. Only putValue makes a new SettableInt,
	 * since a key stored in the table must not change afterwards.
	 */
	private SettableInt probeKey = new SettableInt(0, true);

	public IntKeyTable() {
		super(11);
	}

	public IntKeyTable(int capacity) {
		super(capacity);
	}

	/**
	 * The order of the keys follows the Hashtable's enumeration, not numeric order.
	 */
	public final synchronized int[] keyArray() {
		int[] array = new int[size()];
		int i = 0;
		for (Enumeration e = keys(); e.hasMoreElements();) {
			array[i++] = ((SettableInt) e.nextElement()).value;
		}
		return array;
	}

	public final Object putValue(int key, Object value) {
		return super.put(new SettableInt(key, false), value);
	}

	public final boolean containsIntKey(int key) {
		synchronized (probeKey) {
			probeKey.setValue(key);
			return super.containsKey(probeKey);
		}
	}

	public final Object removeInt(int key) {
		synchronized (probeKey) {
			probeKey.setValue(key);
			return super.remove(probeKey);
		}
	}

	public final Object getInt(int key) {
		synchronized (probeKey) {
			probeKey.setValue(key);
			return super.get(probeKey);
		}
	}

	public final boolean containsKey(Object key) {
		if( !(key instanceof SettableInt) )
			throw new UnsupportedOperationException();
		return super.containsKey(key);
	}
		
	public final Object put(Object key, Object value) {
		if( !(key instanceof SettableInt) )
			throw new UnsupportedOperationException();		
		return super.put(key, value);
	}

	public final Object get(Object key) {
		if( !(key instanceof SettableInt) )
			throw new UnsupportedOperationException();
		return super.get(key);
	}

	public final Object remove(Object key) {
		if( !(key instanceof SettableInt) )
			throw new UnsupportedOperationException();
		return super.remove(key);
	}

}
