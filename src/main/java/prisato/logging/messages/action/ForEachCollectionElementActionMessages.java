package prisato.logging.messages.action;

import flux.logging.Logger;

/**
 * Loop progress messages; the count is a double, so it prints with a decimal, e.g. "3.0".
 */
public class ForEachCollectionElementActionMessages {

  public static void currentCount(Logger log, double totalCount) {
    log.fine(new StringBuffer("Item number in collection is ").append(totalCount).toString());
  } // end currentCount()

  /**
   * Appends the item through StringBuffer.append(Object), so a null item prints as "null".
   */
  public static void currentItem(Logger log, Object item) {
    log.fine(new StringBuffer("The item in collection being iterated over is ").append(item).toString());
  } // end currentItem()

  public static void noMoreItems(Logger log) {
    log.fine("No more items in collection.");
  } // end noMoreItems()

  /**
   * Names the rejected runtime class; orig_collection must be non-null.
   */
  public static String invalidCollectionType(Object orig_collection) {
    return new StringBuffer()
      .append("The class of the argument \"collection\" is not an array, List, Map, or Set. It is a ")
      .append(orig_collection.getClass().getName())
      .append(", which is illegal.")
    .toString();
  } // end invalidCollectionType()

  private ForEachCollectionElementActionMessages() {
  } // end Constructor

} // end ForEachCollectionElementActionMessages
