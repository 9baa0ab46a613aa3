package kz.peldarix.next.utils.news;

/**
 * An RSS feed to read: its display name and its address.
 */
public class Channel {
    private final String name;
    private final String url;

    public Channel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
