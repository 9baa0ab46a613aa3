/*
 * Logs in to the trading client without a GUI, using the user, password and stop flag given on the
 * command line, and exits once a stop condition is met. main checks the arguments, sets up JavaFX
 * exit behaviour and, if the stop flag is true, arms a 15-second timer before logging in. onEvent
 * receives the client's bus events. After a successful login it asks for securities and marks
 * authorization as accepted. A logout before that point, the first incremental market-data refresh
 * when stopping is requested, or the timer all end in stopClient, which shuts down JavaFX and the
 * JVM.
 */
package kz.peldarix.next;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import kz.peldarix.fix.messages.Logout;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.next.gui.swing.JavaWarningFrame;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.JavaChecker;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class ConsoleTerminal implements EventBus.Listener {

    private static final Logger log = Logger.getLogger(ConsoleTerminal.class);

    /**
     * Set only after LOGGED_IN, so that a logout arriving before login succeeds can be told apart
     * from one arriving after it.
     */
    private boolean authorizationAccepted;

    TradeClient client = TradeClient.getInstance();
    private boolean isStopOnFirstLoad;

    public static void main(String[] args) throws Exception {
        DOMConfigurator.configure("log4j.xml"); //NON-NLS
        // With fewer than three arguments the method logs the expected usage and returns before
        // any client or listener is created.
        if (args.length < 3){
            log.error("Not enough params!");
            log.error("Expected: user, pass, isStopOnFirstLoad");
            return;
        }

        // An unacceptable Java version only shows a warning; the login below still runs in both
        // branches.
        if (!JavaChecker.isJavaVersionAcceptable()) {
            JavaWarningFrame.showJavaVersionWarning();
        } else {
            Platform.setImplicitExit(false);
        }

        ConsoleTerminal terminal = new ConsoleTerminal();
        String login = args[0];
        String pass = args[1];
        terminal.isStopOnFirstLoad = Boolean.parseBoolean(args[2]);

        // The timer is armed before login, so the 15 seconds cover connecting as well as waiting
        // for market data.
        if (terminal.isStopOnFirstLoad) terminal.initTimer();
        terminal.doLogin(login, pass);
    }

    private void doLogin(String login, String pass) throws Exception {
        // The listener is registered before the FIX app starts, so the first session events cannot
        // be missed.
        client.getEventBus().addListener(this);
        client.startFixApp(login, pass);
    }

    @Override
    public void onEvent(String eventName, Object data) {
        if ("FIX_SESSION_EVENT".equals(eventName)) {
            if (data instanceof Logout) {
                // A logout after authorization was accepted is ignored, and the process keeps
                // running.
                if (!authorizationAccepted) {
                    stopClient();
                }
            } else if ("LOGGED_IN".equals(data)) {
                TradeClient.getInstance().sendSecurityRequest();
                authorizationAccepted = true;
            } else if ("Wrong password".equals(data)) {
                authorizationAccepted = false;
                log.error("WRONG_PASSWORD");
            }
        } else if ("FIX_EVENT".equals(eventName) && data instanceof MDIncRefresh) {
            // Whichever comes first, this refresh or the timer, ends the process.
            if (isStopOnFirstLoad) stopClient();
        }
    }

    private void initTimer(){
        // The default Timer thread is not a daemon and would keep the JVM alive, which is why
        // stopClient ends with System.exit.
        Timer timer = new Timer();
        timer.schedule(new Task(), 15000);
    }

    private class Task extends TimerTask {

        @Override
        public void run() {
            stopClient();
        }
    }

    private void stopClient() {
        // The listener is removed first so that no more events reach this object while the
        // platform shuts down.
        client.getEventBus().removeListener(this);
        Platform.exit();
        System.exit(0);
    }
}
