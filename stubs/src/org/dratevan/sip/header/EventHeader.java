// Part of the stand-in for the disguised SIP stack: the Event header ("dialog;id=x").
package org.dratevan.sip.header;

public class EventHeader extends ParametricHeader {
    public EventHeader(String event, String id) {
        super("Event", event);
        if (id != null && id.length() > 0) {
            setParameter("id", id);
        }
    }

    public EventHeader(Header header) {
        super(header);
    }

    public String getEvent() {
        return getMain();
    }
}
