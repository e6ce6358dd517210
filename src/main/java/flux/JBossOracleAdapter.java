package flux;

/**
    The Oracle large object adapter under JBoss's pooled
    connections. The pool's result set passes the standard
    large object calls through to the driver, so nothing needs
    unwrapping: this is the plain adapter.
*/
public class JBossOracleAdapter extends OracleAdapter
{
}
