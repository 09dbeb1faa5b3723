/*
 * Refreshes one widget's Gmail list on a background thread. It connects to the mail server with
 * the stored credentials, reads the newest inbox messages, and writes them with the unread count
 * into the widget's per-id cache through CachedDataMulti. The constructor only fixes protocol,
 * host, port and session properties. execute must pass the widget id as its first argument, and
 * doInBackground uses it to load and save the cache. Messages whose UID already appears in the
 * caller's old cache reuse that entry, so only new ones are parsed. On failure the task stores an
 * error entry, leaves the earlier cache in place, or gives up, depending on the error kind and on
 * what the cache held.
 */
package com.selvitix.organizer.plugins.gmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.Constants;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.sun.mail.imap.IMAPFolder;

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
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class GMailReader extends AsyncTask<Integer, Void, Void> {
    public static final String mailhostPOP3 = "pop.gmail.com";
    public static final String mailhostIMAP = "imap.gmail.com";

    /**
     * Assigned while doInBackground connects and read by closeConnection, which must cope with
     * either one still being null when a failure comes before it is set.
     */
    private Store store = null;
    private Session session;
    private IMAPFolder folder = null;
    /**
     * Holds the caller's list itself, not a copy. Entries matched by UID are removed from it
     * during a run, so afterwards it holds only the entries that were not carried over.
     */
    private List<WidgetDataMulti> oldCache;
    /**
     * Starts empty for each instance and is filled by one doInBackground run, so an instance
     * serves a single refresh, as AsyncTask allows.
     */
    private List<WidgetDataMulti> newCache = new ArrayList<WidgetDataMulti>();
    private Context context;
    private String user;
    private String password;
    private String mailhost;
    private String protocol;
    private int port;
    private String prefix = null;

    public GMailReader(String user, String password, Context context, int useProtocol, List<WidgetDataMulti> oldCahce, String prefix) {
        this.user = user;
        this.password = password;
        this.oldCache = oldCahce;
        this.context = context;
        this.prefix = prefix;

        // Value 1 selects POP3 on port 995. Any other value selects IMAP over SSL on port 993.
        if (useProtocol == 1) {
            mailhost = mailhostPOP3;
            port = 995;
            protocol = "pop3";
        } else {
            mailhost = mailhostIMAP;
            port = 993;
            protocol = "imaps";
        }

        Properties props = new Properties();
        props.setProperty("mail.store.protocol", protocol);
        // Keys are built from the protocol name, so for IMAP this sets mail.imaps.host,
        // mail.imaps.port and so on.
        props.setProperty("mail." + protocol + ".host", mailhost);
        props.put("mail." + protocol + ".auth", "true");
        props.put("mail." + protocol + ".port", port);
        props.put("mail." + protocol + ".socketFactory.port", port);
        // SSL sockets with fallback off mean the connection is made only over SSL. With quitwait
        // false, closing does not wait for the server's reply to QUIT.
        props.put("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail." + protocol + ".socketFactory.fallback", "false");
        props.setProperty("mail." + protocol + ".quitwait", "false");
        // Non-strict decoding lets JavaMail decode encoded words even when they are not separated
        // from other text by whitespace.
        props.setProperty("mail.mime.decodetext.strict", "false");


        // Get a Session object with default properties.
        session = Session.getDefaultInstance(props, null);
    }

    @Override
    protected Void doInBackground(Integer... integers) {
        boolean firstInit = true;
        // The widget id passed to execute selects which cached data set and which preferences are
        // used.
        int appWidgetId = integers[0];
        CachedDataMulti oldCachedDataMulti;
        SharedPreferences pref;
        int textSize;
        int numberOfNotifies = 0;
        oldCachedDataMulti = CachedDataMulti.getData(prefix, context, appWidgetId);             //Load from cache
        // The cache holds at least one entry and the first is not an error. If that entry is still
        // the loading placeholder, firstInit becomes false as if there were no data. Otherwise
        // real data is on screen, and firstInit true lets a later connection failure leave it
        // there.
        if (oldCachedDataMulti != null && oldCachedDataMulti.getData() != null && oldCachedDataMulti.getData().size() != 0 && oldCachedDataMulti.getData().get(0).error_code == 0) {
            if (
                    context.getString(R.string.loading_message).equals(
                            oldCachedDataMulti.getData().get(0).res_str) ||
                            oldCachedDataMulti.getData().get(0).error_code != 0
                    ) {
                firstInit = false;
            } else {
                firstInit = true;
            }
        } else {
            // With no usable cache, or an error cached, the loading placeholder is shown at once
            // and the new data set starts empty. A connection failure below then replaces the
            // placeholder with an error entry.
            firstInit = false;
            CachedDataMulti loading_data = new CachedDataMulti(SOWGMailPlugin.getLoadingDataMulti(context), 0, prefix, 3);
            CachedDataMulti.saveData(loading_data, context, appWidgetId);
            oldCachedDataMulti = new CachedDataMulti(new ArrayList<WidgetDataMulti>(), 0, prefix, 3);
        }

        pref = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
        // Falls back to 0 when no text size was saved for this widget.
        textSize = pref.getInt(String.format("TEXTSIZE-%d", appWidgetId), 0);


        int numberOfMessagesTmp;
        // Single-row widgets list the 4 newest messages; other widgets list up to
        // Constants.MAX_ROWS.
        if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context)) {
            numberOfMessagesTmp = 4;
        } else {
            numberOfMessagesTmp = Constants.MAX_ROWS;
        }

        Message[] messages;

        try {
            // Connect to the POP3/IMAP server.  The user name is which email
            // user to fetch the email for.
            store = session.getStore(protocol);
            store.connect(mailhost, user, password);

            // Open the inbox.
            folder = (IMAPFolder) store.getFolder("INBOX");
            folder.open(Folder.READ_ONLY);

            // Get the last X messages.  Note that the message numbers in a folder
            // always go from 1 to getMessageCount.
            int tmpidx;
            // Message numbers run from 1 to the count, so the window is the last N. With 120
            // messages and N = 4, tmpidx is 117 and messages 117 to 120 are read. With fewer than
            // N messages, all of them are read from 1.
            if (folder.getMessageCount() < numberOfMessagesTmp) {
                tmpidx = 1;
                folder.getMessageCount();
            } else {
                tmpidx = folder.getMessageCount() - numberOfMessagesTmp + 1;
            }

            // Counts unread messages in the whole inbox, not only in the window read below.
            numberOfNotifies = folder.getUnreadMessageCount();

            messages = folder.getMessages(tmpidx, folder.getMessageCount());
            FetchProfile fp = new FetchProfile();
            // Prefetches the UIDs of all selected messages in one request for the getUID calls in
            // the loop.
            fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(messages, fp);
        } catch (AuthenticationFailedException e) {
            // Bad credentials always replace the cache with a single error entry, whatever it held
            // before.
            closeConnection();
            WidgetDataMulti tmpData = new WidgetDataMulti();
            tmpData.res_str = context.getString(R.string.error_gmail_authentication_failed_message);
            tmpData.error_code = 1;
            newCache.add(tmpData);
            CachedDataMulti cachedData = new CachedDataMulti(newCache, 0, this.prefix, 1);
            CachedDataMulti.saveData(cachedData, context, appWidgetId);
            return null;
        } catch (MessagingException e) {
            closeConnection();
            // If real cached data is already shown, it is left untouched. Otherwise the
            // placeholder is replaced with a connection-failure entry.
            if (firstInit) {
                return null;
            } else {
                WidgetDataMulti tmpData = new WidgetDataMulti();
                tmpData.res_str = context.getString(R.string.gmail_server_connect_failed_message);
                tmpData.error_code = 1;
                newCache.add(tmpData);
                CachedDataMulti cachedData = new CachedDataMulti(newCache, 0, this.prefix, 1);
                CachedDataMulti.saveData(cachedData, context, appWidgetId);
                return null;
            }
        } catch (Exception e) {
            // Any other failure returns without writing anything, so a loading placeholder saved
            // above stays in the cache.
            closeConnection();
            return null;
        }

        for (Message message : messages) {
            String subject;
            Date sentDate;
            try {

                // Looks up the message's UID among the previous entries to skip parsing a message
                // that is already cached.
                int pos = isContaine(Long.toString(folder.getUID(message)));
                if (pos != -1) {
                    WidgetDataMulti tmp = oldCache.get(pos);
                    // A reused entry still gets its read or unread icon refreshed, because the
                    // SEEN flag may have changed since it was cached.
                    setSeenFlag(tmp, message, textSize);
                    newCache.add(tmp);
                    // Removing the matched entry keeps it from being matched again and shortens
                    // later lookups.
                    oldCache.remove(tmp);
                } else {
                    WidgetDataMulti dataMulti = new WidgetDataMulti();
                    dataMulti.multiline_res_str = new String[2];

                    sentDate = message.getSentDate();
                    // Falls back to the received date when the message carries no sent date.
                    if (sentDate == null) {
                        sentDate = message.getReceivedDate();
                    }

                    dataMulti.data += sentDate.getTime();
                    // Stored as a decimal string, the same form isContaine compares against on the
                    // next refresh.
                    dataMulti.UID = Long.toString(folder.getUID(message));

                    StringBuilder sb = new StringBuilder();
                    Address[] from = message.getFrom();
                    Address address = from != null && from.length > 0 ? from[0] : null;
                    setSeenFlag(dataMulti, message, textSize);
                    // Shows the first sender's personal name, or the bare address when there is no
                    // name, or nothing when there is no From header.
                    sb.append(address == null ? "" : ((InternetAddress) address).getPersonal() == null ? ((InternetAddress) address).getAddress() : ((InternetAddress) address).getPersonal());
                    if (sb.substring(0).contains("<")) {
                        dataMulti.multiline_res_str[0] = sb.substring(0, sb.indexOf("<") - 1) + ": ";
                    } else {
                        dataMulti.multiline_res_str[0] = sb + ": ";
                    }

                    subject = message.getSubject();
                    // "=?" opens a MIME encoded word. Spaces are rewritten as "=20", the
                    // Q-encoding form of a space, before decoding.
                    if (subject != null && subject.contains("=?")) {
                        subject = MimeUtility.decodeText(subject.replace(" ", "=20"));
                    }

                    if (subject != null) {
                        dataMulti.multiline_res_str[1] = subject;
                    } else {
                        dataMulti.multiline_res_str[1] = context.getResources().getString(R.string.error_empty_mail_subject);
                    }
                    newCache.add(dataMulti);
                }
            } catch (Exception e) {
                // An error on any single message ends the whole refresh without saving, so the
                // cache keeps whatever it held before.
                closeConnection();
                return null;
            }
        }
        try {

            // The unread count is stored next to the message list in the same cached object.
            oldCachedDataMulti.setData(newCache);
            oldCachedDataMulti.setNumberOfNotify(numberOfNotifies);
        } catch (Exception e) {
            // If storing fails, an empty list and a count of 0 are stored instead.
            newCache = new ArrayList<WidgetDataMulti>();
            oldCachedDataMulti.setData(newCache);
            oldCachedDataMulti.setNumberOfNotify(0);
        }
        if (newCache.size() == 0) {
            // An empty result gets one placeholder entry with show_time 0, in place of message
            // rows.
            WidgetDataMulti tmpData = new WidgetDataMulti();
            tmpData.res_str = context.getString(R.string.empty_gmail_log_msg);
            tmpData.show_time = 0;
            newCache.add(tmpData);
        }
        // Ordering is defined by ComparatorWidgetData.
        Collections.sort(newCache, new ComparatorWidgetData());
        // Entries left in oldCache, which have fallen out of the newest-message window, are not
        // part of what is saved here.
        CachedDataMulti.saveData(oldCachedDataMulti, context, appWidgetId);

        // Close connection
        closeConnection();
        return null;
    }

    /**
     * Closes the folder without expunging and then the store, swallowing MessagingException so
     * that every exit path above can call it, including ones where connecting failed.
     */
    private void closeConnection() {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (MessagingException e) {
        }
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException e) {
        }
    }

    /**
     * Only IMAP supplies the SEEN flag used here: unread messages get "mark_listdata_active" and
     * read ones "mark_listdata". With POP3 the entry's icon is left as it was.
     */
    private void setSeenFlag(WidgetDataMulti tmp, Message message, int textSize) throws MessagingException {
        if (protocol.equals("imaps")) {
            tmp.iconResourceName = !message.isSet(Flags.Flag.SEEN) ? "mark_listdata_active" : "mark_listdata";
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Pads values below 10 with a leading zero: 7 gives "07", while 12 gives "12".
     */
    public String dateFormat(int value) {
        String s;
        if (value < 10)
            s = "0" + value;
        else
            s = "" + value;
        return s;
    }

    /**
     * Linear search of oldCache. It returns the index of the first entry whose UID equals newUID,
     * or -1 when none does.
     */
    public int isContaine(String newUID) {
        int size = oldCache.size();
        int ret = -1;
        int i;
        for (i = 0; i < size; i++) {
            if (newUID.equals(oldCache.get(i).UID)) {
                ret = i;
                break;
            }
        }
        return ret;
    }
}
