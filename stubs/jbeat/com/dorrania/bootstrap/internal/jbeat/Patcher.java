/*
 * Replacement for the beat patcher library, which no package registry serves. Applies a patch in
 * the beat format (BPS): "BPS1", the sizes and metadata, the actions, then the CRC32s of the
 * source, the target and the patch.
 */
package com.dorrania.bootstrap.internal.jbeat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

public class Patcher {
	private static final int SOURCE_READ = 0;
	private static final int TARGET_READ = 1;
	private static final int SOURCE_COPY = 2;

	private final Path patchFile;
	private final Path sourceFile;
	private final Path targetFile;

	private byte[] patch;
	private int patchOffset;

	public Patcher(Path patchFile, Path sourceFile, Path targetFile) {
		this.patchFile = patchFile;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
	}

	/**
	 * Writes the target file; throws when the patch is malformed or does not fit the source.
	 */
	public void patch() throws IOException {
		patch = Files.readAllBytes(patchFile);
		byte[] source = Files.readAllBytes(sourceFile);
		if (patch.length < 16 || !"BPS1".equals(new String(patch, 0, 4, StandardCharsets.US_ASCII))) {
			throw new IOException("Not a BPS patch");
		}
		int footer = patch.length - 12;
		if (crc(patch, footer + 8) != readInt(footer + 8)) throw new IOException("Patch checksum mismatch");
		if (crc(source, source.length) != readInt(footer)) throw new IOException("Source checksum mismatch");

		patchOffset = 4;
		long sourceSize = readNumber();
		long targetSize = readNumber();
		long metadataSize = readNumber();
		if (sourceSize != source.length) throw new IOException("Source size mismatch");
		if (targetSize > Integer.MAX_VALUE) throw new IOException("Target too large");
		patchOffset += (int) metadataSize;

		byte[] target = new byte[(int) targetSize];
		int outputOffset = 0;
		long sourceRelativeOffset = 0;
		long targetRelativeOffset = 0;
		try {
			while (patchOffset < footer) {
				long action = readNumber();
				int command = (int) (action & 3);
				int length = (int) ((action >> 2) + 1);
				if (command == SOURCE_READ) {
					System.arraycopy(source, outputOffset, target, outputOffset, length);
				} else if (command == TARGET_READ) {
					if (patchOffset + length > footer) throw new IOException("Patch data overruns the footer");
					System.arraycopy(patch, patchOffset, target, outputOffset, length);
					patchOffset += length;
				} else if (command == SOURCE_COPY) {
					sourceRelativeOffset += readSignedNumber();
					System.arraycopy(source, (int) sourceRelativeOffset, target, outputOffset, length);
					sourceRelativeOffset += length;
				} else {
					targetRelativeOffset += readSignedNumber();
					// Byte by byte, since the run may overlap what it writes.
					for (int i = 0; i < length; i++) {
						target[outputOffset + i] = target[(int) targetRelativeOffset++];
					}
				}
				outputOffset += length;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("Patch reaches outside its data", e);
		}
		if (outputOffset != target.length) throw new IOException("Target size mismatch");
		if (crc(target, target.length) != readInt(footer + 4)) throw new IOException("Target checksum mismatch");
		Files.write(targetFile, target);
	}

	private long readNumber() throws IOException {
		long value = 0;
		long shift = 1;
		while (true) {
			if (patchOffset >= patch.length) throw new IOException("Patch ends inside a number");
			int b = patch[patchOffset++] & 0xff;
			value += (b & 0x7f) * shift;
			if ((b & 0x80) != 0) break;
			shift <<= 7;
			value += shift;
		}
		return value;
	}

	/**
	 * The low bit is the sign, the rest the distance.
	 */
	private long readSignedNumber() throws IOException {
		long data = readNumber();
		return ((data & 1) != 0 ? -1 : 1) * (data >> 1);
	}

	private long readInt(int offset) {
		return ByteBuffer.wrap(patch, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
	}

	private static long crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}
}
