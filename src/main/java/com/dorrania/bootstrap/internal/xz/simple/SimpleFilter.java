package com.dorrania.bootstrap.internal.xz.simple;

/**
 * Simple filter (Branch/Call/Jump conversion)
 */
public interface SimpleFilter {
	/**
	 * Processes the given buffer in a simple-filter specific way.
	 *
	 * @param buf  Buffer to be filtered
	 * @param off  Start offset in {@code buf}
	 * @param len  Number of bytes to be filtered
	 * 
	 * @return the number of bytes processed
	 */
	int code(byte[] buf, int off, int len);
}
