/*
 * Holds nothing; HttpTask passes null of this type to choose TimeoutThread's public constructor.
 */
package unnamed;

public final class TimeoutMarker {}
