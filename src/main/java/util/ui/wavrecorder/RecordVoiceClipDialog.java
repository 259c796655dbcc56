/*
 * Records a voice clip of at most 15 seconds into a given file, lets the user play it back, and
 * hands the file to a RecordVoiceClipListener on Send. The dialog keeps its state only in which
 * buttons are visible: Record and Cancel at first, Stop while recording, Send, Play and Cancel
 * after a recording, and OK after an error. Each click handler reads those visibilities to decide
 * what to do. RecordAudioTask records and PlayProgressBar tracks playback, and both post to the
 * shared progress bar. dismiss stops both tasks and deletes a file that was not handed over.
 */
package util.ui.wavrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.io.File;

public class RecordVoiceClipDialog extends AlertDialog {

	private final static String TAG = RecordVoiceClipDialog.class.getSimpleName();

	/**
	 * Recording limit in milliseconds: it bounds the loop in RecordAudioTask and is the bar's
	 * maximum while recording.
	 */
	private final static int MAX_AUDIO_LENGHT = 15000;

	private File destinationPath;
	private final TextView status;
	private final TextView seconds;
	private final ProgressBar progressBar;
	private final RecordVoiceClipListener wavListener;
	/**
	 * True only once the file has gone to the listener; while false, dismiss deletes the
	 * recording.
	 */
	private boolean dialogCompleted;
	private RecordAudioTask recordAudioTask;
	private MediaPlayer mediaPlayer;

	/**
	 * Set to destinationPath when a recording task is built, so each new recording overwrites the
	 * same file.
	 */
	private File recordedWav;

	public RecordVoiceClipDialog(Context context, File destinationPath, RecordVoiceClipListener wavListener) {
		super(context);
		this.destinationPath = destinationPath;
		this.wavListener = wavListener;
		dialogCompleted = false;

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.activity_record_wav, null);

