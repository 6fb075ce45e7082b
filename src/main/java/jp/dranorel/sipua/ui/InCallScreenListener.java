/*
 * Lists the callbacks an in-call screen implements so call logic can answer or reject calls and
 * update volume, video, speaker, transfer, park, peer and lock state.
 */
package jp.dranorel.sipua.ui;

public interface InCallScreenListener {
	public void answerCall();

	public void rejectCall();

	public void showVolume(int volume);

	public void showVideoView();

	public void setSpeakerBtn(int speaker);

	public void setEnabledCancelCall(boolean enable);

	public void setTransferButton(int state);

	public void setCallPeerUpdatable(boolean enable);

	public void lockOff();
	
	public void resetSlidingDrawers();

	public void setPark(String parkNo, int status);
	
	public void setPark(int keyNo, int status);
}
