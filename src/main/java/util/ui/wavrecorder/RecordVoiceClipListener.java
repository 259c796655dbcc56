/*
 * Receives the finished voice clip file when the user sends it.
 */
package util.ui.wavrecorder;

import java.io.File;

public interface RecordVoiceClipListener {

	public void onRecordCompleted(File recordedFile);
}
