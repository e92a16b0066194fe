/*
 * Describes PCM audio formats; the constructor is private, so forSampleRate is the only way to
 * create one, and isFloat is always false.
 */
package com.mivolia.wav;

public class PcmFormat extends WavFormat {

	protected final boolean isFloat;
	
	private PcmFormat(int samplePerSeconds, int sampleDepth, int channelCount, boolean isSigned) {
		super(samplePerSeconds, sampleDepth, channelCount, false, isSigned);
		this.isFloat = false;
	}
	
	public static PcmFormat forSampleRate(int samplePerSeconds) {
		/*
		 * only 16-bit, mono, signed
		 */
		return new PcmFormat(samplePerSeconds, 16, 1, true);
	}
}
