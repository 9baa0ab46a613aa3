package kz.peldarix.next;

import java.net.ServerSocket;

import kz.peldarix.fix.messages.NextMessageFactory;
import kz.peldarix.next.utils.FixCfgPropertyHelper;
import kz.peldarix.stubs.exchange.ExchangeApp;
import kz.peldarix.stubs.exchange.ExchangeData;
import kz.peldarix.stubs.exchange.ExchangeStub;

import quickfix.SessionSettings;
import quickfix.SocketAcceptor;

/**
 * The tests' exchange: the stand-in started in the test JVM on a free loopback port, with the
 * client's fix-client-config.cfg pointed at it, as the login form's gateway choice does.
 */
public class LocalExchange {

    /** The exchange last started, for the operator's pushes, and its port. */
    public static ExchangeApp app;
    public static int port;

    public static SocketAcceptor start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FixCfgPropertyHelper.getInstance().load(TradeClient.CONFIG_PATH);
        FixCfgPropertyHelper.getInstance().setProperty("SocketConnectHost", "127.0.0.1");
        FixCfgPropertyHelper.getInstance().setProperty("SocketConnectPort", String.valueOf(port));
        FixCfgPropertyHelper.getInstance().save(TradeClient.CONFIG_PATH);
        SessionSettings settings = ExchangeStub.settings();
        settings.setString("SocketAcceptPort", String.valueOf(port));
        app = new ExchangeApp(ExchangeData.load(), new NextMessageFactory());
        return ExchangeStub.start(app, settings);
    }
}
