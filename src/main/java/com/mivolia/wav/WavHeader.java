/*
 * Builds the fixed 44-byte header that comes before the audio data: a chunk descriptor, a format
 * sub-chunk filled from the WavFormat getters, and a data sub-chunk sized by dataSizeInBytes.
 */
package com.mivolia.wav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class WavHeader {

	private final WavFormat format;
	private final int dataSizeInBytes;

	public WavHeader(WavFormat format, int dataSizeInBytes) {
		this.format = format;
		this.dataSizeInBytes = dataSizeInBytes;
	}
	
	public byte[] buildHeader() {

		ByteArrayOutputStream buffer = null;

		try {
			buffer = new ByteArrayOutputStream();

			// 36 counts every header byte after the first eight (the tag and this size field):
			// 4+4+4+2+2+4+4+2+2+4+4. With 1000 data bytes, this field holds 1036.
			int totalSizeWithHeaderInBytes = (dataSizeInBytes + 36);

			/*
			 * Chunk descriptor
			 */
			buffer.write(ByteEncoder.encodeInt(1380533830, true));

			// Size and numeric fields are little-endian. The tag constants are written big-endian, so
			// their bytes come out most significant first.
			buffer.write(ByteEncoder
					.encodeInt(totalSizeWithHeaderInBytes, false));

			buffer.write(ByteEncoder.encodeInt(1463899717, true));

			/*
			 * fmt sub-chunk
			 */
			buffer.write(ByteEncoder.encodeInt(1718449184, true));
			buffer.write(ByteEncoder.encodeInt(16, false));
			buffer.write(ByteEncoder.encodeShort((short) 1, false));
			buffer.write(ByteEncoder.encodeShort((short) this.format.getChannelCount(), false));
			buffer.write(ByteEncoder.encodeInt(this.format.getSampleRate(), false));
			// Bytes per second: for example, 1 channel at 22050 samples per second with 2 bytes
			// per sample gives 44100.
			buffer.write(ByteEncoder.encodeInt((this.format.getChannelCount() * this.format.getSampleRate() * this.format.getBytesPerSample()), false));
			// Bytes per sample frame across all channels, e.g. 2 for one channel of 2-byte
			// samples.
			buffer.write(ByteEncoder.encodeShort((short) (this.format.getChannelCount() * this.format.getBytesPerSample()), false));
			buffer.write(ByteEncoder.encodeShort((short) this.format.getBitsPerSample(), false));

			/*
			 * data sub-chunk
			 */
			buffer.write(ByteEncoder.encodeInt(1684108385, true));
			buffer.write(ByteEncoder.encodeInt(dataSizeInBytes, false));

			return buffer.toByteArray();
		} catch (IOException e) {
			// write(byte[]) is declared to throw IOException; on failure the caller gets an empty
			// array rather than an exception.
			e.printStackTrace();
			return new byte[0];
		} finally {
			try {
				buffer.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public String toString() {
		return ("[ Format: " + format.toString() + " , totalSamplesInByte:"
				+ dataSizeInBytes + "]");
	}
}
