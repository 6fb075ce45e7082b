package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dratevan.sip.SippPeer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.mivero.StubServer;
import jp.dorleria.couchdb.CouchDB;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.ui.Receiver;

/**
 * A PDF message opened from the wall in PDFViewerActivity and sent as fax mail, with a cover letter
 * that CoverLetterActivity downloads from the registered PBX's web interface (stubs/servers/pbxweb),
 * to the fax mail SMTP server (stubs/servers/faxmail); the PBX registrar is sipp.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

    /**
     * A minimal one-page PDF as text, written out as ASCII bytes by pdf().
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    private ChatStub mStub;
    private StubServer mPbx;
    private SippPeer mSipp;
    private StubServer mSmtp;
    private File mMailDir;

    @Before
    public void setUp() throws Exception {
        mStub = ChatStub.startFresh();
        mPbx = new StubServer("pbxweb", "PBXWEB_PORT");
        // The PBX stub answers this path with PNG bytes; the id 01 and title Urgent come back
        // later in the mail subject and the cover letter label.
        mPbx.send("/stub/faxheader?id=01&title=Urgent", "cover image", "Content-Type", "image/png");
        mMailDir = Files.createTempDirectory("faxmail").toFile();
        // The SMTP stub writes each mail as a .eml file, and its envelope as .json, into mMailDir.
        mSmtp = new StubServer("faxmail", "smtp_server.py", "FAXMAIL_STUB_PORT", "FAXMAIL_STUB_DIR", mMailDir.getPath());
        // Points the app's fax SMTP settings at the stub's port; commit() writes them before the
        // app reads them.
        MotSettings.getSharedPreferences().edit().putString("fax_smtpServer", "127.0.0.1")
                .putString("fax_smtpServerPort", String.valueOf(mSmtp.port))
                .putString("fax_smtpUserId", "fax@example.com").putString("fax_smtpPassword", "pw").commit();

        // line 1 registered at the PBX (sipp's registrar), whose web interface is the pbxweb stub
        int sipPort = SippPeer.freePort();
        // sipp plays the registrar from reg.xml on a free port, with the digest user, password,
        // realm and qop as keys.
        mSipp = SippPeer.start("reg.xml", sipPort, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        // Halts any running engine so the new account settings are read on register.
        EngineTestSupport.haltEngine();
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setDomain(1, "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, sipPort);
        MotSettings.Phone.setAccountEnable(1, true);
        MotSettings.Phone.setHttpProtocol(1, "http");
        MotSettings.Phone.setHttpPort(1, mPbx.port);
        Receiver.engine().register();
        EngineTestSupport.await("registration", () -> Receiver.engine().isRegisterSucceed(1));
    }

    @After
    public void tearDown() throws Exception {
        // The engine is halted before sipp closes, then the other servers stop.
        EngineTestSupport.haltEngine();
        mSipp.close();
        mSmtp.stop();
        mPbx.close();
        mStub.stop();
    }

    /** The one fax mail the stub holds, once it has arrived. */
    private String mail() throws Exception {
        // Waits for exactly one .eml; ISO-8859-1 maps every byte to a char, so headers can be
        // searched whatever the encoding.
        ChatStub.waitFor(() -> mMailDir.list((d, n) -> n.endsWith(".eml")).length == 1);
        File eml = mMailDir.listFiles((d, n) -> n.endsWith(".eml"))[0];
        return new String(Files.readAllBytes(eml.toPath()), StandardCharsets.ISO_8859_1);
    }

    private File pdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        // Rewrites doc.pdf on each call, so each test starts from the same bytes.
        Files.write(pdf.toPath(), PDF.getBytes(StandardCharsets.US_ASCII));
        return pdf;
    }

    /** A PDF shared from another app goes through the chat start to the viewer and to the user's fax group. */
    @Test
    public void sharedPdfIsFaxedThroughTheFaxGroup() throws Exception {
        ChatStub.login("201", "pw-a");
        // A group in the "fax" category; the viewer sends through it, so the subject carries G:
        // and this group's id.
        String groupId = mStub.post(ChatStub.appToken(), "createGroup", new JSONObject().put("name", "Fax in")
                .put("category_name", "fax")).getString("_id");
        // A share of the file's URI typed as application/pdf, as another app would send it.
        Intent share = new Intent(Intent.ACTION_SEND).setDataAndType(android.net.Uri.fromFile(pdf()), "application/pdf");
        Authentication start = Robolectric.buildActivity(Authentication.class, share).setup().get();
        // The chat start forwards the share straight to PDFViewerActivity.
        Intent open = shadowOf(start).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), open.getComponent().getClassName());
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
        ((EditText) viewer.findViewById(R.id.etFaxSendTo)).setText("0355550000");
        viewer.findViewById(R.id.btnSend).performClick();

        String mail = mail();
        assertTrue(mail, mail.contains("Subject: 0355550000 G:" + groupId));
    }

    @Test
    public void pdfMessageIsSentAsFaxMailWithCoverLetter() throws Exception {
        String aId = ChatStub.login("201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        // Uploaded as the app's user A, giving the file id that B's message refers to.
        String fileId = CouchDB.uploadFile(0, pdf().getPath());
        // B sends A a pdf-type message pointing at the uploaded file.
        mStub.post(b.getString("token"), "sendMessageToUser", new JSONObject().put("to_user_id", aId)
                .put("message_type", "pdf").put("message_target_type", "user").put("body", "doc.pdf")
                .put("pdf_file_id", fileId).put("created", 1700000000L));

        // A's wall with B: the PDF message's icon opens the viewer
        String bId = b.getJSONObject("user").getString("_id");
        // Sets B as the wall's other user before the wall opens.
        DranoRelApp.getUsersManagement().setToUser(0, CouchDB.findUserById(0, bId));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallActivity.class).putExtra("to_user_id", bId);
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        ListView list = (ListView) wall.findViewById(R.id.lvWallMessages);
        ChatStub.waitFor(() -> list.getAdapter().getCount() == 1);
        // The icon on a message to the user opens the viewer through a plain startActivity.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivForLocationOrVoiceToMe).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();

        // the cover letter: downloaded from the PBX, picked, kept
        viewer.findViewById(R.id.tvCoverLetter).performClick();
        ShadowActivity.IntentForResult cover = shadowOf(viewer).getNextStartedActivityForResult();
        CoverLetterActivity letters = Robolectric.buildActivity(CoverLetterActivity.class, cover.intent).setup().get();
        // Download fetches the cover letter from the PBX web stub.
        letters.findViewById(R.id.btnDownload).performClick();
        Spinner spinner = (Spinner) letters.findViewById(R.id.spSelectCoverLetter);
        // The test picks index 1 once the spinner holds two entries.
        ChatStub.waitFor(() -> spinner.getAdapter().getCount() == 2);
        spinner.setSelection(1);
        letters.findViewById(R.id.btnSave).performClick();
        shadowOf(viewer).receiveResult(cover.intent, shadowOf(letters).getResultCode(), shadowOf(letters).getResultIntent());
        // The label now carries the title Urgent from the cover letter.
        assertTrue(((TextView) viewer.findViewById(R.id.tvCoverLetter)).getText().toString().contains("Urgent"));

        ((EditText) viewer.findViewById(R.id.etFaxSendTo)).setText("0355550000");
        // Send may be enabled only after the number and cover letter are set, so the test waits
        // for it.
        ChatStub.waitFor(() -> viewer.findViewById(R.id.btnSend).isEnabled());
        viewer.findViewById(R.id.btnSend).performClick();

        String mail = mail();
        // For a user sender the subject is the number, U: with A's id, then the cover letter id
        // 01.
        assertTrue(mail, mail.contains("Subject: 0355550000 U:" + aId + " 01"));
        assertTrue(mail, mail.contains(".pdf"));
        File envelope = mMailDir.listFiles((d, n) -> n.endsWith(".json"))[0];
        // The SMTP envelope's user is the fax login set in setUp.
        assertEquals("fax@example.com", new JSONObject(new String(Files.readAllBytes(envelope.toPath()))).getString("user"));
    }
}
