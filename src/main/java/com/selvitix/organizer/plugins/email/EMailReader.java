/*
 * Background task that rebuilds one widget's cached list of inbox messages. It reads mail either
 * through JavaMail (POP3 or IMAP, optionally over SSL) or through Exchange Web Services. The
 * constructor builds the JavaMail session only for POP and IMAP. doInBackground loads the widget's
 * previous cache, picks a row limit, calls the reader for the configured protocol, and saves the
 * rebuilt list. Both readers append rows to the shared newCache and add to numberOfNotifies; on
 * most login or connection errors they save an error row themselves and return false, so
 * doInBackground saves nothing more. For JavaMail, rows whose UID already sits in oldCache are
 * reused rather than rebuilt.
 */
package com.selvitix.organizer.plugins.email;

import android.content.Context;
import android.os.AsyncTask;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.util.MailSSLSocketFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLHandshakeException;

import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.EmailMessage;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WellKnownFolderName;

/**
 * Takes the app widget id as its Integer parameter and returns nothing; its results reach the
 * widget through the saved cache.
 */
public class EMailReader extends AsyncTask<Integer, Void, Void> {

    private static final String LOG_TAG = EMailReader.class.getSimpleName();

    /**
     * JavaMail store names; javaMailProtocol is compared with the two IMAP names to choose IMAP
     * behavior, while the POP3-over-SSL name is built by appending "s".
     */
    private static final String secureIMAP = "imaps";
    private static final String defIMAP = "imap";
    private static final String defPOP = "pop3";

    private String user;
    private String password;
    private String mailhost;

    private Context context;
    /**
     * Rows from the previous refresh, set only when that cache holds real data; readJavaMail
     * removes each row it reuses.
     */
    private List<WidgetDataMulti> oldCache;
    /**
     * Rows built during this run by either reader, including any error row.
     */
    private List<WidgetDataMulti> newCache = new ArrayList<>();
    private String prefix = null;

    private Session session;
    private final ConfigActivityEMail.Protocol mMailProtocol;
    private String javaMailProtocol;
    private boolean mUseSSL;
    private Store store = null;
    private Folder folder = null;
    /**
     * Unread (IMAP, EWS) or recent (POP3) messages counted this run; reset to zero whenever an
     * error row is saved.
     */
    private int numberOfNotifies = 0;

    /**
     * For EWS, prepareJavaMailParams is skipped, so session and javaMailProtocol stay null and
     * only the EWS reader may run.
     */
    public EMailReader(String user,
                       String password,
                       Context context,
                       int aProtocol,
                       String port, String host,
                       String prefix,
                       boolean ssl,
                       boolean untrusted) {
        this.user = user;
        this.password = password;
        this.mailhost = host;
        this.context = context;
        this.prefix = prefix;
        mMailProtocol = ConfigActivityEMail.Protocol.getById(aProtocol);
        if (mMailProtocol == ConfigActivityEMail.Protocol.POP
                || mMailProtocol == ConfigActivityEMail.Protocol.IMAP) {
            prepareJavaMailParams(aProtocol, port, ssl, untrusted);
        }
        // Read by the EWS reader to choose https or http.
        mUseSSL = ssl;
    }

