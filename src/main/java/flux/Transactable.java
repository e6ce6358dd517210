package flux;

/**
    Marks the operations that run inside a transaction: either
    the engine's own, one per call, or a
    {@link TransactionalSession}'s, which spans many calls
    until it is committed or rolled back.
*/
public interface Transactable extends AbstractNonStreamable
{
}
