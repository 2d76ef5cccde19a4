package com.zenrelix.callbox;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds MIME mails and sends them through the Gmail API.
 */
public class SendGmail {

    /**
     * Root URL of the Gmail API; the setting PREF_GMAIL_SERVER (e.g. "http://127.0.0.1:8080/")
     * points the clients at another server.
     */
    static String rootUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_GMAIL_SERVER", Gmail.DEFAULT_ROOT_URL);
    }

    public static MimeMessage createEmail(String to, String from, String subject, String bodyText)
            throws MessagingException {
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage email = new MimeMessage(session);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }

    public static MimeMessage createEmailWithAttachment(String to, String from, String subject,
                                                        String bodyText, File file) throws MessagingException {
        Session session = Session.getDefaultInstance(new Properties(), null);
        MimeMessage email = new MimeMessage(session);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);

        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setContent(bodyText, "text/plain");
        MimeBodyPart filePart = new MimeBodyPart();
        filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
        filePart.setFileName(file.getName());

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);
        multipart.addBodyPart(filePart);
        email.setContent(multipart);
        return email;
    }

    /** Sends the mail as the base64url "raw" field of a Message. */
    public static Message sendMessage(Gmail service, String userId, MimeMessage email)
            throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        Message message = new Message();
        message.setRaw(Base64.encodeBase64URLSafeString(buffer.toByteArray()));
        return service.users().messages().send(userId, message).execute();
    }

    /** Sends an already written message/rfc822 body as a media upload. */
    public static Message sendMessage(Gmail service, String userId, ByteArrayContent content)
            throws IOException {
        Gmail.Users.Messages.Send send = service.users().messages().send(userId, null, content);
        send.getMediaHttpUploader().setDirectUploadEnabled(true);
        return send.execute();
    }
}
