package kz.peldarix.next.gui.forms;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.next.utils.news.Channel;
import kz.peldarix.next.utils.news.Feed;
import kz.peldarix.next.utils.news.FeedMessage;
import kz.peldarix.next.utils.news.RSSFeedParser;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Window that lists news items from RSS feeds. Its position and size are written under a "news"
 * element by serialize and restored by deserialize.
 */
public class NewsPanel extends Stage implements XmlSerializable, EventBus.Listener {

    VBox newsPanel;

    /**
     * Static, so all instances share it: the first window adds the parser, and loadNews reads
     * every parser in the list.
     */
    private static final List<RSSFeedParser> parsersList = new ArrayList<>();
    private static final String XML_NAME   = "news";
    private static final String XML_X      = "x";
    private static final String XML_Y      = "y";
    private static final String XML_HEIGHT = "height";
    private static final String XML_WIDTH  = "width";

    /**
     * The reloads of startNewsUpdater, or null before it runs.
     */
    private ScheduledExecutorService scheduler;


    public NewsPanel(Image logo, ResourceBundle bundle) {
        /*Scene*/
            ScrollPane mainPanel = new ScrollPane();
            mainPanel.setFitToWidth(true);
            mainPanel.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            newsPanel = new VBox(13);
            mainPanel.setContent(newsPanel);
            Scene scene = new Scene(mainPanel, 450, 400);
            scene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
        /*Stage set*/
            setMinHeight(200);
            setMinWidth(200);
            setScene(scene);
            getIcons().add(logo);
            setTitle(bundle.getString("label.news"));
            sizeToScene();

         /*Parsers*/
            if (parsersList.isEmpty())
                parsersList.add( new RSSFeedParser(new Channel("Новости Биржи", "http://news.example/ru/feed/news/main")) );
    }

    public void loadNews() {
        // Clearing and refilling the children must happen on the JavaFX thread, because the panel
        // belongs to a live scene. The feeds are read on the calling thread, so callers keep it
        // off the JavaFX thread and a slow feed does not hold up the UI.
        List<FeedMessage> messages = new ArrayList<>();
        // Items appear in parser order, then in the order each feed returns its messages.
        for(RSSFeedParser parser: parsersList) {
            Feed feed = parser.readFeed();
            messages.addAll(feed.getMessages());
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Replace the previously loaded items instead of appending duplicates on every refresh
                newsPanel.getChildren().clear();
                for(FeedMessage mes: messages) {
                    NewsItem newsItem = new NewsItem(mes.getPubDate(), mes.getTitle(), mes.getLink());
                    newsPanel.getChildren().add(newsItem);
                }
            }
        });
    }

    public void startNewsUpdater() {
        // One worker thread, so reloads never overlap. The thread is non-daemon, so it keeps the
        // JVM running until the scheduler is shut down, which close does.
        scheduler = Executors.newScheduledThreadPool(1,
                r -> {
                    Thread t = new Thread(r);
                    t.setDaemon(false);
                    return t;
                });

        // The first reload is 2 s after start, then each one is 10 s after the previous one
        // returns. loadNews reads the feeds here and only queues the rebuild on the JavaFX thread,
        // so the delay counts from queuing, not from the finished rebuild.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                loadNews();
            }
        }, 2l, 10l, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        super.close();
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    @Override
    public void onEvent(String eventName, Object data) {

    }

    @Override
    public Element serialize() {
        final Stage stage = this;
        final String height = Double.toString(stage.getHeight());
        final String width = Double.toString(stage.getWidth());
        final String x = Double.toString(stage.getX());
        final String y = Double.toString(stage.getY());
        // Values are stored as Double.toString text, for example "450.0", which deserialize reads
        // back with Double.parseDouble.
        final Element el = new Element(XML_NAME);
        el.setAttribute(XML_X, x);
        el.setAttribute(XML_Y, y);
        el.setAttribute(XML_HEIGHT, height);
        el.setAttribute(XML_WIDTH, width);
        return el;
    }

    @Override
    public void deserialize(final Element win) {
        if(win == null )
            return;

        // Looks for a "news" child of the given element. A null element or a missing child leaves
        // the window as it is.
        final Element el = win.getChild(XML_NAME);
        if(el == null)
            return;

        final Attribute xAtt = el.getAttribute(XML_X);
        final Attribute yAtt = el.getAttribute(XML_Y);
        final Attribute heightAtt = el.getAttribute(XML_HEIGHT);
        final Attribute widthAtt = el.getAttribute(XML_WIDTH);
        // A missing attribute falls back to its own default. One missing attribute does not
        // discard the others.
        final String x = xAtt != null ? xAtt.getValue() : "0";
        final String y = yAtt != null ? yAtt.getValue() : "0";
        final String height = heightAtt != null ? heightAtt.getValue() : "450";
        final String width = widthAtt != null ? widthAtt.getValue() : "400";

        final Stage stage = this;
        // Parsing happens here on the JavaFX thread, so non-numeric text throws
        // NumberFormatException there, not in the caller.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                stage.setHeight(Double.parseDouble(height));
                stage.setWidth(Double.parseDouble(width));
                double xDbl = Double.parseDouble(x);
                double yDbl = Double.parseDouble(y);
                // If either coordinate is negative, both are reset. For example, (-8, 120) becomes
                // (0, 0).
                if(xDbl < 0 || yDbl < 0) {
                    xDbl = 0;
                    yDbl = 0;
                }
                stage.setX(xDbl);
                stage.setY(yDbl);
            }
        });
    }


    /**
     * One entry shows the formatted date above the title, which wraps to the panel width. The
     * whole box reacts to the mouse.
     */
    private class NewsItem extends VBox {
        private Label date;
        private Label body;

        String link;

        NewsItem(Date date, String body, String link) {
            super(4);
            this.setStyle("-fx-background-color: #e4e4e4");
            this.date = new Label(FormatUtil.format(date));
            this.body = new Label(body);
            this.body.setWrapText(true);
            this.link = link;

            getChildren().add(this.date);
            getChildren().add(this.body);

            makeLinkable();
        }

        private void makeLinkable() {
            setOnMouseEntered(new EventHandler<MouseEvent>(){
                public void handle(MouseEvent mouseEvent) {
                    body.setStyle("-fx-underline: true");
                }
            });
            setOnMouseExited(new EventHandler<MouseEvent>(){
                public void handle(MouseEvent mouseEvent) {
                    body.setStyle("-fx-underline: false");
                }
            });
            setOnMouseClicked(new EventHandler<MouseEvent>(){
                public void handle(MouseEvent mouseEvent) {
                    // Only single clicks open the link. A null link, or a platform without Desktop
                    // support, ignores the click. A bad URI or a browser failure is printed and
                    // not rethrown.
                    if(link != null && mouseEvent.getClickCount() == 1 && Desktop.isDesktopSupported()) {
                        try {
                            Desktop.getDesktop().browse(new URI(link));
                        } catch (IOException | URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }
}