    /**
     * aProtocol 1 maps to imap and any other value to pop3, and ssl appends "s". For example, (1,
     * ssl) gives "imaps", so every key below reads "mail.imaps...". mailhost must already be set,
     * since the host property is read from it.
     */
    private void prepareJavaMailParams(int aProtocol, String port, boolean ssl, boolean untrusted) {
        javaMailProtocol = aProtocol == 1 ? defIMAP : defPOP;
        javaMailProtocol = ssl ? javaMailProtocol + "s" : javaMailProtocol;
        // 15 seconds in milliseconds, used below for the read, connection and pool timeouts.
        int timeout = 15*1000;
        Properties props = new Properties();
        // With SSL, sockets come from the standard SSL factory on the configured port, and falling
        // back to plain sockets is turned off.
        if (ssl) {
            props.put("mail." + javaMailProtocol + ".socketFactory.port", port);
            props.put("mail." + javaMailProtocol + ".socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            props.put("mail." + javaMailProtocol + ".socketFactory.fallback", "false");
            // With "ignore untrusted CA" checked, a factory that trusts every server certificate
            // takes the place of the class above.
            if (untrusted) {
                try {
                    MailSSLSocketFactory trustAll = new MailSSLSocketFactory();
                    trustAll.setTrustAllHosts(true);
                    props.put("mail." + javaMailProtocol + ".socketFactory", trustAll);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        props.setProperty("mail.store.protocol", javaMailProtocol);
        props.setProperty("mail." + javaMailProtocol + ".host", mailhost);
        props.put("mail." + javaMailProtocol + ".auth", "true");
        props.put("mail." + javaMailProtocol + ".port", port);
        // quitwait false lets close return without waiting for the server's reply to QUIT;
        // decodetext.strict false lets JavaMail decode encoded words that are not separated by
        // whitespace.
        props.setProperty("mail." + javaMailProtocol + ".quitwait", "false");
        props.setProperty("mail.mime.decodetext.strict", "false");

        props.setProperty("mail."+javaMailProtocol+".timeout", ""+timeout);
        props.setProperty("mail."+javaMailProtocol+".connectionpooltimeout", ""+timeout);
        props.setProperty("mail."+javaMailProtocol+".connectiontimeout", ""+timeout);
        session = Session.getInstance(props);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // The first parameter is the app widget id; further values are ignored.
        int appWidgetId = params[0];
        CachedDataMulti oldCachedDataMulti = null;
        boolean oldData = false;
        oldCachedDataMulti = CachedDataMulti.getData(prefix, context, appWidgetId);
        // With no usable previous cache (missing, empty, or whose first row is an error), a
        // loading row is saved at once and an empty container replaces the old one. oldCache then
        // stays null, so every message is treated as new.
        if (oldCachedDataMulti == null || oldCachedDataMulti.getData() == null
                || oldCachedDataMulti.getData().size() == 0
                || oldCachedDataMulti.getData().get(0).error_code != 0) {
            CachedDataMulti tmpData = new CachedDataMulti(
                    SOWEMailPlugin.getLoadingDataMulti(context), 0, prefix, 3);
            CachedDataMulti.saveData(tmpData, context, appWidgetId);
            oldCachedDataMulti = new CachedDataMulti(new ArrayList<WidgetDataMulti>(), 0, prefix, 3);
        } else if (!context.getString(R.string.loading_message).equals(
                oldCachedDataMulti.getData().get(0).res_str)
                && oldCachedDataMulti.getData().get(0).error_code == 0) {
            // Old rows are reused only when the first row is neither an error nor the loading
            // message; oldData then lets readJavaMail keep that cache on a plain server error.
            // When the first row is the loading message, neither branch runs: oldCache stays null
            // and oldData false.
            oldCache = oldCachedDataMulti.getData();
            oldData = true;
        }

        // Row limit: Constants.MAX_ROWS, or 4 for widgets the provider reports as x1.
        int numberOfMessagesTmp = Constants.MAX_ROWS;
        if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context))
            numberOfMessagesTmp = 4;

        boolean readSuccess = false;

        if (mMailProtocol == ConfigActivityEMail.Protocol.EXCHANGE_EWS) {
            readSuccess = readExchangeMail(numberOfMessagesTmp, appWidgetId);
        } else if (mMailProtocol == ConfigActivityEMail.Protocol.POP
                || mMailProtocol == ConfigActivityEMail.Protocol.IMAP)
        {
            readSuccess = readJavaMail(appWidgetId, oldData, numberOfMessagesTmp);
            // The store is closed after the read, whether or not it succeeded; errors from close
            // are ignored.
            if (store != null) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    //nothing
                }
            }
        }

        // On failure nothing more is saved here: the readers have already saved an error row or
        // left the earlier cache in place.
        if (readSuccess) {
            oldCachedDataMulti.setData(newCache);
            oldCachedDataMulti.setNumberOfNotify(numberOfNotifies);
            // An empty result gets one placeholder row, with show_time 0, saying the inbox is
            // empty.
            if (newCache.size() == 0) {
                WidgetDataMulti tmpData = new WidgetDataMulti();
                tmpData.res_str = context.getString(R.string.empty_gmail_log_msg);
                tmpData.show_time = 0;
                newCache.add(tmpData);
            }
            // Rows are ordered with ComparatorWidgetData before saving.
            Collections.sort(newCache, new ComparatorWidgetData());
            CachedDataMulti cachedData = new CachedDataMulti(
                    newCache, numberOfNotifies, prefix, 3);
            numberOfNotifies = 0;
            // Saves the container loaded or created at the start, which now holds newCache and the
            // notify count.
            CachedDataMulti.saveData(oldCachedDataMulti, context, appWidgetId);
        }
        return null;
    }

