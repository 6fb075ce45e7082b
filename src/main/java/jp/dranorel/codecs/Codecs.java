/*
 * Keeps the process-wide list of audio codecs, orders it by the saved preference, and picks the
 * codec a call uses from an SDP audio description. The static block indexes codecs by name and
 * number, then reorders the list from the saved space-separated number list. check refreshes each
 * codec's setting, marks codecs that failed to load as "never", and initialises the rest. getCodec
 * and getCodec2 parse the audio formats and rtpmap lines into index-aligned vectors. Each returns
 * a Map holding the chosen payload number and codec together with the other matches, so change can
 * switch later.
 */
package jp.dranorel.codecs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.UserAgent;

import org.dratevan.sdp.AttributeField;
import org.dratevan.sdp.MediaField;
import org.dratevan.sdp.SessionDescriptor;

public class Codecs {

	  /**
	   * Order matters: negotiation and getCodecs walk this vector front to back, and the static
	   * block reorders it.
	   */
	  private static final Vector<Codec> codecs = new Vector<Codec>() {
	    {
	      add(new ulaw());
	      add(new SILK8());
	      add(new OPUS());
	    }
	  };

	  /**
	   * These are filled only in the static block, keyed by payload number and by name.
	   */
	  private static final HashMap<Integer, Codec> codecsNumbers;
	  private static final HashMap<String, Codec> codecsNames;

	  static {
	    int size = codecs.size();
	    codecsNumbers = new HashMap<Integer, Codec>(size);
	    codecsNames = new HashMap<String, Codec>(size);
	    for (Codec c : codecs) {
	      codecsNames.put(c.name(), c);
	      codecsNumbers.put(c.number(), c);
	    }

	    // 保存された順にcodecsを並べ替える
	    String codecsWithOrder = MotSettings.Phone.getCodecs();
	    if (TextUtils.isEmpty(codecsWithOrder)) {
	      // When nothing is saved yet, the built-in order ulaw, SILK8, OPUS is handed to
	      // setCodecs.
	      MotSettings.Phone.setCodecs(codecs);
	    } else {
	      // Each listed codec is removed and appended again, so listed codecs end up after
	      // unlisted ones, in saved order. With a saved "103" the list becomes ulaw, OPUS, SILK8.
	      // Unknown numbers and non-numeric tokens are skipped.
	      for (String number : codecsWithOrder.split(" ")) {
	        try {
	          Codec codec = codecsNumbers.get(Integer.parseInt(number));
	          if (codec != null) {
	            codecs.remove(codec);
	            codecs.add(codec);
	          }
	        } catch (Exception e) {
	          // ignore
	        }
	      }
	    }
	  }

	  public static Vector<Codec> getCodecList() {
	    // Returns the live vector, so a caller that modifies it changes the negotiation order.
	    return codecs;
	  }

	  public static Codec get(int number) {
	    return codecsNumbers.get(number);
	  }

	  public static Codec getName(String name) {
	    return codecsNames.get(name);
	  }

	  public static void check() {
	    // The snapshot of every codec's value is taken in pass one, before any preference is
	    // written in this method.
	    HashMap<String, String> defaultMap = new HashMap<String, String>(codecs.size());
	    SharedPreferences pref = MotSettings.getSharedPreferences();
	    SharedPreferences.Editor edit = pref.edit();
	    for (Codec codec : codecs) {
	      codec.update();
	      defaultMap.put(codec.name(), codec.getValue());
	      // この時点ではこのcodecにinitは呼ばれない
	      if (!codec.isLoaded()) {
	        // check codecs errors
	        edit.putString(codec.key(), "never");
	      }
	    }

	    for (Codec codec : codecs) {
	      // This tests the snapshot, not the "never" just written for an unloaded codec. A codec
	      // whose saved setting allowed it is therefore still tried with init here.
	      if (!defaultMap.get(codec.name()).equals("never")) {
	        codec.init();
	        // とりあえずjniがあってロードは成功した
	        if (codec.isLoaded()) {
	          // check codecs errors
	          edit.putString(codec.key(), defaultMap.get(codec.name()));
	          codec.init();
	        } else {
	          codec.fail();
	        }
	      }
	    }

	    // Every write goes through one editor and is committed synchronously at the end.
	    edit.commit();
	    defaultMap.clear();
	  }

