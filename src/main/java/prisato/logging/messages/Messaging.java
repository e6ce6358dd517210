package prisato.logging.messages;

import flux.messaging.Publisher;

public class Messaging {
    public static String clearNdc() {
        return "Clear checkpoint types.";
    }

    public static String getNdc(String type) {
        return new StringBuffer("Get checkpoint ").append(type).toString();
    }

    /**
     * Unlike the other methods it takes a Publisher and logs the result of getName, so the
     * argument must be non-null.
     */
    public static String putNdc(Publisher type) {
        return new StringBuffer("Put checkpoint ").append(type.getName()).toString();
    }

    public static String sizeNdc() {
        return "Number of checkpoints";
    }

    public static String removeNdc(String type) {
        return new StringBuffer("Remove checkpoint ").append(type).toString();
    }

    public static String pauseNdc(String type) {
        return new StringBuffer("Pause checkpoint ").append(type).toString();
    }

    /**
     * Phrased as a question without a question mark: type orders gives "Is orders paused".
     */
    public static String isPausedNdc(String type) {
        return new StringBuffer().append("Is ").append(type).append(" paused").toString();
    }

    public static String resumeNdc(String type) {
        return new StringBuffer("Resume ").append(type).toString();
    }

    public static String getAsSortedSetNdc() {
        return "Get checkpoint types as sorted set";
    }

    /**
     * The old name comes first: (a, b) gives "Renaming a to b".
     */
    public static String renameNdc(String oldType, String newType) {
        return new StringBuffer().append("Renaming ").append(oldType).append(" to ").append(newType).toString();
    }

    public static String publishNdc() {
        return "Publish message.";
    }

    public static String messageSizeNdc() {
        return "Message size";
    }

    public static String messageClearNdc() {
        return "Message clear";
    }

    public static String getMessages() {
        return "Messages get";
    }

    public static String validNext() {
        return "Get the next message from the store.";
    }

    public static String messageRemove() {
        return "Attempting remove";
    }

    public static String startingRemove() {
        return "Removing the previous message";
    }

}
