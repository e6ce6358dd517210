/*
 * Pairs a loaded object with its key; equality compares the objects by identity, so two references
 * to equal but distinct objects differ.
 */
package prisato.store.sql.persist;

class Reference {

    private Object o;
    private long pk;

    public Object getObject() {
        return o;
    }

    public long getPk() {
        return pk;
    }

    public boolean equals(Object obj) {

        if(obj instanceof Reference) {
            return o == ((Reference) obj).o;
        }
        return false;

    }

    public Reference(Object o, long pk) {
        this.o = o;
        this.pk = pk;
    }
}
