package com.dorrania.bootstrap.internal.xz.simple;

import org.tukaani.xz.common.ByteArrayView;

/**
 * BCJ filter for ARM64 instructions.
 */
public final class ARM64 implements SimpleFilter {
	private final boolean isEncoder;
	private int pos;

	/**
	 * Creates a new BCJ filter for ARM64.
	 *
	 * @param isEncoder true for encoding, false for decoding
	 * @param startPos Start offset; this should be a multiple of 4 to get the original address alignment. Real ARM64 binaries are always
	 *                 aligned to a multiple of 4 bytes.
	 */
	public ARM64(boolean isEncoder, int startPos) {
		this.isEncoder = isEncoder;
		pos = startPos;
	}

	@Override
	public int code(byte[] buf, int off, int len) {
		// Only whole 4-byte words are handled; a trailing partial word is left and not counted in
		// the result.
		int end = off + len - 4;
		int i;

		for (i = off; i <= end; i += 4) {
			int instr = buf[i + 3];
			if ((instr & 0xFC) == 0x94) {
				instr = ByteArrayView.getIntLE(buf, i);

				// Stream position in 4-byte units; the decoder negates it to undo the encoder's
				// addition.
				int pc = ((pos + i) - off) >>> 2;
				if (!isEncoder) {
					pc = -pc;
				}

				instr = 0x94000000 | ((instr + pc) & 0x03FFFFFF);
				ByteArrayView.setIntLE(buf, i, instr);

			} else if ((instr & 0x9F) == 0x90) {
				instr = ByteArrayView.getIntLE(buf, i);

				int src = ((instr >>> 29) & 3) | ((instr >>> 3) & 0x1FFFFC);

				// Rewrites only when src, read as a signed 21-bit value, lies in -0x20000 to
				// 0x1FFFF; others stay unchanged.
				if (((src + 0x020000) & 0x1C0000) != 0) {
					continue;
				}

				// Stream position in 4096-byte units.
				int pc = ((pos + i) - off) >>> 12;
				if (!isEncoder) {
					pc = -pc;
				}

				final int dest = src + pc;

				instr &= 0x9000001F;
				instr |= (dest & 3) << 29;
				instr |= (dest & 0x3FFFC) << 3;
				instr |= (-(dest & 0x20000)) & 0xE00000;

				ByteArrayView.setIntLE(buf, i, instr);
			}
		}

		// Bytes consumed, always a multiple of 4; pos advances by the same amount so the next call
		// continues the address sequence.
		i -= off;
		pos += i;
		return i;
	}
}
