package prisato;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Checks sets of signal names for actions and flows.
 */
public class SignalUtil
{
  /**
   * Returns a copy of the set after checking that each signal name is a non-empty string. A null
   * set gives an empty one.
   */
  public static HashSet verifySignalSet(Set signals)
  {
    HashSet result = new HashSet();
    if (signals == null) {
      return result;
    }
    for (Iterator it = signals.iterator(); it.hasNext();) {
      Object signal = it.next();
      // A null or non-string element fails here with the same null-or-empty message.
      if (!(signal instanceof String)) {
        throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("signal"));
      }
      // Also rejects names of only white space. A failure drops the partial copy, and the caller's
      // set is never changed.
      StringUtil.verifyString((String) signal, "signal");
      result.add(signal);
    }
    return result;
  }

  private SignalUtil()
  {
  }
}
