package com.dorrania.bootstrap.internal.xz;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Wraps an InputStream and ignores calls to close().
 */
public class CloseIgnoringInputStream extends FilterInputStream {
	public CloseIgnoringInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Leaves the wrapped stream open so its owner can keep reading from it.
	 */
	@Override
	public void close() {
	}
}
