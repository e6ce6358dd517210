/*
 * Holds a reference to the Statement passed to its constructor.
 */
package prisato.store.sql;

final class StatementClosure {

  private final Statement owner;

  StatementClosure(Statement owner) {
    this.owner = owner;
    initialize(owner);
  }

  private final void initialize(Statement statement) {
  }
}
