/*
 * Holds one feed item's title, link and publication date in final fields set once by the
 * constructor; any of them is null when the feed lacks it or, for the date, cannot parse it.
 */
package kz.peldarix.next.utils.news;

import java.util.Date;

/**
 * One news item: title, link and publication date.
 */
public class FeedMessage {
    private final String title;
    private final String link;
    private final Date pubDate;

    public FeedMessage(String title, String link, Date pubDate) {
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
