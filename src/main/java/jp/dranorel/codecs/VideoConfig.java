/*
 * Constants for video calls: frame sizes, encoding names with a 90000 Hz clock, H.264 SDP
 * parameters, bit rates, frame rates, RTP payload types, a local port and RTP packet limits. Two
 * helpers turn a codec number from 1 to 4 into a payload type or an encoding name.
 */
package jp.dranorel.codecs;

public class VideoConfig {

  public static final String SEP = " ";

  public static final String RESOLUTION_NONE = "NONE";
  public static final String RESOLUTION_QCIF = "QCIF";
  public static final String RESOLUTION_QVGA = "QVGA";

  public static final int VIDEO_WIDTH_VGA = 640;
  public static final int VIDEO_HEIGHT_VGA = 480;
  public static final int VIDEO_WIDTH_QVGA = 320;
  public static final int VIDEO_HEIGHT_QVGA = 240;
  public static final int VIDEO_WIDTH_CIF = 352;
  public static final int VIDEO_HEIGHT_CIF = 288;
  public static final int VIDEO_WIDTH_QCIF = 176;
  public static final int VIDEO_HEIGHT_QCIF = 144;

  public static final String VIDEO_H264 = "H264";
  public static final String VIDEO_H263_1998 = "H263-1998";
  public static final String VIDEO_H263_2000 = "H263-2000";
  public static final String VIDEO_MPEG4 = "MP4V-ES";

  public static final int BIT_RATE_QCIF = 320000;
  public static final int BIT_RATE_QVGA = 384000;
  public static final int FPS_QCIF = 20;
  public static final int FPS_QVGA = 20;
  public static final int LEVEL_QCIF = 4;
  public static final int LEVEL_QVGA = 6;

  /**
   * This field and the payload types, port and other encoding strings below are not final, so
   * other code may reassign them at run time.
   */
  public static  String H264 = VIDEO_H264+"/90000";
  public static final String CODEC_NAME = "h264";
  public static final String CODEC_PARAMS = "profile-level-id=428014;packetization-mode=0";
  public static final int CLOCK_RATE = 90000;

  public static  int RTP_H264_PAYLOADTYPE = 99;
  public static int RTP_H263_PAYLOADTYPE = 98;

  public static  int LOCAL_PORT = 21070;


  public static String H263_1998 = VIDEO_H263_1998+"/90000";
  public static String H263_2000 = VIDEO_H263_2000+"/90000";

  public static String MP4V_ES = VIDEO_MPEG4+"/90000";


  public static final int RTP_PACKET_MAX_SIZE = 1400;
  public static final int RTP_PACKET_BUFFER_NUM = 6;

  /**
   * Maps 1 to RTP_H263_PAYLOADTYPE and 2, 3 or 4 to RTP_H264_PAYLOADTYPE, reading the fields'
   * current values; any other number gives 0.
   */
  public static int getVideoAvp(int codecnum) {
    int avp = 0;

    switch (codecnum) {
      case 1:
        avp = RTP_H263_PAYLOADTYPE;
        break;

      case 2:
      case 3:
      case 4:
        // The last case needs no break because the switch ends here.
        avp = RTP_H264_PAYLOADTYPE;
    }

    return avp;
  }

  /**
   * Maps 1 to "MP4V-ES" and 2, 3 or 4 to "H264"; any other number gives an empty string.
   */
  public static String getVideoName(int codecnum) {
    String name = "";
    switch (codecnum) {
      case 1:
        name = "MP4V-ES";
        break;

      case 2:
      case 3:
      case 4:
        name = "H264";
    }

    return name;
  }


  /**
   * There is only one constant, H264_ENCODER.
   */
  public enum VideoEncoder {
    H264_ENCODER,
  }
}
