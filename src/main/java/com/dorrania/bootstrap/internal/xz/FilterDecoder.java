package com.dorrania.bootstrap.internal.xz;

import java.io.InputStream;

interface FilterDecoder extends FilterCoder {
	int getMemoryUsage();

	InputStream getInputStream(InputStream in, ArrayCache arrayCache);
}
