/*
 * A checked exception with no message or fields, so only its type signals anything.
 */
package com.dorrania.bootstrap.internal.xz;

class IndexIndicatorException extends Exception {
	private static final long serialVersionUID = 1L;
}
