/*
 * Fetches a channel's RSS document from its URL, parses it with JDOM and adds one FeedMessage per
 * item element under the root's channel element, in document order. Any exception is logged and
 * ends the reading, so the returned Feed keeps whatever items were added before it. A missing
 * channel element gives an empty Feed.
 */
package kz.peldarix.next.utils.news;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reads the RSS 2.0 feed of a channel: every channel/item with its title, link and pubDate.
 * A feed that cannot be read gives an empty Feed.
 */
public class RSSFeedParser {
    private static final Logger log = Logger.getLogger(RSSFeedParser.class);
    private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    private final Channel channel;

    public RSSFeedParser(Channel channel) {
        this.channel = channel;
    }

    public Feed readFeed() {
        Feed feed = new Feed();
        try (InputStream in = new URL(channel.getUrl()).openStream()) {
            SAXBuilder builder = new SAXBuilder();
            // Turns off loading of external DTDs, so a feed that declares one is parsed without
            // fetching it.
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(in);
            Element rss = doc.getRootElement().getChild("channel");
            if (rss == null) return feed;
            for (Element item : rss.getChildren("item")) {
                feed.getMessages().add(new FeedMessage(item.getChildTextTrim("title"),
                        item.getChildTextTrim("link"), parseDate(item.getChildTextTrim("pubDate"))));
            }
        } catch (Exception e) {
            log.error("Can't read the feed " + channel.getUrl(), e);
        }
        return feed;
    }

    private static Date parseDate(String text) {
        // A missing pubDate element gives null text, hence a null date.
        if (text == null) return null;
        try {
            // A new SimpleDateFormat per call because that class is not thread-safe; the English
            // locale lets day and month names such as Mon and Jan parse whatever the default
            // locale is.
            return new SimpleDateFormat(RFC_822, Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
