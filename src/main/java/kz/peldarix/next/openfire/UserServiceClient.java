/*
 * Manages server accounts through the userService HTTP plugin. Each public method builds a GET URL
 * carrying the operation type, the shared secret and the user's fields, fetches the body through
 * sendApiRequest, and reads it with getStatus. An exact result element decides the boolean, and
 * otherwise the error element is mapped to ResponseError and printed. Instances keep only host,
 * port and secret, with no connection state between calls.
 */
package kz.peldarix.next.openfire;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class UserServiceClient {

    /**
     * getError matches these by exact constant name against the error element's text, so renaming
     * one stops it from matching.
     */
    public enum ResponseError {
        IllegalArgumentException,
        UserNotFoundException,
        UserAlreadyExistsException,
        RequestNotAuthorised,
        UserServiceDisabled,
        SharedGroupException
    }

    public static final String TYPE_ADD = "add";
    public static final String TYPE_DELETE = "delete";
    public static final String TYPE_ENABLE = "enable";
    public static final String TYPE_DISABLE = "disable";

    private String host;
    private int port;
    private String secret;

    public UserServiceClient(String host, int port, String secret) {
        this.host = host;
        this.port = port;
        this.secret = secret;
    }

    /**
     * Returns true only for a reply reading result ok; any other result word, or an error reply,
     * gives false. BasicResponseHandler turns an HTTP status of 300 or more into an IOException,
     * so those never reach the parsing.
     */
    public boolean addUser(String name, String pass) throws IOException {
        String response = sendApiRequest(
                "http://" + host + ":" + port + "/plugins/userService/userservice?" +
                        "type=" + TYPE_ADD + "&" +
                        "secret=" + encode(secret) + "&" +
                        "username=" + encode(name) + "&" +
                        "password=" + encode(pass)
        );
        System.out.println("response = " + response);
        // For the body "<result>ok</result>" this gives "ok" and returns true, while
        // "<error>UserAlreadyExistsException</error>" gives null here and falls through to the
        // error branch.
        String okStatus = getStatus(response, "result");
        if (okStatus != null) {
            return "ok".equals(okStatus);
        }

        String erStatus = getStatus(response, "error");
        ResponseError er = getError(erStatus);
        System.out.println("erStatus = " + er);
        return false;
    }

    /**
     * Works like addUser with the delete type and no password.
     */
    public boolean deleteUser(String name) throws IOException {
        String response = sendApiRequest(
                "http://" + host + ":" + port + "/plugins/userService/userservice?" +
                        "type=" + TYPE_DELETE + "&" +
                        "secret=" + encode(secret) + "&" +
                        "username=" + encode(name)
        );
        System.out.println("response = " + response);
        String okStatus = getStatus(response, "result");
        if (okStatus != null) {
            return "ok".equals(okStatus);
        }

        String erStatus = getStatus(response, "error");
        ResponseError er = getError(erStatus);
        System.out.println("erStatus = " + er);
        return false;
    }

    /**
     * Works like addUser with the disable type and no password.
     */
    public boolean disableUser(String name) throws IOException {
        String response = sendApiRequest(
                "http://" + host + ":" + port + "/plugins/userService/userservice?" +
                        "type=" + TYPE_DISABLE + "&" +
                        "secret=" + encode(secret) + "&" +
                        "username=" + encode(name)
        );
        System.out.println("response = " + response);
        String okStatus = getStatus(response, "result");
        if (okStatus != null) {
            return "ok".equals(okStatus);
        }

        String erStatus = getStatus(response, "error");
        ResponseError er = getError(erStatus);
        System.out.println("erStatus = " + er);
        return false;
    }

    /**
     * Works like addUser with the enable type and no password.
     */
    public boolean enableUser(String name) throws IOException {
        String response = sendApiRequest(
                "http://" + host + ":" + port + "/plugins/userService/userservice?" +
                        "type=" + TYPE_ENABLE + "&" +
                        "secret=" + encode(secret) + "&" +
                        "username=" + encode(name)
        );
        System.out.println("response = " + response);
        String okStatus = getStatus(response, "result");
        if (okStatus != null) {
            return "ok".equals(okStatus);
        }

        String erStatus = getStatus(response, "error");
        ResponseError er = getError(erStatus);
        System.out.println("erStatus = " + er);
        return false;
    }

    // Escapes a query parameter value; null is sent as "null"
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static String getStatus(String text, String tag) {
        // Create a pattern to match the message
        String regex = "<" + tag + ">([a-zA-Z]+)</" + tag + ">[\\s]?";
        // Create a Pattern object
        Pattern p = Pattern.compile(regex);
        // Now create matcher object.
        Matcher m = p.matcher(text);
        // matches() needs the whole body to be the element, so any text before it, such as an XML
        // declaration, or more than one trailing whitespace character, such as "\r\n", yields
        // null. The group accepts letters only.
        if (m.matches()) {
            return m.group(1);
        }
        return null;
    }

    // A reply without an error name, or with one not listed in ResponseError, gives null
    private static ResponseError getError(String name) {
        for (ResponseError error : ResponseError.values()) {
            if (error.name().equals(name)) {
                return error;
            }
        }
        return null;
    }

    private String sendApiRequest(String url) throws IOException {
        // A new client is made per request, and its connection manager is shut down after the body
        // is read, so no connections stay pooled between calls.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // Prepare a request object
        HttpGet httpget = new HttpGet(url);

        // Execute the request
        ResponseHandler<String> handler = new BasicResponseHandler();
        String text = httpclient.execute(httpget, handler);

        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        httpclient.getConnectionManager().shutdown();
        return text;
    }

    /**
     * Runs one add request against a fixed host on port 9090 for a quick manual check.
     */
    public static void main(String[] args) throws IOException {
        String host = "openfire.example";
        int port = 9090;
        String secret = "SECRET_PLACEHOLDER";
        UserServiceClient client = new UserServiceClient(host, port, secret);
        client.addUser("testuser", "PASSWORD_PLACEHOLDER");
    }

}
