/*
 * Declares three yes-or-no queries that every filter coder answers, with no shared state.
 */
package com.dorrania.bootstrap.internal.xz;

interface FilterCoder {
	boolean changesSize();

	boolean nonLastOK();

	boolean lastOK();
}
