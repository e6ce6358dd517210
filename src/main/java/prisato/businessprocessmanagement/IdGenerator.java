package prisato.businessprocessmanagement;

/**
 * The class is used to generate properly sequenced unique ids.
 */
public class IdGenerator
{
  private long id = 0;
  
  /**
   * This method generates the next id.  It is unique for this generator.
   * @post return is unique
   */
  long generateNextId() {
    // Ids start at 0 and increase by one per call, unique only within this generator.
    return id++;
  }
}
