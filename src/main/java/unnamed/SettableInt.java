/*
 * Holds an int that can be made read-only. Equality and hashing depend only on the current value.
 */
package unnamed;

public final class SettableInt {	
	public int value;
	private final boolean mutable;
	
	public SettableInt(int value_, boolean mutable_) {
		value = value_;
		mutable = mutable_;
	}
	
	public final void setValue(int value_) {
		// Read-only instances reject changes, but the public value field can still be assigned
		// directly.
		if (!mutable) { throw new UnsupportedOperationException(); }
		value = value_;
	}
	
	/**
	 * Returns the value itself, which stays consistent with equals.
	 */
	public final int hashCode() {
		return value;
	}
	
	public final boolean sameValue(SettableInt item) {
		return (item != null) && (item.value == value);
	}
	
	public final boolean equals(Object obj) {
		return ((obj instanceof SettableInt) && sameValue((SettableInt) obj));
	}
	
	public final String toString() {
		return Integer.toString(value);
	}
}
