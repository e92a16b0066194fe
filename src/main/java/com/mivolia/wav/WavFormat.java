/*
 * Describes an audio format that the WAV classes read when they build a header and size the sample
 * data. All fields are final and set once in the constructor, and they are protected so subclasses
 * can read them directly.
 */
package com.mivolia.wav;

public class WavFormat {

	protected final int sampleRate;
	protected final int bitsPerSample;
	protected final int channelCount;
	protected final boolean bigEndian;
	protected final boolean signed;

	public WavFormat(int sampleRate, int bitsPerSample, int channelCount, boolean bigEndian, boolean signed) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channelCount = channelCount;
		this.bigEndian = bigEndian;
		this.signed = signed;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public int getBytesPerSample() {
		// Integer division: 16 bits give 2 bytes, and 12 bits round down to 1.
		return bitsPerSample / 8;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}
}
