package org.dratevan.sip.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.SippPeer;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.provider.TransactionIdentifier;
import org.junit.Test;

/** SUBSCRIBE for the "dialog" event answered by sipp (stubs/sipp/reg.xml), then its NOTIFY. */
public class SippSubscribeTest {

    @Test
    public void subscriptionGetsSuccessAndNotify() throws Exception {
        int port = SippPeer.freePort();
        try (SippPeer sipp = SippPeer.start("reg.xml", port, "-m", "1", "-key", "user", "alice",
                "-key", "pass", "secret", "-key", "realm", "sipp.test", "-key", "qopparam", "")) {
            SipStack.default_transport_protocols = new String[] {"udp"};
            SipProvider sp = new SipProvider("127.0.0.1", 0, false, false, 0, port);
            try {
                final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
                SubscriberDialogListener l = new SubscriberDialogListener() {
                    public void onDlgSubscriptionSuccess(SubscriberDialog sd, int code, String reason, Message resp) {
                        events.add("success " + code);
                    }

                    public void onDlgSubscriptionSuccessLineCtl(SubscriberDialog sd, int code, String reason, Message resp) {
                        events.add("linectl");
                    }

                    public void onDlgSubscriptionFailure(SubscriberDialog sd, int code, String reason, Message resp) {
                        events.add("failure " + code);
                    }

                    public void onDlgSubscribeTimeout(SubscriberDialog sd) {
                        events.add("timeout");
                    }

                    public void onDlgSubscriptionTerminated(SubscriberDialog sd) {
                        events.add("terminated");
                    }

                    public void onDlgNotify(SubscriberDialog sd, NameAddress from, NameAddress to, NameAddress contact,
                            String content_type, String content, String body, Message notify) {
                        events.add("notify " + content_type + " " + content + " "
                                + (body != null && body.contains("<state>confirmed</state>")));
                    }
                };
                SubscriberDialog sd = new SubscriberDialog(sp, "dialog", "", l);
                sp.addSipProviderListener(new TransactionIdentifier("NOTIFY"), sd);
                NameAddress me = new NameAddress("alice@127.0.0.1:" + sp.getPort());
                NameAddress park = new NameAddress("park-key@127.0.0.1:" + port);
                Message req = MessageFactory.createSubscribeRequest(sp, park.getAddress(), park, me, me,
                        sd.getEvent(), sd.getId(), null, null);
                req.setExpiresHeader(new ExpiresHeader(3600));
                sd.subscribe(req);

                String first = events.poll(5, TimeUnit.SECONDS);
                String second = events.poll(5, TimeUnit.SECONDS);
                assertNotNull(second);
                // the NOTIFY may overtake the 200 on loopback
                assertTrue(first + " / " + second, (first + second).contains("success 200"));
                assertTrue(first + " / " + second,
                        (first + second).contains("notify application/dialog-info+xml active;expires=3600 true"));
                assertEquals(0, sipp.waitFor(10));
            } finally {
                sp.halt();
            }
        }
    }
}
