package com.mivolia.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileFixer {

	/**
	 * Rewrites the two little-endian size fields of a 44-byte header. For example, 1000 data bytes
	 * gives 1036 at offset 4 and 1000 at offset 40.
	 */
	static void patchHeaderSizes(File file, int dataSizeInBytes)
			throws IOException {
		RandomAccessFile wavFile = new RandomAccessFile(file, "rw");
		try {
			wavFile.seek(4);
			// 36 = header byte count without audio data
			// so this is FILE SIZE - 8 bytes for indicating bytesRIFF
			int riffFileSize = dataSizeInBytes + 36;
			wavFile.write(ByteEncoder.encodeInt(riffFileSize, false));
			wavFile.seek(40);
			wavFile.write(ByteEncoder.encodeInt(dataSizeInBytes, false));
		} finally {
			wavFile.close();
		}
	}
}
