/*
 * Tests the Wav and Gsm0610 codec wrappers on files in a temporary folder: a generated 16 kHz PCM
 * WAV file is encoded to GSM 06.10 and decoded again, and a file that is not WAV is refused. The
 * round trip checks the type reported at each stage, and the sample rate and data length written
 * in the decoded header.
 */
package util.wavaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Needs the native libraries on java.library.path. A JVM loads each of them in one class loader
 * only, so this runs in Robolectric's, as the app's tests that play voice clips do.
 */
@RunWith(RobolectricTestRunner.class)
public class WavTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A 16 kHz recording comes back from GSM 06.10 at 8 kHz with the same length. */
	@Test
	public void gsmRoundTripKeepsLengthAndTags() throws Exception {
		// One second of audio at 16 kHz.
		int samples = 16000;
		// 44 bytes of header plus 2 bytes per 16-bit sample, 32044 bytes in all; WAV fields are
		// little-endian.
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its first 8 bytes, 36 + 32000; then a 16-byte fmt
		// chunk with tag 1 for PCM, one channel, 16000 Hz, byte rate 16000 × 2 = 32000, block
		// align 2 and 16 bits, and a data chunk of 32000 bytes.
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
		}
		File pcm = dir.newFile("in.wav");
		File gsm = dir.newFile("gsm.wav");
		File out = dir.newFile("out.wav");
		Files.write(pcm.toPath(), b.array());

		assertTrue(Gsm0610.encodeFile(pcm.getPath(), gsm.getPath()));
		assertEquals(Wav.GSM0610_CODEC, Wav.getWavType(gsm.getPath()));
		assertTrue(Wav.decodeWav(gsm.getPath(), out.getPath()));
		assertEquals(1, Wav.getWavType(out.getPath()));
		ByteBuffer o = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 24 is the sample rate field of a 44-byte header, so the decoded file is at 8 kHz.
		assertEquals(8000, o.getInt(24));
		// Offset 40 holds the data size in bytes; halved it is the sample count, 16000 / 2 = 8000,
		// which keeps one second at 8 kHz.
		assertEquals(samples / 2, o.getInt(40) / 2);
	}

	@Test
	public void nonWavIsRefused() throws Exception {
		File text = dir.newFile("clip.wav");
		Files.write(text.toPath(), "not a wav".getBytes());
		// Made with new File rather than newFile, so it does not exist and the last check shows
		// decodeWav left nothing behind.
		File out = new File(dir.getRoot(), "out.wav");

		// -1 is the type reported for a file whose header is not recognized.
		assertEquals(-1, Wav.getWavType(text.getPath()));
		assertFalse(Wav.isCompressed(text.getPath()));
		assertFalse(Wav.decodeWav(text.getPath(), out.getPath()));
		assertFalse(out.exists());
	}
}
