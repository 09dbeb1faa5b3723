// Replacement for the mail servers the Gmail and e-mail tabs reach: GreenMail serving POP3/IMAP (plain or TLS with the
// certificate of stubs/server.p12), a way to put messages into an inbox, and a TLS port whose certificate the phone does not
// trust.
package host.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class MailServer {
    private MailServer() {
    }

    /**
     * Starts GreenMail with the given setups (e.g. new ServerSetup(993, "127.0.0.2", "imaps"), or port 0 on 127.0.0.1 for a
     * free port); TLS ones present stubs/server.p12, which the test JVM trusts. Stop it with stop().
     */
    public static GreenMail start(ServerSetup... setups) {
        System.setProperty("greenmail.tls.keystore.file", "stubs/server.p12");
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        GreenMail mail = new GreenMail(setups);
        mail.start();
        return mail;
    }

    /** Puts a message from `from` ("Name <address>" or an address) into the user's inbox, sent and received at `date`. */
    public static void deliver(GreenMail mail, GreenMailUser user, String from, String subject, Date date, boolean seen)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(MimeMessage.RecipientType.TO, user.getEmail());
        message.setSubject(subject);
        message.setSentDate(date);
        message.setText("Text of " + subject);
        message.saveChanges();
        Flags flags = new Flags();
        if (seen) {
            flags.add(Flags.Flag.SEEN);
        }
        mail.getManagers().getImapHostManager().getInbox(user).appendMessage(message, flags, date);
    }

    /**
     * A TLS port on 127.0.0.1 presenting GreenMail's own built-in certificate, which the test JVM does not trust: a mail
     * server with an invalid certificate. A client that accepts the certificate reaches the plain mail port `mailboxPort`
     * on 127.0.0.1 through it. Close the socket to stop it.
     */
    public static ServerSocket untrustedTls(final int mailboxPort) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12");
        keys.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        try {
                            ((SSLSocket) client).startHandshake(); // a client that checks the certificate refuses it
                            Socket mailbox = new Socket("127.0.0.1", mailboxPort);
                            pipe(client, mailbox);
                            pipe(mailbox, client);
                        } catch (IOException e) {
                            client.close();
                        }
                    } catch (IOException e) {
                        // closed server
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** Copies what `from` receives to `to` until `from` ends, then closes `to`. */
    private static void pipe(final Socket from, final Socket to) {
        Thread copy = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side closed
            }
            try {
                to.close();
            } catch (IOException e) {
                // already closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }
}
