/*
 * Accepts a null priority or any value of 1 or more; 0 or a negative value throws
 * IllegalArgumentException.
 */
package prisato;

public class PriorityVerifier
{
    public static void verifyPriority(Integer priority)
    {
        if (priority == null)
            return;
        if (priority.intValue() < 1)
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalJobPriority(priority.toString()));
    }
}
