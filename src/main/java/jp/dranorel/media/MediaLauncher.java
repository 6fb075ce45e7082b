/*
 * Contract for a call's media controller: start, stop and release the media, plus mute, speaker,
 * Bluetooth, DTMF and volume controls.
 */
package jp.dranorel.media;

public interface MediaLauncher {

	public boolean startMedia();

	public boolean stopMedia();

	public boolean releaseMedia();

	public boolean muteMedia();

	public boolean isMute();

	public int speakerMedia(int speaker);

	public void bluetoothMedia();

	public boolean sendDTMF(char c);

	public void cancelStartMedia();

	public void setVolume(int incall, boolean ring);

}
