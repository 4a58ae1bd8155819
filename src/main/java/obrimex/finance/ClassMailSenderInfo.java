/*
 * Holds what one plain-text mail needs: SMTP host and port, whether to log in, the login, sender,
 * one recipient, subject and body. The setters fill it, and ClassSendEmailClient.sendTextMail
 * reads the package-private fields directly.
 */
package obrimex.finance;

/**
 * 发送邮件所需的信息：服务器、端口、是否验证、账号、收发地址、标题和内容
 */
public class ClassMailSenderInfo {
	String mailServerHost;
	/**
	 * The port is kept as a string because it goes straight into the SMTP Properties. It stays 25
	 * unless setMailServerPort replaces it.
	 */
	String mailServerPort = "25";
	boolean validate = false;
	String userName;
	String password;
	String fromAddress;
	String toAddress;
	String subject;
	String content;

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}
	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
