/*
 * Commands the Java side can send to the video-call page: joining, leaving, toggling audio or
 * video, resizing, and switching the server URL.
 */
package jp.dranorel.openvidu.Interface;

public interface VideoInterface {
    void joinSession(String sessionId, String token, boolean audio, boolean video, boolean isUserCallGroup);
    void leaveSession();
    void onOffAudio();
    void onOffVideo();
    void setLayout();
    void removeMyConnectionUI(String id);
    void hiddenVideoDetail();
    void setSizeVideo(String size);
    void acceptCall(String usercall);
    void leaveSessionCreate();
    void changeUrlServer(String urlServer);
}