    /**
     * Connects, opens INBOX and takes at most numberOfMessagesTmp of the highest-numbered
     * messages, then builds a row for each. Returns true only after every message is processed.
     * Otherwise returns false, having saved an error row on login or provider errors, and on other
     * messaging errors when there is no old data.
     */
    private boolean readJavaMail(int appWidgetId, boolean oldData, int numberOfMessagesTmp) {
        boolean success = false;
        Message[] messages = null;
        try {
            store = session.getStore(javaMailProtocol);
            store.connect(mailhost, user, password);
            if (javaMailProtocol.equals(defIMAP) || javaMailProtocol.equals(secureIMAP)) {
                folder = store.getFolder("INBOX");
            } else {
                folder = store.getFolder("INBOX");
            }
            // Opened read-only, so nothing here writes to the folder.
            folder.open(Folder.READ_ONLY);

            // Message numbers run from 1 to the count, and this picks the last
            // numberOfMessagesTmp. For example, 50 messages with a limit of 10 gives 41 to 50; 6
            // messages gives 1 to 6.
            int stFrom = folder.getMessageCount() < numberOfMessagesTmp ? 1 : folder.getMessageCount()
                    - numberOfMessagesTmp + 1;
            int stTo = folder.getMessageCount();

            if (javaMailProtocol.equals(defIMAP) || javaMailProtocol.equals(secureIMAP)) {
                int tmp = 0;

                // Only IMAP gives an unread count; for POP3, setSeenFlag does the counting
                // instead.
                tmp = folder.getUnreadMessageCount();
                numberOfNotifies += tmp;
            }
            messages = folder.getMessages(stFrom, stTo);
            // Fetches the UIDs of all chosen messages in one request for the getUID calls below.
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(messages, fp);
        } catch (AuthenticationFailedException e) {
            WidgetDataMulti tmpData = new WidgetDataMulti();
            tmpData.res_str = context.getString(R.string.error_gmail_authentication_failed_message);
            tmpData.error_code = 1;
            newCache.add(tmpData);
            numberOfNotifies = 0;
            CachedDataMulti cachedData = new CachedDataMulti(
                    newCache, numberOfNotifies, prefix, 1);
            CachedDataMulti.saveData(cachedData, context, appWidgetId);
            return false;
        } catch (NoSuchProviderException e) {
            WidgetDataMulti tmpData = new WidgetDataMulti();
            // The provider's exception message becomes the row text.
            tmpData.res_str = e.getMessage();
            tmpData.error_code = 1;
            newCache.add(tmpData);
            numberOfNotifies = 0;
            CachedDataMulti cachedData = new CachedDataMulti(
                    newCache, numberOfNotifies, prefix, 1);
            CachedDataMulti.saveData(cachedData, context, appWidgetId);
            return false;
        } catch (MessagingException e) {
            // With old data, a connection failure leaves the saved cache as it was. Otherwise the
            // row names a certificate problem when the nested cause is an SSL handshake failure,
            // or a general connect failure.
            if(oldData) {
                return false;
            } else {
                WidgetDataMulti tmpData = new WidgetDataMulti();
                if (e.getNextException() instanceof SSLHandshakeException) {
                    tmpData.res_str = context.getString(R.string.email_error_invalid_certificate);
                } else {
                    tmpData.res_str = context.getString(R.string.email_server_connect_failed_message);
                }
                tmpData.error_code = 1;
                newCache.add(tmpData);
                numberOfNotifies = 0;
                CachedDataMulti cachedData = new CachedDataMulti(
                        newCache, numberOfNotifies, prefix, 1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                return false;
            }
        } catch (Exception e) {
            // Any other exception returns false (success is still false) without saving anything.
            return success;
        }

        for (Message message : messages) {
            try {
                String uID;
                if (javaMailProtocol.equals(defIMAP) || javaMailProtocol.equals(secureIMAP)) {
                    // IMAP UIDs are longs, turned into strings to match the stored UID strings;
                    // POP3 UIDs are already strings.
                    uID = Long.toString(((IMAPFolder) folder).getUID(message));
                } else {
                    uID = ((POP3Folder) folder).getUID(message);
                }
                int isExist = isContain(uID);
                if (isExist != -1) {
                    // A reused row keeps its stored text and time; only its seen mark is
                    // refreshed. Removing it from oldCache stops the same row matching twice.
                    WidgetDataMulti tmp = oldCache.get(isExist);
                    setSeenFlag(tmp, message);
                    newCache.add(tmp);
                    oldCache.remove(tmp);
                } else {
                    WidgetDataMulti tmpData = new WidgetDataMulti();
                    tmpData.multiline_res_str = new String[2];
                    Date d = message.getSentDate();
                    if (d == null) {
                        // Falls back to the received date when the message has no sent date.
                        d = message.getReceivedDate();
                    }
                    // The time in milliseconds must be in data before setSeenFlag below, which
                    // compares it with the current time for POP3.
                    tmpData.data += d.getTime();
                    tmpData.UID = uID;

                    StringBuilder str = new StringBuilder();
                    Address[] from = message.getFrom();
                    Address f = from != null && from.length > 0 ? from[0] : null;
                    setSeenFlag(tmpData, message);
                    // Shows the sender's display name, or the bare address when there is none, or
                    // nothing when the message has no sender.
                    str.append(f == null ? "" :
                            ((InternetAddress) f).getPersonal() == null
                                    ? ((InternetAddress) f).getAddress()
                                    : ((InternetAddress) f).getPersonal());
                    // When the text holds "<", the label is everything before it minus one
                    // character. For example, "Ann Lee <x>" has "<" at index 8, so substring(0, 7)
                    // gives "Ann Lee: ".
                    if(str.substring(0).contains("<")) {
                        tmpData.multiline_res_str[0] = str.substring(0,
                                str.indexOf("<") - 1) + ": ";
                    } else {
                        tmpData.multiline_res_str[0] = str + ": ";
                    }

                    String subj = message.getSubject();
                    if(subj != null) {
                        // Subjects that still contain the "=?" encoded-word marker are decoded
                        // with MimeUtility.
                        if(subj.contains("=?")) {
                            subj = MimeUtility.decodeText(subj.replace(" ", "=20"));
                        }
                    }
                    // A missing subject is shown as a fixed placeholder string.
                    if (subj != null) {
                        tmpData.multiline_res_str[1] = subj;
                    } else {
                        tmpData.multiline_res_str[1] = context.getResources().getString(
                                R.string.error_empty_mail_subject);
                    }
                    newCache.add(tmpData);
                }
            } catch (Exception e) {
                // A failure on any single message ends the whole read with false, so the partly
                // built newCache is not saved; the folder is then left open until the store
                // closes.
                e.printStackTrace();
                return false;
            }
        }
        // IMAP closes the folder without checking; POP3 checks isOpen first. close(false) does not
        // expunge, and close errors are ignored.
        if (javaMailProtocol.equals(defIMAP) || javaMailProtocol.equals(secureIMAP)) {
            try {
                folder.close(false);
            } catch (MessagingException e) {
                //nothing
            }
        } else {
            try {
                if(folder.isOpen()) {
                    folder.close(false);
                }
            } catch (MessagingException e) {
                //nothing
            }
        }
        success = true;
        return success;
    }

    /**
     * Reads up to numberOfMessagesTmp Inbox items through Exchange Web Services. Each EmailMessage
     * becomes a row, and unread ones are marked active and counted. An empty inbox returns true
     * with newCache empty.
     */
    private boolean readExchangeMail(int numberOfMessagesTmp, int appWidgetId) {
        boolean success;
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2007_SP1);
        ExchangeCredentials credentials = new WebCredentials(user, password);
        service.setCredentials(credentials);

        try {
            // The port setting plays no part on this path; mailhost alone names the server.
            URI url = new URI((mUseSSL ? "https://" : "http://") + mailhost + "/EWS/Exchange.asmx");
            service.setUrl(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        ItemView view = new ItemView(numberOfMessagesTmp); // fetch only numberOfMessagesTmp
        try {
            FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);
            // Counts as success, so doInBackground saves the empty-inbox placeholder.
            if (findResults.getTotalCount() == 0) {
                return true;
            }
            // Loads first-class properties for all found items in one call, before sender,
            // subject, read state and received time are read below.
            service.loadPropertiesForItems(findResults.getItems(), new PropertySet(BasePropertySet.FirstClassProperties));
            for (Item curItem : findResults.getItems()) {
                if (curItem instanceof EmailMessage) {
                    EmailMessage message = (EmailMessage) curItem;
                    WidgetDataMulti tmpData = new WidgetDataMulti();
                    tmpData.multiline_res_str = new String[2];
                    // EWS rows use the received time and store no UID, so they are rebuilt on
                    // every run.
                    tmpData.data = message.getDateTimeReceived().getTime();
                    StringBuilder str = new StringBuilder();
                    str.append(
                            message.getSender().getName() == null
                                    ? message.getSender().getAddress()
                                    : message.getSender().getName());

                    // Unread messages are marked active and counted; read ones keep the row's
                    // default icon.
                    if (!message.getIsRead()) {
                        tmpData.iconResourceName = "mark_listdata_active";
                        numberOfNotifies ++;
                    }

                    // Same sender trimming as the JavaMail path.
                    if(str.substring(0).contains("<")) {
                        tmpData.multiline_res_str[0] = str.substring(0,
                                str.indexOf("<") - 1) + ": ";
                    } else {
                        tmpData.multiline_res_str[0] = str + ": ";
                    }

                    String subj = message.getSubject();
                    if(subj != null) {
                        if(subj.contains("=?")) {
                            subj = MimeUtility.decodeText(subj.replace(" ", "=20"));
                        }
                    }
                    if (subj != null) {
                        tmpData.multiline_res_str[1] = subj;
                    } else {
                        tmpData.multiline_res_str[1] = context.getResources().getString(
                                R.string.error_empty_mail_subject);
                    }
                    newCache.add(tmpData);
                }
            }
            success = true;
        } catch (EWSHttpException e) {
            e.printStackTrace();
            WidgetDataMulti tmpData = new WidgetDataMulti();
            int errorResId;
            switch (service.getHttpResponseStatusCode()) {
                case 401:
                    errorResId = R.string.error_gmail_authentication_failed_message;
                    break;

                case 403:
                    errorResId = R.string.error_exchange_protocol_forbidden;
                    break;

                case 500:
                    errorResId = R.string.error_exchange_internal_server;
                    break;

                default:
                    errorResId = R.string.unknown_error;
                    break;
            }

            tmpData.res_str = context.getString(errorResId);
            tmpData.error_code = 1;
            newCache.add(tmpData);
            numberOfNotifies = 0;
            CachedDataMulti cachedData = new CachedDataMulti(
                    newCache, numberOfNotifies, prefix, 1);
            CachedDataMulti.saveData(cachedData, context, appWidgetId);
            success = false;
        } catch(Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * IMAP uses the server's SEEN flag. POP3 has no read state, so a row whose data time is under
     * an hour old is marked active and counted. For example, a message from 30 minutes ago is
     * active and one from 2 hours ago is not. Only the POP3 branch adds to numberOfNotifies,
     * because the IMAP count comes from getUnreadMessageCount.
     */
    private void setSeenFlag(WidgetDataMulti tmp, Message message) throws MessagingException {
        String iconResName;
        if (javaMailProtocol.equals(defIMAP) || javaMailProtocol.equals(secureIMAP)) {
            iconResName = message.isSet(Flags.Flag.SEEN) == false ?
                    "mark_listdata_active" : "mark_listdata";
        } else {
            long actualTime = System.currentTimeMillis();
            // 60*60*1000 is one hour in milliseconds.
            if (actualTime - tmp.data > 60*60*1000) {
                iconResName = "mark_listdata";
            } else {
                iconResName = "mark_listdata_active";
                numberOfNotifies ++; // no information about status
            }
        }
        tmp.iconResourceName = iconResName;
    }

   @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Linear search of oldCache by UID, returning the first matching index, or -1 when nothing
     * matches or there is no old cache. uid must not be null.
     */
    public int isContain(String uid) {
        if (oldCache != null) {
            int steps = oldCache.size();
            for (int i = 0; i < steps; i++) {
                if (uid.equals(oldCache.get(i).UID)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }
}
