/*
 * Plays the 16-bit PCM delivered by the Spotify player through one streaming AudioTrack, rebuilt
 * whenever the sample rate or channel count changes. The kept format fields and the volume outlive
 * each track, so a replacement starts at the volume last set. Pause, resume and stop act on the
 * current track and do nothing before the first data arrives.
 */
package com.nordanix.gtspotifyplugin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.spotify.sdk.android.player.AudioController;

/**
 * Plays the PCM that the Spotify player delivers through an AudioTrack. The volume set is kept,
 * so a track made later starts with it.
 */
public class GtAudioTrackController implements AudioController {

	private AudioTrack audioTrack = null;
	/**
	 * Format of the current track, compared with each delivery to decide whether a new track is
	 * needed.
	 */
	private int sampleRate = 0;
	private int channels = 0;
	private float volume = 1.0f;

	public void setVolume(float volume) {
		this.volume = volume;
		if (audioTrack != null) {
			audioTrack.setStereoVolume(volume, volume);
		}
	}

	@Override
	public int onAudioDataDelivered(byte[] pcm, int length, int sampleRate, int channels) {
		// A new format needs a new track.
		if (audioTrack == null || this.sampleRate != sampleRate || this.channels != channels) {
			// Releases the old track before a new one is made.
			stop();
			// Any channel count other than 1 is played as stereo.
			int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, length), AudioTrack.MODE_STREAM);
			this.sampleRate = sampleRate;
			this.channels = channels;
			audioTrack.setStereoVolume(volume, volume);
			audioTrack.play();
		}
		// Returns what AudioTrack.write returns: the number of bytes written, or a negative error
		// code.
		return audioTrack.write(pcm, 0, length);
	}

	@Override
	public void onAudioPaused() {
		if (audioTrack != null) {
			audioTrack.pause();
		}
	}

	@Override
	public void onAudioResumed() {
		if (audioTrack != null) {
			audioTrack.play();
		}
	}

	@Override
	public void stop() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}
}
