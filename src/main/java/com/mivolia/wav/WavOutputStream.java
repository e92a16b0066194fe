/*
 * Writes bytes and 16-bit sample arrays straight to a file with no header, taking the sample byte
 * order from the format's isBigEndian.
 */
package com.mivolia.wav;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WavOutputStream extends OutputStream implements Closeable {

	final WavFormat format;
	final DataOutputStream out;
	
	public WavOutputStream(WavFormat format, File file) throws IOException {
		this.format = format;
		out = new DataOutputStream(new FileOutputStream(file));
	}
	
	@Override
	public void write(int byte_) throws IOException {
		out.write(byte_);
	}
	
	public void writeSamples(short[] samples) throws IOException {
		out.write(ByteEncoder.encodeShorts(samples, samples.length, format.isBigEndian()));
	}
	
	@Override
	public void close() {
		// Errors while closing are ignored, so close never throws.
		try {
			out.close();
		} catch (IOException ioe) {
		}
	}
}
