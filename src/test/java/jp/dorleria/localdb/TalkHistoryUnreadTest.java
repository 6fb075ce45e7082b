package jp.dorleria.localdb;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;

/** Talks stored locally and the unread total the home badge shows. */
@RunWith(RobolectricTestRunner.class)
public class TalkHistoryUnreadTest {

    @org.junit.Before
    public void setUp() {
        jp.dorleria.ChatStub.freshChatDb();
    }

    /**
     * A batch keeps every talk newer than its stored copy (an older one is skipped, not the whole
     * batch); the unread total is the sum over the account's talks only.
     */
    @Test
    public void savedTalksAndUnreadTotal() {
        DorleriaDBUtils.saveTalkHistory(new TalkHistory(0, "u2", "user", "newest", 300L, 4));
        DorleriaDBUtils.saveTalkHistoryList(Arrays.asList(
                new TalkHistory(0, "u2", "user", "stale", 100L, 9),
                new TalkHistory(0, "g1", "group", "hello group", 200L, 2)));
        DorleriaDBUtils.saveTalkHistory(new TalkHistory(1, "c1", "user", "cloud", 200L, 5));

        assertEquals("newest", DorleriaDBUtils.getTalkHistory(0, "u2").getLastMessage());
        assertEquals("hello group", DorleriaDBUtils.getTalkHistory(0, "g1").getLastMessage());
        assertEquals(6, DorleriaUtils.updateUnreadCnt(0));
        assertEquals(6, DranoRelApp.getUnreadCnt(0));

        DorleriaDBUtils.deleteTalkHistory(0, "u2");
        assertEquals(2, DranoRelApp.getUnreadCnt(0));
    }

    /** Deleting a talk leaves the other account's talk with the same id. */
    @Test
    public void deletedTalkStaysInTheOtherAccount() {
        DorleriaDBUtils.saveTalkHistory(new TalkHistory(0, "u2", "user", "pbx", 100L, 0));
        DorleriaDBUtils.saveTalkHistory(new TalkHistory(1, "u2", "user", "cloud", 100L, 0));

        DorleriaDBUtils.deleteTalkHistory(0, "u2");
        assertEquals("cloud", DorleriaDBUtils.getTalkHistory(1, "u2").getLastMessage());
    }

    /** A one-line preview shows a text's body and names any other kind. */
    @Test
    public void previewTextByMessageType() {
        assertEquals("hi", DorleriaUtils.getTextToMessageType("text", "hi"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.msgtype_image),
                DorleriaUtils.getTextToMessageType("image", "ignored"));
        assertEquals("doc.pdf", DorleriaUtils.getTextToMessageType("pdf", "doc.pdf"));
        assertEquals(DranoRelApp.getInstance().getString(jp.dranorel.R.string.unknown),
                DorleriaUtils.getTextToMessageType("hologram", null));
    }
}