	public static List<Integer> getCodecs(boolean isVideo) {
	    List<Integer> codecs_local = new ArrayList<Integer>(codecs.size());
	    for (Codec c : codecs) {
	      c.update();
	      // With isVideo only OPUS instances qualify; otherwise each codec that reports isValid
	      // after update qualifies.
	      if (isVideo ? c instanceof OPUS : c.isValid()) {
	        codecs_local.add(c.number());
	      }
	    }
	    return codecs_local;
	  }

	  // Map#numberとcodec.number()は異なる
	  public static Map getCodec(UserAgent ua) {
	    // Returns null for a null agent, a missing local SDP or audio media, or a transport other
	    // than RTP/AVP or RTP/SAVP.
	    if (ua == null) {
	      return null;
	    }
	    SessionDescriptor localsdp = ua.getLocalSdp();
	    boolean isVideo = ua.isForTransceiver();
	    MediaField media = (localsdp == null ? null : localsdp.getMediaDescriptor("audio").getMedia());
	    if (media == null) {
	      return null;
	    }

	    String transport = media.getTransport();
	    if (!transport.equals("RTP/AVP") && !transport.equals("RTP/SAVP")) {
	      return null;
	    }
	    Vector<String> formats = media.getFormatList();
	    Vector<String> userNames_strict = new Vector<String>(formats.size());
	    Vector<Integer> numbers = new Vector<Integer>(formats.size());
	    Vector<Codec> matchcodecs = new Vector<Codec>(formats.size());
	    // 使用可能なnumberのみ
	    for (String number : formats) {
	      // numbers, userNames_strict and matchcodecs stay index-aligned: a numeric format adds
	      // one slot to each, and a non-numeric format is dropped from all three.
	      try {
	        numbers.add(Integer.parseInt(number));
	        userNames_strict.add("");
	        matchcodecs.add(null);
	      } catch (NumberFormatException e) {
	        // ignore
	      }
	    }

	    for (AttributeField rtpmap : localsdp.getMediaDescriptor("audio").getAttributes("rtpmap")) {
	      String str = rtpmap.getValue();
	      // This skips the first seven characters and keeps the text up to the slash. For the
	      // value "rtpmap:103 SILK/8000" it yields "103 SILK", so payload 103 gets the name
	      // "silk".
	      int slashIndex = str.indexOf("/");
	      if (slashIndex < 7) {
	        continue;
	      }
	      str = str.substring(7, slashIndex);
	      int spaceIndex = str.indexOf(" ");
	      if (spaceIndex < 0) {
	        continue;
	      }
	      try {
	        String name = str.substring(spaceIndex + 1);
	        int index = numbers.indexOf(Integer.parseInt(str.substring(0, spaceIndex)));
	        if (index >= 0) {
	          userNames_strict.set(index, name.toLowerCase());
	        }
	      } catch (NumberFormatException e) {
	        // ignore
	      }
	    }

	    Codec bestMatch = null;
	    // bestIndex starts past every valid index. A lower index means earlier in the SDP format
	    // list, so the SDP's order decides among acceptable codecs.
	    int bestIndex = formats.size() + 1;
	    for (Codec c : codecs) {
	      c.update();
	      // この時点ではこのcodecにdecodeは呼ばれない
	      if (isVideo ? c instanceof OPUS : c.isValid()) {
	        // check userName
	        int index = userNames_strict.indexOf(c.userName().toLowerCase());
	        // A name match records the codec. If it is the earliest so far it takes the lead and
	        // skips the number check; otherwise it falls through to the number check.
	        if (index >= 0) {
	          matchcodecs.set(index, c);
	          if (bestMatch == null || index < bestIndex) {
	            bestMatch = c;
	            bestIndex = index;
	            continue;
	          }
	        }

	        // check number
	        index = numbers.indexOf(c.number());
	        // A number counts only for a format with no rtpmap name. For example, format 103 named
	        // "opus" can never match SILK8 by its number 103.
	        if (index < 0 || !userNames_strict.elementAt(index).equals("")) {
	          // unmatch
	          continue;
	        }
	        matchcodecs.set(index, c);

	        // if this codec's index is less than previous matched codec, use this
	        if (bestMatch == null || index < bestIndex) {
	          bestMatch = c;
	          bestIndex = index;
	        }
	      }
	    }

	    // The Map keeps the aligned vectors so that change can move to any other format that
	    // matched.
	    return (bestMatch == null ? null : new Map(numbers.elementAt(bestIndex), bestMatch, numbers,
	        matchcodecs));
	  }


	  
	  /**
	   * Parses the remote SDP the same way as getCodec, returning null when there is no audio
	   * media or the transport is neither RTP/AVP nor RTP/SAVP.
	   */
	  public static Map getCodec2(SessionDescriptor remotedsdp, boolean isVideo) {
	    MediaField media = (remotedsdp.getMediaDescriptor("audio") == null ? null
	        : remotedsdp.getMediaDescriptor("audio").getMedia());
	    if (media == null) {
	      return null;
	    }

	    String transport = media.getTransport();
	    if (!transport.equals("RTP/AVP") && !transport.equals("RTP/SAVP")) {
	      return null;
	    }

	    Vector<String> formats = media.getFormatList();
	    Vector<String> userNames_strict = new Vector<String>(formats.size());
	    Vector<Integer> numbers = new Vector<Integer>(formats.size());
	    Vector<Codec> matchcodecs = new Vector<Codec>(formats.size());
	    // 使用可能なnumberのみ
	    for (String number : formats) {
	      try {
	        numbers.add(Integer.parseInt(number));
	        userNames_strict.add("");
	        matchcodecs.add(null);
	      } catch (NumberFormatException e) {
	        // ignore
	      }
	    }

	    for (AttributeField rtpmap : remotedsdp.getMediaDescriptor("audio").getAttributes("rtpmap")) {
	      String str = rtpmap.getValue();
	      int slashIndex = str.indexOf("/");
	      if (slashIndex < 7) {
	        continue;
	      }
	      str = str.substring(7, slashIndex);
	      int spaceIndex = str.indexOf(" ");
	      if (spaceIndex < 0) {
	        continue;
	      }
	      try {
	        String name = str.substring(spaceIndex + 1);
	        int index = numbers.indexOf(Integer.parseInt(str.substring(0, spaceIndex)));
	        if (index >= 0) {
	          userNames_strict.set(index, name.toLowerCase());
	        }
	      } catch (NumberFormatException e) {
	        // ignore
	      }
	    }

	    int bestIndex = formats.size() + 1;
	    Codec bestMatch = null;
	    // The first acceptable codec in this list's order wins and the loop stops, so local order
	    // decides over the SDP's order, and matchcodecs holds only that codec. With formats "0
	    // 103" and SILK8 listed before the codec for 0, SILK8 is picked at index 1.
	    for (Codec c : codecs) {
	      if (isVideo ? c instanceof OPUS : c.isValid()) {
	        // check userName
	        int index = userNames_strict.indexOf(c.userName().toLowerCase());
	        if (index >= 0) {
	          matchcodecs.set(index, c);
	        } else {
	          // check number
	          index = numbers.indexOf(c.number());
	          if (index >= 0 && userNames_strict.elementAt(index).equals("")) {
	            matchcodecs.set(index, c);
	          } else {
	            // unmatch
	            continue;
	          }
	        }

	        bestIndex = index;
	        bestMatch = c;
	        break;
	      }
	    }

	    return (bestMatch == null ? null : new Map(numbers.elementAt(bestIndex), bestMatch, numbers, matchcodecs));
	  }


	  // 使用可能な唯一のcodecとその設定を保持するのに使う
	  public static class Map { // Should be Map<Integer, Codec> .. sort of
	    /**
	     * number is the SDP payload number, which can differ from codec.number(). numbers and
	     * codecs are the aligned per-format vectors, with null where nothing matched.
	     */
	    public int number;
	    public Codec codec;
	    Vector<Integer> numbers;
	    Vector<Codec> codecs;

	    Map(int number, Codec codec, Vector<Integer> numbers, Vector<Codec> codecs) {
	      this.number = number;
	      this.codec = codec;
	      this.numbers = numbers;
	      this.codecs = codecs;
	    }

	    /**
	     * Closes the current codec and switches to the one matched for this payload number,
	     * without opening it. If the number was not offered or had no match, it returns false and
	     * changes nothing.
	     */
	    public boolean change(int number) {
	      int index = numbers.indexOf(number);
	      if (index >= 0 && codecs.elementAt(index) != null) {
	        codec.close();
	        this.number = number;
	        codec = codecs.elementAt(index);
	        return true;
	      }
	      return false;
	    }

	    @Override
	    public String toString() {
	      return "Codecs.Map"+" { "+number+": "+codec+"}";
	    }
	  }
	  
}
