/*
 * Turns int and short values into byte arrays in either byte order, with one static method for a
 * single int, one for a single short and one for a run of shorts; the WAV header and sample
 * writers call these.
 */
package com.mivolia.wav;

class ByteEncoder {

	/**
	 * bigEndian true puts the most significant byte first; false puts it last (little-endian).
	 * For example, 16 with false gives 10 00 00 00.
	 */
	public static byte[] encodeInt(int integer, boolean bigEndian) {
		byte[] buffer = new byte[4];
		if (bigEndian) {
			buffer[0] = (byte) (integer >>> 24);
			buffer[1] = (byte) ((integer >>> 16) & 0xFF);
			buffer[2] = (byte) ((integer >>> 8) & 0xFF);
			buffer[3] = (byte) (integer & 0xFF);
		} else {
			buffer[0] = (byte) (integer & 0xFF);
			buffer[1] = (byte) ((integer >>> 8) & 0xFF);
			buffer[2] = (byte) ((integer >>> 16) & 0xFF);
			buffer[3] = (byte) (integer >>> 24);
		}
		return buffer;
	}

	public static byte[] encodeShort(short shortInteger, boolean bigEndian) {
		byte[] buffer = new byte[2];
		if (bigEndian) {
			// The short is sign-extended before the shift, but the byte cast keeps only the low
			// eight bits, so (short) -2 gives FF FE.
			buffer[0] = (byte) (shortInteger >>> 8);
			buffer[1] = (byte) (shortInteger & 0xFF);
		} else {
			buffer[0] = (byte) (shortInteger & 0xFF);
			buffer[1] = (byte) ((shortInteger >>> 8) & 0xFF);
		}
		return buffer;
	}

	public static byte[] encodeShorts(short[] buffer, int numAvailable,
			boolean bigEndian) {
		// Counts above the array length are clamped, so at most buffer.length samples are encoded,
		// two bytes each.
		if (numAvailable >= buffer.length)
			numAvailable = buffer.length;
		byte[] writeBuffer = new byte[numAvailable * 2];
		byte highByte = 0;
		byte lowByte = 0;
		for (int i = 0; i < numAvailable; i++) {
			highByte = (byte) (buffer[i] >>> 8);
			lowByte = (byte) (buffer[i] & 0xFF);
			if (bigEndian) {
				writeBuffer[i*2] = highByte;
				writeBuffer[i*2+1] = lowByte;
			} else {
				writeBuffer[i*2] = lowByte;
				writeBuffer[i*2+1] = highByte;
			}
		}
		return writeBuffer;
	}
}
