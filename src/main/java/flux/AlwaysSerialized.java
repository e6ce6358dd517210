package flux;

import java.io.Serializable;

/**
 * Marks a variable type that is always stored, copied and translated by serialization, even when
 * it has public fields.
 */
public interface AlwaysSerialized extends Serializable
{
}
