/*
 * Holds one contact: a nick, a bare address, a full JID and the last presence type seen. Only the
 * status and the full JID can change after construction, so presence updates go through their
 * setters.
 */
package kz.peldarix.next.jabber.model.domain;

import org.jivesoftware.smack.packet.Presence;

public class User {
    private String nick;
    private String address;
    private String fullJID;
    private Presence.Type status;

    public User(){}

    public User(String nick, String address, String fullJID, Presence.Type status) {
        this.nick = nick;
        this.address = address;
        this.fullJID = fullJID;
        this.status = status;
    }

    public String getNick() {
        return nick;
    }

    public String getAddress() {
        return address;
    }

    public Presence.Type getStatus() {
        return status;
    }
    public void setStatus(Presence.Type status) {
        this.status = status;
    }

    /**
     * Only Presence.Type.available counts as online, so unavailable, subscription types and a null
     * status from the no-argument constructor all give false.
     */
    public Boolean isOnline(){
        return status == Presence.Type.available;
    }

    public String getFullJID() {
        return fullJID;
    }

    public void setFullJID(String fullJID) {
        this.fullJID = fullJID;
    }

}
