/*
 * Declares a match-length lookup over a byte buffer and an extra-size figure.
 */
package com.dorrania.bootstrap.internal.xz.lz;

interface MatchLengthFinder {
	int getLen(byte[] buf, int off, int start, int limit, int lenLimit);

	int getExtraSize();
}
