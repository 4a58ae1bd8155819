/*
 * Sends one plain-text mail over SMTP, built from a ClassMailSenderInfo, and reports the outcome
 * as a boolean instead of throwing.
 */
package obrimex.finance;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

/**
 * 以纯文本邮件经 SMTP 发送账单
 */
public class ClassSendEmailClient {
	public boolean sendTextMail(ClassMailSenderInfo info) {
		Properties p = new Properties();
		p.put("mail.smtp.host", info.mailServerHost);
		p.put("mail.smtp.port", info.mailServerPort);
		// The auth property and the choice of Transport.send overload below both follow validate,
		// so the two must stay in step.
		p.put("mail.smtp.auth", info.validate ? "true" : "false");
		// Both timeouts are 10 seconds, given in milliseconds, so an unreachable server ends in
		// the catch and a false result rather than a wait.
		p.put("mail.smtp.connectiontimeout", "10000");
		p.put("mail.smtp.timeout", "10000");
		try {
			Session session = Session.getInstance(p);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(info.fromAddress));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(info.toAddress));
			// Subject and body are both set as UTF-8 so the Chinese bill text keeps its
			// characters.
			msg.setSubject(info.subject, "UTF-8");
			msg.setSentDate(new Date());
			msg.setText(info.content, "UTF-8");
			if (info.validate)
				Transport.send(msg, info.userName, info.password);
			else
				Transport.send(msg);
			return true;
		} catch (Exception e) {
			// Every exception, such as a malformed address or a refused connection, is printed and
			// then turned into false.
			e.printStackTrace();
			return false;
		}
	}
}
