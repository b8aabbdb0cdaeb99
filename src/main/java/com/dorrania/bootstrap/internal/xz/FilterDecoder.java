/*
 * Extends those queries with a memory-usage figure and wrapping an input stream using an
 * ArrayCache.
 */
package com.dorrania.bootstrap.internal.xz;

import java.io.InputStream;

import org.tukaani.xz.ArrayCache;

interface FilterDecoder extends FilterCoder {
	int getMemoryUsage();

	InputStream getInputStream(InputStream in, ArrayCache arrayCache);
}
