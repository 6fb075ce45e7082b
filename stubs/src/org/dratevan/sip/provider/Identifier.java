// Stand-in for the disguised SIP stack's identifier base (org.dratevan.sip.provider.Identifier):
// a string key under which SipProvider listeners are registered.
package org.dratevan.sip.provider;

/** A string key compared by value. */
public class Identifier {

    protected String id;

    public Identifier() {
    }

    public Identifier(Identifier i) {
        this.id = i.id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && String.valueOf(id).equals(String.valueOf(((Identifier) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
