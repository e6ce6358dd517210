/*
 * Holds one publisher's settings in public fields (key, name, style, paused flag, message limit
 * and expiration expression) and checks values as they are set. The String setters convert their
 * input and call the typed setters, so both forms apply the same checks. setName, the
 * administrator's rename and message triggers all normalize names through normalizeName. Instances
 * are Serializable and Cloneable, and clone is a shallow field copy.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Publisher;
import flux.messaging.PublishingStyle;
import flux.messaging.RuntimeMessageDefinition;

import prisato.EngineHelperImpl;
import prisato.ErrorMessages;
import prisato.PublisherNameNormalizer;

import java.util.Date;

public class PublisherImpl implements Publisher, java.io.Serializable, Cloneable {


	/**
        @see flux.messaging.Publisher#getExpiration()
     **/
	public String getExpiration() {
		// Returns the expression text as stored, not a computed date.
		return expiration_timexp;
	}

	/**
        @see flux.messaging.Publisher#getPublishingStyle()
     **/
	public PublishingStyle getPublishingStyle() {
		return PublishingStyle.getInstance(style);
	}

	/**
        @see flux.messaging.Publisher#getMaxMessages()
     **/
	public long getMaxMessages() {
		return max_messages;
	}

	/**
        @see flux.messaging.Publisher#getName()
     **/
	public String getName() {
		return name;
	}

	/**
        @see flux.messaging.Publisher#isPaused()
     **/
	public boolean isPaused() {
		return paused;
	}

	/**
        @see flux.messaging.Publisher#pause()
    **/
	public void pause() {
		paused = true;
	}

	/**
        @see flux.messaging.Publisher#resume()
     **/
	public void resume() {
		paused = false;
	}

	/**
        @see flux.messaging.Publisher#setExpiration(String)
     **/
	public void setExpiration(String timeExpression) {

		// An empty expression is rejected; null skips validation and clears the expiration.
		if ("".equals(timeExpression))
			throw new IllegalArgumentException(ErrorMessages
					.makeNullOrEmptyError("timeExpression"));
		if (timeExpression != null) {
			Date now = ((new java.util.Date()));
			Date expiringDate = null;
			try {
				// The expression is applied to the current time so that the result can be compared
				// with now; a parse failure becomes IllegalArgumentException.
				expiringDate = new EngineHelperImpl().applyTimeExpression(now,
						timeExpression, null, null);
			} catch (EngineException pe) {
				throw new IllegalArgumentException(pe.getMessage());
			}
			// An expression that lands before now is rejected; one that lands exactly at now
			// passes, since only compareTo greater than 0 fails.
			if ((now.compareTo(expiringDate) > 0))
				throw new IllegalArgumentException(ErrorMessages
						.makeTimeExpressionDoesNotEnsureProgress(timeExpression));
		}
		expiration_timexp = timeExpression;
	}

	/**
        @see flux.messaging.Publisher#setPublishingStyle(PublishingStyle)
     **/
	public void setPublishingStyle(PublishingStyle messageType) {
		if (messageType == null)
			throw new IllegalArgumentException(ErrorMessages
					.makeNullOrEmptyError("messageType"));
		// Stored as the style's string form; getPublishingStyle turns it back into an instance.
		this.style = messageType.toString();
	}

	/**
        @see flux.messaging.Publisher#setMaxMessages(long)
     **/
	public void setMaxMessages(long maxMessages) {
		// Only -1 and positive values pass: -5 and 0 throw, while -1 and 7 are stored.
		if (maxMessages < -1 || maxMessages == 0)
			throw new IllegalArgumentException(ErrorMessages
					.makeMaxMessagesError(maxMessages));
		this.max_messages = maxMessages;
	}

	/**
        @see flux.messaging.Publisher#setName(String)
     **/
	public void setName(String name) {
		this.name = normalizeName(name);
	}

	/**
        @see Object#clone()
     **/
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new IllegalStateException(cnse.getMessage());
		}
	}

	/**
         * @see flux.messaging.Publisher#setPaused(String)
     **/
	public void setPaused(String paused) {
		// new Boolean(String) is true only for "true" in any case, so null or any other text
		// resumes the publisher.
		if ((new Boolean(paused)).booleanValue())
			pause();
		else
			resume();
	}

	/**
         * @see flux.messaging.Publisher#setPublishingStyle(String)
     **/
	public void setPublishingStyle(String style) {
		setPublishingStyle(PublishingStyle.getInstance(style));
	}

	/**
         * @see flux.messaging.Publisher#setMaxMessages(String)
     **/
	public void setMaxMessages(String maxMessages) {
		// Non-numeric text throws NumberFormatException before the range check runs.
		setMaxMessages((new Long(maxMessages)).longValue());
	}

	/**
        @see Object#toString()
     **/
	public String toString() {
		// Returns the name, which is null until a name is set.
		return name;
	}

	/**
        Normalize the publisher name
     **/
	public static String normalizeName(
			String unnormalizedName,
			boolean nullIsOk) {
		return PublisherNameNormalizer.normalizeName(unnormalizedName,
				nullIsOk);

	}

	public static String normalizeName(String unnormalizedName) {
		return normalizeName(unnormalizedName, false);
	}

	public static String validateParameters(
			String checkpointPublisherName,
			RuntimeMessageDefinition rmd) {
		// The definition and the publisher name must be both null or both non-null; the name is
		// then normalized with null permitted.
		if (rmd == null && checkpointPublisherName != null)
			throw new IllegalArgumentException(ErrorMessages
					.makeNullMessageDefWithNonNullPublisher());
		else if (rmd != null && checkpointPublisherName == null)
			throw new IllegalArgumentException(ErrorMessages
					.makeNonNullMessageDefWitNullPublisher());
		checkpointPublisherName = PublisherImpl.normalizeName(
				checkpointPublisherName, true);
		return checkpointPublisherName;
	}

	public long PK;
	public String name;
	/**
	 * The defaults are an unpaused publisher, an immediate-reception queue style, a limit of -1
	 * and the expression "+w".
	 */
	public String style = PublishingStyle.QUEUE_IMMEDIATE_RECEPTION.toString();
	public boolean paused = false;
	/**
	 * -1 is the one negative value that setMaxMessages also accepts.
	 */
	public long max_messages = -1L;
	public String expiration_timexp = "+w";
}
