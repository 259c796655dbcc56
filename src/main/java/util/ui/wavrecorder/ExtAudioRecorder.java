/*
 * Records microphone audio as 16-bit mono PCM into a WAVE file whose header is filled in last. The
 * calls must run in order: the factory, then setOutputFile, prepare, start, stop and release.
 * prepare writes 44 zero bytes and resets the byte count. start launches a reader thread that
 * appends every chunk read and adds to payloadSize. stop ends the loop, joins the thread and
 * overwrites the zero bytes with a header built from that count. The volatile state field is the
 * only signal between the caller and the reader thread.
 */
package util.ui.wavrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM from the microphone into an uncompressed RIFF/WAVE file. The 44-byte
 * header is written with its sizes when the recording stops.
 */
public class ExtAudioRecorder {

	/**
	 * prepare sets READY, start sets RECORDING and stop sets STOPPED. The reader thread sets ERROR
	 * when a write fails.
	 */
	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	/**
	 * The header's length. prepare reserves it, so audio always starts at byte 44.
	 */
	private static final int HEADER_SIZE = 44;
	private static final short CHANNELS = 1;
	private static final short BITS_PER_SAMPLE = 16;

	private final int sampleRate;
	private AudioRecord audioRecord;
	private byte[] buffer;
	/**
	 * Volatile because the reader thread polls it. Writing STOPPED from stop is what ends that
	 * thread's loop.
	 */
	private volatile State state;
	private String filePath;
	private RandomAccessFile file;
	/**
	 * Only the reader thread adds to this. stop reads it only after join, which makes the final
	 * count visible to the calling thread.
	 */
	private int payloadSize;
	private Thread reader;

	/**
	 * @return a recorder whose state is ERROR when the microphone cannot be opened
	 */
	public static ExtAudioRecorder getUncompressedInstance(int sampleRate) {
		// Construction never throws. Callers must check getState for ERROR before they record.
		return new ExtAudioRecorder(sampleRate);
	}

	private ExtAudioRecorder(int sampleRate) {
		this.sampleRate = sampleRate;
		try {
			// One size serves both as the read chunk and as the AudioRecord buffer.
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// A negative size is an error code, and the array allocation below then throws.
			buffer = new byte[bufferSize];
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// INITIALIZING means the device opened. A failure is kept as ERROR instead of being
			// thrown.
			state = (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) ? State.INITIALIZING : State.ERROR;
		} catch (Exception e) {
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String absolutePath) {
		this.filePath = absolutePath;
	}

	/**
	 * Opens the output file and leaves room for the header.
	 */
	public void prepare() throws IOException {
		// setLength(0) drops any earlier recording in the file, so no old bytes remain after a
		// shorter new take.
		file = new RandomAccessFile(filePath, "rw");
		file.setLength(0);
		file.write(new byte[HEADER_SIZE]);
		payloadSize = 0;
		state = State.READY;
	}

	/**
	 * Requires prepare first, because the reader thread writes to the file that prepare opens.
	 */
	public void start() {
		audioRecord.startRecording();
		// The state is set before the thread starts, so its first loop check already sees
		// RECORDING.
		state = State.RECORDING;
		reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (state == State.RECORDING) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						// Reads that return zero or a negative error code are skipped, and the
						// loop keeps polling.
						if (read > 0) {
							file.write(buffer, 0, read);
							payloadSize += read;
						}
					}
				} catch (IOException e) {
					state = State.ERROR;
				}
			}
		});
		reader.start();
	}

	/**
	 * Stops recording and completes the file's header.
	 */
	public void stop() throws IOException, InterruptedException {
		// STOPPED is set first so the loop exits after its current read. join then makes the
		// header wait for the last chunk.
		state = State.STOPPED;
		audioRecord.stop();
		reader.join();

		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8, which is 36 + payloadSize. For one second at
		// 44100 Hz that is 36 + 88200 = 88236.
		header.put("RIFF".getBytes("US-ASCII")).putInt(HEADER_SIZE - 8 + payloadSize).put("WAVE".getBytes("US-ASCII"));
		// The 16-byte fmt chunk uses format tag 1, which is PCM.
		header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort(CHANNELS).putInt(sampleRate);
		// Byte rate and block align. At 44100 Hz the byte rate is 44100 × 1 × 16 / 8 = 88200 and
		// the block align is 2.
		header.putInt(sampleRate * CHANNELS * BITS_PER_SAMPLE / 8).putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8));
		header.putShort(BITS_PER_SAMPLE).put("data".getBytes("US-ASCII")).putInt(payloadSize);
		// Seeks back to overwrite the placeholder. The audio after byte 44 is left as it is.
		file.seek(0);
		file.write(header.array());
		file.close();
	}

	public void release() {
		// Frees the AudioRecord. The recorder cannot record again after this.
		audioRecord.release();
	}
}
