/*
 * Answers user-service GET requests on the chat server. It checks the shared secret, then adds,
 * deletes, enables or disables an account in ChatUserStore, and always replies with HTTP 200 and a
 * result or error element.
 */
package kz.peldarix.stubs.chat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountCreationException;

/**
 * Stand-in for the Openfire User Service plugin (GET /plugins/userService/userservice with type,
 * secret, username and, for "add", password). Answers HTTP 200 with &lt;result&gt;ok&lt;/result&gt; or
 * &lt;error&gt;Name&lt;/error&gt; (RequestNotAuthorised, IllegalArgumentException,
 * UserAlreadyExistsException, UserNotFoundException), and changes the chat server's own accounts.
 */
public class UserServiceHandler implements HttpHandler {

    public static final String PATH = "/plugins/userService/userservice";

    private final ChatUserStore users;
    private final String secret;

    public UserServiceHandler(ChatUserStore users, String secret) {
        this.users = users;
        this.secret = secret;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String answer = process(params);
        System.out.println("user service " + params.get("type") + " " + params.get("username") + ": " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String process(Map<String, String> params) {
        if (secret == null || !secret.equals(params.get("secret"))) {
            return error("RequestNotAuthorised");
        }
        String type = params.get("type");
        String username = params.get("username");
        if (type == null || username == null || username.isEmpty()) {
            return error("IllegalArgumentException");
        }
        Entity jid = users.toJid(username);
        switch (type) {
            case "add":
                String password = params.get("password");
                if (password == null) {
                    return error("IllegalArgumentException");
                }
                try {
                    users.addUser(jid, password);
                } catch (AccountCreationException e) {
                    return error("UserAlreadyExistsException");
                }
                return OK;
            case "delete":
                return users.deleteUser(jid) ? OK : error("UserNotFoundException");
            case "enable":
                return users.setEnabled(jid, true) ? OK : error("UserNotFoundException");
            case "disable":
                return users.setEnabled(jid, false) ? OK : error("UserNotFoundException");
            default:
                return error("IllegalArgumentException");
        }
    }

    private static final String OK = "<result>ok</result>";

    private static String error(String name) {
        return "<error>" + name + "</error>";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
