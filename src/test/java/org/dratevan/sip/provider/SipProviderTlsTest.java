package org.dratevan.sip.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.dratevan.net.IpAddress;
import org.dratevan.net.SocketAddress;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.junit.Test;

/** TLS: "tls" selects TCP with an SSLSocket to the outbound proxy; the request and answer cross it. */
public class SipProviderTlsTest {

    @Test
    public void registerCrossesTlsConnection() throws Exception {
        File ks = new File("target/sip-tls-test.p12");
        if (!ks.exists()) {
            File keytool = new File(System.getProperty("java.home"), "bin/keytool");
            assumeTrue(keytool.canExecute());
            Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "pbx", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit")
                    .redirectErrorStream(true).start();
            assertEquals(0, p.waitFor());
        }
        char[] pw = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext saved = SSLContext.getDefault();
        SSLContext.setDefault(ctx);

        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        Thread pbx = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) in.read());
                }
                Message req = new Message(head.toString());
                got.add(req.getViaHeader().getProtocol());
                OutputStream out = s.getOutputStream();
                out.write(MessageFactory.createResponse(req, 200, null, "t1").toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(500);
            } catch (Exception e) {
                got.add("server: " + e);
            }
        });
        pbx.start();

        String[] savedProto = SipStack.default_transport_protocols;
        SipStack.default_transport_protocols = new String[] {"tcp"};
        SipProvider sp = new SipProvider("127.0.0.1", 0, false, false, 0, server.getLocalPort());
        try {
            sp.setOutboundProxy(new SocketAddress(IpAddress.getByName("127.0.0.1"), server.getLocalPort()), "127.0.0.1");
            assertEquals("tls", sp.getDefaultTransport());
            final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
            NameAddress me = new NameAddress("alice@127.0.0.1");
            Message reg = MessageFactory.createRegisterRequest(sp, me, me, me, null, null);
            new TransactionClient(sp, reg, new TransactionClientListener() {
                public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
                }

                public void onTransSuccessResponse(TransactionClient tc, Message resp) {
                    codes.add(resp.getStatusLine().getCode());
                }

                public void onTransFailureResponse(TransactionClient tc, Message resp) {
                    codes.add(resp.getStatusLine().getCode());
                }

                public void onTransTimeout(TransactionClient tc) {
                    codes.add(408);
                }
            }, 5000).request();
            assertEquals("TLS", got.poll(5, TimeUnit.SECONDS));
            Integer code = codes.poll(5, TimeUnit.SECONDS);
            assertNotNull(code);
            assertEquals(200, (int) code);
        } finally {
            sp.halt();
            server.close();
            SipStack.default_transport_protocols = savedProto;
            SSLContext.setDefault(saved);
        }
    }
}
