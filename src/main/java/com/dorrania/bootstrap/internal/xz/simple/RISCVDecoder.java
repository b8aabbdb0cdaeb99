/*
 * Reverses a RISC-V branch conversion in place. The buffer is scanned in two-byte steps, and
 * instructions whose first byte is 0xEF or whose low seven bits are 0x17 have their stored
 * absolute target turned back into a position-relative one using pos, the running stream position.
 * The last eight bytes are never scanned. code returns how far it got and advances pos by that
 * amount, so the caller must pass the unprocessed tail again along with later data.
 */
package com.dorrania.bootstrap.internal.xz.simple;

import org.tukaani.xz.common.ByteArrayView;

/**
 * BCJ filter decoder for RISC-V instructions.
 */
public final class RISCVDecoder implements SimpleFilter {
	private int pos;

	public RISCVDecoder(int startPos) {
		pos = startPos;
	}

	@Override
	public int code(byte[] buf, int off, int len) {
		int end = off + len - 8;
		int i;

		for (i = off; i <= end; i += 2) {
			int inst = buf[i] & 0xFF;

			if (inst == 0xEF) {
				final int b1 = buf[i + 1] & 0xFF;

				if ((b1 & 0x0D) != 0) {
					continue;
				}

				final int b2 = buf[i + 2] & 0xFF;
				final int b3 = buf[i + 3] & 0xFF;

				int pc = (pos + i) - off;

				int addr = ((b1 & 0xF0) << 13) | (b2 << 9) | (b3 << 1);
				addr -= pc;

				buf[i + 1] = (byte) ((b1 & 0x0F) | ((addr >>> 8) & 0xF0));
				buf[i + 2] = (byte) (((addr >>> 16) & 0x0F) | ((addr >>> 7) & 0x10) | ((addr << 4) & 0xE0));
				buf[i + 3] = (byte) (((addr >>> 4) & 0x7F) | ((addr >>> 13) & 0x80));

				i += 2;
			} else if ((inst & 0x7F) == 0x17) {
				inst |= ((buf[i + 1] & 0xFF) << 8);
				inst |= ((buf[i + 2] & 0xFF) << 16);
				inst |= ((buf[i + 3] & 0xFF) << 24);

				int inst2;

				if ((inst & 0xE80) != 0) {
					inst2 = ByteArrayView.getIntLE(buf, i + 4);
					if (((((inst << 8) ^ inst2) & 0xF8003) != 3)) {
						i += 4;
						continue;
					}

					int addr = ((inst & 0xFFFFF000));
					addr += (inst2 >>> 20);

					inst = 0x117 | (inst2 << 12);
					inst2 = addr;
				} else {
					int inst2Rs1 = inst >>> 27;
					if (((inst - 0x3100) & 0x3F80) >= (inst2Rs1 & 0x1D)) {
						i += 2;
						continue;
					}

					int addr = ByteArrayView.getIntBE(buf, i + 4);
					addr -= pos + i - off;
					inst2 = (inst >>> 12) | (addr << 20);
					inst = 0x17 | (inst2Rs1 << 7) | ((addr + 0x800) & 0xFFFFF000);
				}

				ByteArrayView.setIntLE(buf, i, inst);
				ByteArrayView.setIntLE(buf, i + 4, inst2);
				i += 6;
			}
		}

		// Returns the bytes consumed: with off = 10 and the loop leaving i at 40, the result is
		// 30, and pos advances by the same 30.
		i -= off;
		pos += i;
		return i;
	}
}
