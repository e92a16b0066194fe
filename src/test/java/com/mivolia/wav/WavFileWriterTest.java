/*
 * Writes a WAV through WavFileWriter and parses the bytes back as little-endian to check the
 * 44-byte header and the samples. It also drives WavRecorder against Robolectric's shadow
 * AudioRecord to check that release frees the recorder it created.
 */
package com.mivolia.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WavFileWriterTest {

	// J27: the file reads back as a 16-bit mono PCM WAV with patched sizes and the samples.
	@Test
	public void writesValidWavFile() throws Exception {
		File file = File.createTempFile("test", ".wav");
		short[] samples = {0, 1000, -1000, 32767, -32768};
		WavFileWriter writer = new WavFileWriter(PcmFormat.forSampleRate(22050), file);
		writer.writeSamples(samples);
		// Two writes of 5 samples make 10 samples of 2 bytes each, 20 data bytes, so the sizes
		// checked below must cover both writes, not the last one alone.
		writer.writeSamples(samples);
		writer.close();

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(44 + 20, b.limit());
		assertEquals("RIFF", tag(b, 0));
		// The RIFF size is the file length less its first 8 bytes: 64 - 8 = 56, written as 36 +
		// 20.
		assertEquals(36 + 20, b.getInt(4));
		assertEquals("WAVE", tag(b, 8));
		assertEquals("fmt ", tag(b, 12));
		assertEquals(16, b.getInt(16));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(22050, b.getInt(24));
		// Byte rate is 22050 samples/s × 1 channel × 2 bytes = 44100; the block align checked next
		// is 1 × 2 = 2.
		assertEquals(44100, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", tag(b, 36));
		assertEquals(20, b.getInt(40));
		short[] read = new short[10];
		b.position(44);
		// The short view takes the little-endian order set on b and starts at its position, 44, so
		// it reads exactly the data chunk.
		b.asShortBuffer().get(read);
		assertArrayEquals(new short[] {0, 1000, -1000, 32767, -32768, 0, 1000, -1000, 32767, -32768}, read);
	}

	// J27: after a chunk from the microphone, the released recorder frees the microphone, and a
	// further read reports the end.
	@Test
	public void recorderReleasesMicrophone() throws Exception {
		List<AudioRecord> records = new ArrayList<>();
		// The provider runs for each AudioRecord created, so records collects the recorder's
		// instance for the state check after release.
		ShadowAudioRecord.setSourceProvider(record -> {
			records.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
			};
		});
		WavRecorder recorder = new WavRecorder();
		recorder.prepare();
		recorder.start();
		while (!recorder.readChunk())
			;
		recorder.release();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
		assertTrue(recorder.readChunk());
	}

	/**
	 * Reads from the backing array, so at is an absolute file offset whatever position b has been
	 * moved to.
	 */
	private static String tag(ByteBuffer b, int at) {
		return new String(b.array(), at, 4);
	}
}
