package com.dorrania.bootstrap.internal.xz.common;

/**
 * Integrity check ID and Backward Size
 * from a Stream Header or a Stream Footer.
 */
public class StreamFlags {
	/**
	 * Starts at -1, like backwardSize, before a value is assigned.
	 */
	public int checkType = -1;

	// -1 means the Backward Size is unknown.
	public long backwardSize = -1;
}
