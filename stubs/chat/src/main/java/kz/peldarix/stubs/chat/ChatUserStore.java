package kz.peldarix.stubs.chat;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;

/**
 * Stand-in for the chat server's user store (the accounts an Openfire server keeps): Vysper checks
 * logins here, and the user-service endpoint adds, deletes, enables and disables accounts here.
 * Accounts are keyed by bare JID; a disabled account keeps its password but cannot log in.
 */
public class ChatUserStore implements AccountManagement, UserAuthorization {

    private final String domain;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();

    public ChatUserStore(String domain) {
        this.domain = domain;
    }

    /**
     * Full JID of a user name, e.g. "trader1" gives "trader1@localhost"; a name that already
     * holds a domain is kept.
     */
    public Entity toJid(String name) {
        return EntityImpl.parseUnchecked(name.contains("@") ? name : name + "@" + domain);
    }

    private static String key(Entity jid) {
        return jid.getBareJID().getFullQualifiedName().toLowerCase();
    }

    @Override
    public void addUser(Entity jid, String password) throws AccountCreationException {
        if (passwords.putIfAbsent(key(jid), password) != null) {
            throw new AccountCreationException("user already exists: " + jid);
        }
    }

    @Override
    public void changePassword(Entity jid, String password) throws AccountCreationException {
        if (passwords.replace(key(jid), password) == null) {
            throw new AccountCreationException("no such user: " + jid);
        }
    }

    @Override
    public boolean verifyAccountExists(Entity jid) {
        return passwords.containsKey(key(jid));
    }

    /** @return false when there is no such user */
    public boolean deleteUser(Entity jid) {
        disabled.remove(key(jid));
        return passwords.remove(key(jid)) != null;
    }

    /** @return false when there is no such user */
    public boolean setEnabled(Entity jid, boolean enabled) {
        if (!verifyAccountExists(jid)) {
            return false;
        }
        if (enabled) {
            disabled.remove(key(jid));
        } else {
            disabled.add(key(jid));
        }
        return true;
    }

    @Override
    public boolean verifyCredentials(Entity jid, String passwordCleartext, Object credentials) {
        String password = passwords.get(key(jid));
        return password != null && !disabled.contains(key(jid)) && password.equals(passwordCleartext);
    }

    @Override
    public boolean verifyCredentials(String username, String passwordCleartext, Object credentials) {
        return verifyCredentials(toJid(username), passwordCleartext, credentials);
    }
}
