package flux;

/**
    A business interval that says which times are allowed, for
    example working days only. Time expressions, triggers and
    timeouts are applied within it.
    <p>
    Minimal form of this type, written by the scheduler core so
    that the API compiles; the business interval part gives it its
    members.
*/
public interface AllowableBusinessInterval extends java.io.Serializable
{
}
