package kz.peldarix.stubs.chat;

import java.util.Collections;
import java.util.List;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

/**
 * Part of the chat server stand-in. Vysper 0.7 answers a presence probe from the contact's bare
 * JID, while an XMPP server sends the presence of each online resource from its full JID (clients
 * address files and IQs to it). Outgoing available presences from a bare user JID get the full
 * JID of that user's online resource here.
 */
public class PresenceFromFilter extends IoFilterAdapter {

    private final ServerRuntimeContext context;

    public PresenceFromFilter(ServerRuntimeContext context) {
        this.context = context;
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Object message = writeRequest.getMessage();
        if (message instanceof StanzaWriteInfo && !((StanzaWriteInfo) message).isWriteProlog()) {
            Stanza stanza = ((StanzaWriteInfo) message).getStanza();
            Entity from = stanza.getFrom();
            if ("presence".equals(stanza.getName()) && stanza.getAttributeValue("type") == null
                    && from != null && from.isNodeSet() && !from.isResourceSet()) {
                List<String> resources = context.getResourceRegistry().getAvailableResources(from);
                if (!resources.isEmpty()) {
                    Entity full = new EntityImpl(from, resources.get(0));
                    List<Attribute> replaced = Collections.singletonList(new Attribute("from", full.getFullQualifiedName()));
                    Stanza rewritten = StanzaBuilder.createClone(stanza, true, replaced).build();
                    writeRequest = new DefaultWriteRequest(new StanzaWriteInfo(rewritten, false),
                            writeRequest.getFuture(), writeRequest.getDestination());
                }
            }
        }
        nextFilter.filterWrite(session, writeRequest);
    }
}
