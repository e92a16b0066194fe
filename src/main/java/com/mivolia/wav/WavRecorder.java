/*
 * Captures audio from an AudioRecord at 44100 samples per second, halves it to about 22050 per
 * second with a smoothing filter, and fills two alternating buffers of about five seconds each.
 * Callers run prepare, then start, then call readChunk in a loop. When it returns true, the active
 * buffer is full or reading failed. swapBuffers then makes the filled buffer the one
 * getCurrentSamples returns, and stop or release end the session.
 */
package com.mivolia.wav;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class WavRecorder {

	int activeIndex = 0;

	public class SampleBuffer {

		private short[] samples;
		private int count;

		public SampleBuffer() {
			super();
			// ~5 sec at 22050 sps
			samples = new short[22050 * 5];
			reset();
		}

		public void reset() {
			count = 0;
		}

		public boolean append(short[] newSamples, int newSampleCount) {
			return appendRange(newSamples, 0, newSampleCount);
		}

		public boolean appendRange(short[] newSamples, int firstSample,
				int sampleCount) {
			// Reaching capacity exactly also counts as full. With count 110000 and 300 new
			// samples, only 250 are copied, count becomes 110250, true is returned and the rest
			// are dropped.
			if (sampleCount + count >= samples.length) {
				sampleCount = samples.length - count;
				if (sampleCount < 0) {
					sampleCount = 0;
				}
				for (int i = 0; i < sampleCount; i++) {
					samples[count + i] = newSamples[i + firstSample];
				}
				count += sampleCount;
				return true;
			}
			for (int i = 0; i < sampleCount; i++) {
				samples[count + i] = newSamples[i + firstSample];
			}
			count += sampleCount;
			return false;
		}

		public short[] getSamples() {
			// Returns the backing array itself; only the first getCount entries hold recorded
			// samples.
			return samples;
		}

		public int getCount() {
			return count;
		}
	}

	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int channelCount = 1;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int sampleRate = 22050;

	private short[] recordBuffer;
	private short[] monoBuffer;

	private AudioRecord recorder = null;
	private int bufferSize = 44100;
	private short lastSample = 0;

	private SampleBuffer[] buffers = new SampleBuffer[2];

	private WavRecorder owner = null;

	public WavRecorder() {
		buffers[0] = null;
		buffers[1] = null;
	}

	public void setAudioSource(int source) {
		audioSource = source;
		channelCount = (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) ? 1 : 2;
	}

	public void prepare() throws IOException {
		buffers[0] = new SampleBuffer();
		buffers[1] = new SampleBuffer();
		activeIndex = 0;

		if (recorder != null)
			recorder.release();
		try {
			bufferSize = AudioRecord.getMinBufferSize(44100, channelConfig,
					audioFormat);
			// The minimum size is raised to at least 44100, and AudioRecord gets twice that in
			// bytes, which matches recordBuffer holding bufferSize 16-bit samples.
			if (bufferSize < 44100)
				bufferSize = 44100;
			recorder = new AudioRecord(audioSource, 44100, channelConfig,
					audioFormat, 2 * bufferSize);
		} catch (Throwable t) {
			Log.w("WavRecorder.java", "prepare failed", t);
			throw new IOException();
		}

		// Construction can succeed without the recorder being usable, so it is released before the
		// failure is reported.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e("WavRecorder.java", "state not initialized");
			recorder.release();
			throw new IOException();
		}

		recordBuffer = new short[bufferSize];
		monoBuffer = new short[bufferSize];

		lastSample = 0;
		// A non-null owner marks a prepared recorder: start refuses to run until prepare has set
		// it, and release clears it.
		owner = this;
	}

	public void start() {
		if (owner == null)
			throw new IllegalStateException();
		try {
			recorder.startRecording();
		} catch (Throwable t) {
			Log.w("WavRecorder.java", "WavRecorder start() failed", t);
			throw new IllegalStateException();
		}
	}

	public boolean readChunk() {
		if (recorder == null)
			return true;
		int numRead = recorder.read(recordBuffer, 0, bufferSize);
		if (numRead < 0) {
			Log.w("WavRecorder.java", "read error");
			return true;
		}
		// A zero read returns false, so the caller keeps looping.
		if (numRead == 0) {
			Log.w("WavRecorder.java", "read 0 bytes");
			return false;
		}
		numRead = filter(monoBuffer, recordBuffer, numRead);
		if (buffers[activeIndex] != null) {
			return buffers[activeIndex].append(monoBuffer, numRead);
		} else {
			return true;
		}
	}

	/**
	 * Needs prepare first. The reset idle buffer becomes active, and the one just filled becomes
	 * the inactive one read by getCurrentSamples.
	 */
	public void swapBuffers() {
		int idleIndex = getInactiveIndex();
		buffers[idleIndex].reset();
		activeIndex = idleIndex;
	}

	public int getInactiveIndex() {
		return (activeIndex == 0) ? 1 : 0;
	}

	public short[] getSamples(int index) {
		if (buffers[index] != null) {
			return buffers[index].getSamples();
		} else {
			return null;
		}
	}

	public int getSampleCount(int index) {
		if (buffers[index] != null) {
			return buffers[index].getCount();
		} else {
			return 0;
		}
	}

	public short[] getCurrentSamples() {
		return getSamples(getInactiveIndex());
	}

	public int getCurrentSampleCount() {
		return getSampleCount(getInactiveIndex());
	}

	public void stop() {
		// Needs a prepared recorder; once release has set recorder to null this call throws.
		recorder.stop();
	}

	public void release() {
		stop();
		recorder.release();
		recorder = null;
		recordBuffer = null;
		monoBuffer = null;
		owner = null;
		buffers[0] = null;
		buffers[1] = null;
	}

	// Halves the sample count: each output sample mixes two input samples.
	private int filter(short[] dst, short[] src, int count) {
		int src_index = 0;
		int dst_index = 0;
		int numSamples = count;
		while (src_index < numSamples) {
			// Each output is the previous pair's odd sample/4 + even/2 + odd/4, with that quarter
			// carried in lastSample across calls. Constant input 100 with lastSample 25 gives 25 +
			// 50 + 25 = 100.
			short left = (short) (lastSample + (src[src_index++] >> 1));
			lastSample = (short) (src[src_index++] >> 2);
			short right = lastSample;
			dst[dst_index++] = (short) (left + right);
		}
		return dst_index;
	}
}
