package prisato.logging.messages.action;

/**
 * Fixed text logged when a manual trigger is expedited.
 */
public class ManualTriggerMessages {

  public static String expedite() {
    return "Expedite called.";
  } // end expedite()

  private ManualTriggerMessages() {
  } // end Constructor

} // end ManualTriggerMessages
