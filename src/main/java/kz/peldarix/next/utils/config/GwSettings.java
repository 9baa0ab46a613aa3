/*
 * Holds one gateway's connection settings, parsed once from a positional string array and exposed
 * read-only through getters; ServerSelector filters, labels and writes these values into the FIX
 * client config.
 */
package kz.peldarix.next.utils.config;

public class GwSettings {
    private final String name;
    private final String market;
    private final String targetComId;
    private final String host;
    private final String port;
    private final boolean useSsl;
    private final boolean isProd;
    private final String connection;
    private final String place;



    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getTargetComId() {
        return targetComId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public boolean isProd() {
        return isProd;
    }

    public String getConnection() {
        return connection;
    }

    public String getPlace() { return place; }

    /**
     * Expects at least nine elements in this order: name, market, target comp id, host, port, ssl
     * flag, environment, connection, place; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public GwSettings(String[] data) {
        name = data[0];
        market = data[1];
        targetComId = data[2];
        host = data[3];
        port = data[4];
        // Any value other than exactly "nossl" enables SSL, so "ssl" or "" both give true.
        useSsl = !data[5].equals("nossl");
        isProd = data[6].equals("prod");
        // Only "local" keeps a local connection; every other value becomes "public".
        connection = data[7].equals("local") ? "local" : "public";
        place = data[8];
    }
}
