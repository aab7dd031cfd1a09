package org.ow2.scarbo.runtime.jobaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.jwt.runtime.taskengine.JobActionProcessor;
import org.eclipse.jwt.runtime.taskengine.interfaces.DataMappingService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessModelService;
import org.eclipse.jwt.runtime.taskengine.interfaces.ProcessStateService;

/**
 * <code>JobActionProcessor</code> children taking care of sending mails.
 */
public class MailJobAction extends JobActionProcessor {

	/** Name of the property for the SMTP host */
	private static final String SMTP_HOST_PROPERTY_NAME = "smtpHost";

	/** Name of the property for the port to use */
	private static final String PORT_PROPERTY_NAME = "port";

	/** Name of the property for choosing if authentication is needed */
	private static final String AUTH_PROPERTY_NAME = "authenticate";

	/** Name of the property for the user to use as login */
	private static final String USER_PROPERTY_NAME = "user";

	/** Name of the property for the concerned user's password */
	private static final String PASSWORD_PROPERTY_NAME = "password";

	/** Name of the property for the security kind to use */
	private static final String SECURITY_PROPERTY_NAME = "security";

	/** Name of the property for the sender address */
	private static final String FROM_PROPERTY_NAME = "from";

	/** Name of the property for the recipient address */
	private static final String TO_PROPERTY_NAME = "to";

	/** Name of the property for the mail subject */
	private static final String SUBJECT_PROPERTY_NAME = "subject";

	/** Name of the property for the mail body */
	private static final String BODY_PROPERTY_NAME = "body";

	/** The character encoding used */
	private static final String CHARACTER_ENCODING = "UTF-8";

	/** Possible security kinds to use. */
	public enum Security {
		/**
		 * Parsed from the "security" property after trimming and upper-casing, so " tls " selects
		 * TLS.
		 */
		NO, TLS, SSL
	};

	/** The regex pattern detecting the variables (to replace them) */
	private static final Pattern variablePattern = Pattern
			.compile("[^\\$]*\\$\\{([^\\}]+)\\}[^\\$]*");

	public MailJobAction(ProcessModelService pms, ProcessStateService pss,
			DataMappingService dataMappingService) {
		super(pms, pss, dataMappingService);
	}

	/**
	 * Applicable whenever the "body" property can be looked up, even if its value is null. Any
	 * exception from the lookup means not applicable.
	 */
	@Override
	public boolean isApplicable() {
		try {
			processModelService.getCurrentModelPropertyValue(BODY_PROPERTY_NAME);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void process() throws Exception {
		// Retrieve the property values
		String smtpHost = getValueFromWorkflow(SMTP_HOST_PROPERTY_NAME);

		// 25 stays when the port is missing or not an integer. A missing property comes back as
		// "", so parseInt throws and only the error is printed. "587" gives 587.
		int port = 25;
		try {
			port = Integer.parseInt(getValueFromWorkflow(PORT_PROPERTY_NAME));
		} catch (Exception e) {
			System.err.println(e);
		}

		// Only "true", in any case, enables authentication. A missing property yields "", which
		// gives false.
		boolean auth = Boolean
				.parseBoolean(getValueFromWorkflow(AUTH_PROPERTY_NAME));

		// NO stays when the value is not one of the enum names.
		Security security = Security.NO;
		try {
			security = Security.valueOf(getValueFromWorkflow(
					SECURITY_PROPERTY_NAME).trim().toUpperCase());
		} catch (Exception e) {
			System.err.println(e);
		}

		String smtpUser = getValueFromWorkflow(USER_PROPERTY_NAME);
		String smtpPassword = getValueFromWorkflow(PASSWORD_PROPERTY_NAME);
		String from = getValueFromWorkflow(FROM_PROPERTY_NAME);

		String to = getValueFromWorkflow(TO_PROPERTY_NAME);
		// Blank entries are skipped, so "a, ,b" yields two recipients. A malformed entry makes
		// InternetAddress throw, which aborts the send.
		String[] toStrings = to.split(",");
		List<Address> toAddresses = new ArrayList<Address>();
		for (int i = 0; i < toStrings.length; i++) {
			String address = toStrings[i].trim();
			if (address.length() != 0)
				toAddresses.add(new InternetAddress(address));
		}

		String subject = getValueFromWorkflow(SUBJECT_PROPERTY_NAME);
		String body = getValueFromWorkflow(BODY_PROPERTY_NAME);

		// Initialize the JavaMail Session
		Properties props = new Properties();
		props.put("mail.store.protocol", "pop3");
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.host", smtpHost);
		props.put("mail.user", smtpUser);
		props.put("mail.from", from);
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", port);
		if (auth)
			props.put("mail.smtp.auth", "true");
		if (security == Security.TLS)
			props.put("mail.smtp.starttls.enable", "true");
		else if (security == Security.SSL) {
			props.put("mail.smtp.ssl.enable", "true");
		}

		// There is no authenticator; credentials are only supplied to connect below.
		Session session = Session.getInstance(props, null);

		// Create the message
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO,
				toAddresses.toArray(new Address[toAddresses.size()]));
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setContent(body, "text/plain;charset=" + CHARACTER_ENCODING);
		// Updates the headers from the content set above before sending.
		message.saveChanges();

		// Send the message
		if (auth) {
			// With authentication, the user and password are given explicitly to the transport.
			// Otherwise Transport.send connects using only the session properties.
			Transport tr = session.getTransport();
			tr.connect(smtpHost, smtpUser, smtpPassword);
			try {
				tr.sendMessage(message, message.getAllRecipients());
			} finally {
				tr.close();
			}
		} else
			Transport.send(message);
	}

	/**
	 * Get the value of a property and replace its variables
	 * 
	 * @param propertyName
	 *            the name of the property in the workflow
	 * @return the value corresponding to the supplied name, with variables
	 *         replaced by their corresponding value, the empty string if
	 *         something goes wrong.
	 */
	private String getValueFromWorkflow(String propertyName) {
		// Any failure, including a value that is not a String, gives "", so callers never receive
		// null.
		String value;
		try {
			value = (String) processModelService
					.getCurrentModelPropertyValue(propertyName);
			value = replaceVariables(value);
		} catch (Exception e) {
			value = "";
		}

		return value;
	}

	/**
	 * Replace by their corresponding value all variables of the form ${...}
	 * in the supplied text
	 * 
	 * @param text
	 *            the text to evaluate
	 * @return the text with the variables replaced, the empty string if the
	 *         text is null.
	 */
	private String replaceVariables(String text) {
		if (text == null)
			return "";

		Matcher matcher = variablePattern.matcher(text);
		// The matcher keeps scanning the original text, not the reassigned one, so substituted
		// values are never scanned for further variables. Each hit replaces every occurrence of
		// that name. A null variable value becomes "null". An unknown name is left as "${name}".
		while (matcher.find()) {
			// Get the variable name and its value
			String variableName = matcher.group(1);
			try {
				String value = String.valueOf(processStateService
						.getVariableValue(variableName));
				text = text.replace("${" + variableName + "}", value);
			} catch (Exception e) {
				// Value not found, we don't replace it.
				System.err.println(e);
			}
		}

		return text;
	}
}
