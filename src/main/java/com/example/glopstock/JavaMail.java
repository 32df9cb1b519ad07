package com.example.glopstock;

import android.content.Context;
import android.os.AsyncTask;

import com.example.glopstock.ui.listas.ListasFragment;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envia por correo el fichero exportado por ListasFragment.crearFichero, en segundo plano. El
 * servidor SMTP se toma de las propiedades del sistema mail.smtp.host y mail.smtp.port; se
 * autentica con Utilities.EMAIL / Utilities.PASSWORD.
 */
public class JavaMail extends AsyncTask<Void, Void, Boolean> {
    private final String destinatario;
    private final String asunto;

    /**
     * The context is part of the callers' signature; the send does not need it.
     */
    public JavaMail(Context ctx, String destinatario, String asunto) {
        this.destinatario = destinatario;
        this.asunto = asunto;
    }

    /**
     * Returns true when the message was handed to the server. Any failure (no server, bad
     * address, missing file) is printed and gives false, so nothing is thrown out of the task.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.auth", "true");
        try {
            Session session = Session.getInstance(props);
            MimeMessage mensaje = new MimeMessage(session);
            mensaje.setFrom(new InternetAddress(Utilities.EMAIL));
            mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            mensaje.setSubject(asunto);

            MimeBodyPart adjunto = new MimeBodyPart();
            adjunto.attachFile(Utilities.SDcardPathInventario + ListasFragment.nombreFichero + ListasFragment.extension);
            MimeMultipart contenido = new MimeMultipart();
            contenido.addBodyPart(adjunto);
            mensaje.setContent(contenido);

            Transport.send(mensaje, Utilities.EMAIL, Utilities.PASSWORD);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