		status = (TextView) view.findViewById(R.id.textViewVoiceClipStatus);
		seconds = (TextView) view.findViewById(R.id.textViewVoiceClipSeconds);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBarVoiceClip);

		setTitle(R.string.voice_clip);
		setView(view);

		status.setText(R.string.start_recording);

		// The empty listeners only make the dialog create its buttons; onShow replaces their
		// handling, so a click no longer closes the dialog by default.
		setButton(BUTTON_POSITIVE, getContext().getString(R.string.record_voice_clip), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Neutral to play voice
		setButton(BUTTON_NEUTRAL, getContext().getString(R.string.play_voice_clip), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// negative to cancel
		setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				final Button positive =  getButton(BUTTON_POSITIVE);
				final Button neutral = getButton(BUTTON_NEUTRAL);
				final Button cancel = getButton(BUTTON_NEGATIVE);

				// From here on, the visibility of the three buttons is the dialog's state, and
				// every handler below tests it.
				neutral.setVisibility(View.GONE);

				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					// Record state: start recording, hide Record and turn Cancel into Stop, so the
					// next state reads as Record and Play both hidden.
					if (neutral.getVisibility() == View.GONE && cancel.getVisibility() == View.VISIBLE) {
							positive.setVisibility(View.GONE);
							status.setText(R.string.recording);
							cancel.setText(R.string.stop_recording);
							recordAudioTask = new RecordAudioTask();
							recordAudioTask.execute();
						} else if (neutral.getVisibility() == View.GONE && cancel.getVisibility() == View.GONE) {
							dismiss();
						} else if (neutral.getVisibility() == View.VISIBLE && cancel.getVisibility() == View.VISIBLE) {
							// Hands the file over before dismiss, which would otherwise delete it;
							// with no listener, the clip is not marked completed and is removed.
							if (wavListener != null) {
								dialogCompleted = true;
								wavListener.onRecordCompleted(recordedWav);
							}
							dismiss();
						}
					}
				});

				neutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mediaPlayer == null) {
							startPlaying();
						} else {
							stopPlaying();
						}
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positive.getVisibility() == View.VISIBLE && neutral.getVisibility() == View.GONE) {
							dismiss();
						} else if (positive.getVisibility() == View.GONE && neutral.getVisibility() == View.GONE) {
							// Only signals the task; its onPostExecute then switches to the
							// recorded or error state.
							stopRecording();
						} else if (positive.getVisibility() == View.VISIBLE && neutral.getVisibility() == View.VISIBLE) {
							dismiss();
						}
					}
				});
			}
		});
	}


	@Override
	public void dismiss() {
		// Ends any recording loop and releases any player, so closing mid-recording or
		// mid-playback leaves neither running.
		stopRecording();
		stopPlaying();
		if (!dialogCompleted && recordedWav != null && recordedWav.exists()) {
			recordedWav.delete();
		}
		super.dismiss();
	}

	private void startPlaying() {
		if (recordedWav != null) {
			getButton(BUTTON_NEUTRAL).setText(R.string.stop);
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					// When playback ends on its own, the label and progress bar reset without a
					// click.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlaying();
						}
					});
				} else {
					// Reset returns a reused player to the idle state that setDataSource requires.
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				mediaPlayer.setDataSource(recordedWav.getAbsolutePath());
				mediaPlayer.prepare();
				mediaPlayer.start();
				new PlayProgressBar(mediaPlayer).execute();
			} catch (Exception e) {
				// On failure the player exists but never starts and the label reads Stop, so the
				// next click releases it through stopPlaying.
				e.printStackTrace();
			}
		}
	}

	private void stopPlaying() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			getButton(BUTTON_NEUTRAL).setText(R.string.play_voice_clip);
			progressBar.setProgress(0);
		}
	}

	private void stopRecording() {
		if (recordAudioTask != null) {
			recordAudioTask.cancel();
			recordAudioTask = null;
		}
	}

	private class PlayProgressBar extends AsyncTask<Void, Integer, Void> {

		private MediaPlayer mp;

		public PlayProgressBar(MediaPlayer mp) {
			this.mp = mp;
		}

		@Override
		protected void onPreExecute() {
			if (mp != null) {
				progressBar.setProgress(0);
				progressBar.setMax(mp.getDuration());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (mp != null) {
					// Polls every 100 ms until playback ends; the empty catch also ends the loop
					// if the player is released meanwhile.
					while (mp.isPlaying()) {
						publishProgress(mp.getCurrentPosition());
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar.setProgress(0);
		}
	}

	/**
	 * Returns a negative result on failure and otherwise the recorded length, and onPostExecute
	 * picks the next state from it.
	 */
	private class RecordAudioTask extends AsyncTask<Void, Integer, Integer> {

		private boolean recording;

		public RecordAudioTask() {
			recording = true;
			recordedWav = destinationPath;
		}

		public void cancel() {
			recording = false;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setMax(MAX_AUDIO_LENGHT);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (recordedWav == null) {
				return 0;
			}

			int milliseconds = 0;
			ExtAudioRecorder recorder = null;
			try {
				recorder = ExtAudioRecorder.getUncompressedInstance(16000);
				if (recorder.getState() == ExtAudioRecorder.State.ERROR) {
					return -1;
				}
				recorder.setOutputFile(recordedWav.getAbsolutePath());
				recorder.prepare();
				recorder.start();

				// Trace: the first pass publishes 100 and becomes 200; at the limit it publishes
				// 15000, becomes 15100 and exits. Stopping after three passes returns 400.
				milliseconds = 100;
				while (milliseconds <= MAX_AUDIO_LENGHT && recording) {
					try {
						Thread.sleep(100);
						publishProgress(milliseconds);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					milliseconds+=100;
				}

				recorder.stop();
				recorder.release();
			} catch (Exception e) {
				// The recorder is released and the error state shown, as no usable file was made.
				if (recorder != null) {
					recorder.release();
				}
				return -1;
			}

			// Caps the final overshoot, so a full-length clip reports 15000.
			return milliseconds > MAX_AUDIO_LENGHT ? MAX_AUDIO_LENGHT : milliseconds;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
			seconds.setText((progress[0]/1000) + " s");
		}

		@Override
		protected void onPostExecute(Integer result) {
			Button positive = getButton(BUTTON_POSITIVE);
			Button neutral = getButton(BUTTON_NEUTRAL);
			Button cancel = getButton(BUTTON_NEGATIVE);

			// Zero or more means success: Send, Play and Cancel are shown. On failure Cancel is
			// hidden, which the positive handler reads as the error state that only closes.
			if (result >= 0) {
				progressBar.setProgress(0);
				status.setText(R.string.recorded);
				positive.setText(R.string.send);
				positive.setVisibility(View.VISIBLE);
				neutral.setVisibility(View.VISIBLE);
				cancel.setText(R.string.cancel);
			} else {
				status.setText(R.string.recording_error);
				positive.setText(R.string.ok);
				positive.setVisibility(View.VISIBLE);
				cancel.setVisibility(View.GONE);
			}
		}
	}
}
