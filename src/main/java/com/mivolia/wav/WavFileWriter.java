/*
 * Writes a WAV file without knowing its length in advance. The byte total lives only in this
 * object until close, which must be called last so WavFileFixer can write the total into the
 * header.
 */
package com.mivolia.wav;

import java.io.File;
import java.io.IOException;

/**
 * Writes a WAV file: a header with zero sizes first, then the samples; close patches the sizes.
 */
public class WavFileWriter {

	private final WavFormat format;
	private final File file;
	private final WavOutputStream out;
	private int dataSizeInBytes = 0;

	public WavFileWriter(WavFormat format, File file) throws IOException {
		this.format = format;
		this.file = file;
		out = new WavOutputStream(format, file);
		out.write(new WavHeader(format, 0).buildHeader());
	}

	public void writeSamples(short[] samples) throws IOException {
		out.writeSamples(samples);
		// Every array element counts as one sample, whatever the channel count, so 1000 shorts at
		// 16 bits add 2000 bytes.
		dataSizeInBytes += samples.length * format.getBytesPerSample();
	}

	public void close() throws IOException {
		out.close();
		WavFileFixer.patchHeaderSizes(file, dataSizeInBytes);
	}
}
