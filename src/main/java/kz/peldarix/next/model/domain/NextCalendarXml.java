/*
 * Fills the calendar with days read from calendar.xml in the working directory. The constructor
 * and updateCalendar both load the file's day elements and hand each one to a DayXml. DayXml
 * parses the date attribute and gives each child element a holiday or workday type, and fillDays
 * then adds each day to the calendar under its date. A shared instance is built when the class
 * loads, and read or parse errors there are only printed.
 */
package kz.peldarix.next.model.domain;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class NextCalendarXml extends NextCalendar {
    private final static NextCalendarXml INSTANCE = new NextCalendarXml();
    private static final String DAY_EL = "day";
    private static final String DATE_EL = "date";
    private static final String CALENDAR_XML = "calendar.xml";

    /**
     * Runs on every construction, so each new instance reads the file again; on failure no days
     * from the file are added.
     */
    public NextCalendarXml() {
        try {
            List<Element> daysEl = loadCalendar(System.getProperty("user.dir") + "/" + CALENDAR_XML);
            fillDays(daysEl);
        } catch (JDOMException | IOException e) {
            e.printStackTrace();
        }
    }

    private void fillDays(List<Element> daysEl) {
        for (Element d : daysEl) {
            DayXml day = new DayXml(d);
            addDay(day.getDate(), day);
        }
    }

    public static NextCalendarXml getInstance() {
        return INSTANCE;
    }

    /**
     * Inner class, so each day is tied to the calendar instance that creates it.
     */
    public class DayXml extends Day {
        public DayXml(Element dayEl) {
            List<Element> countries = dayEl.getChildren();

            Attribute dateAttr = dayEl.getAttribute(DATE_EL);
            if (dateAttr != null) {
                String strDate = dateAttr.getValue(); //e.g 2013-10-22
                // A missing or empty date attribute leaves the date unset, and fillDays still
                // passes the day to addDay, which skips it.
                if (strDate != null && !strDate.equals("")) {
                    // Only yyyy-MM-dd parses. A date in any other format is printed and left
                    // unset too, so the other days still load.
                    try {
                        setDate(LocalDate.parse(strDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                    } catch (DateTimeParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            DayType dayType;
            // Each child's element name becomes the key and its text picks the type: "H" is a
            // holiday, while "W", any other text or empty text counts as a workday. For example, a
            // child named X with text H marks the day a holiday under X.
            for (Element c : countries) {
                String cName = c.getName();
                String val = c.getValue();
                switch (val) {
                    case "H": dayType = DayType.HOLIDAY; break;
                    case "W":
                    default: dayType = DayType.WORKDAY; break;
                }
                putDayType(cName, dayType);
            }
        }

        /**
         * Builds a day directly without XML, setting the type for one key.
         */
        public DayXml(LocalDate date, String currency, DayType dayType) {
            this.date = date;
            currDayStatus.put(currency, dayType);
        }
    }

    /**
     * Parses the file with external entities and external DTDs turned off, and returns only the
     * root's direct children named day; any other elements are ignored.
     */
    public List<Element> loadCalendar(String file) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File xmlFile = new File(file);

        org.jdom2.Document document = builder.build(xmlFile);
        Element rootNode = document.getRootElement();
        return rootNode.getChildren(DAY_EL);
    }

    public List<Element> loadCalendar() throws JDOMException, IOException {
        return loadCalendar(System.getProperty("user.dir") + "/" + CALENDAR_XML);
    }

    /**
     * Re-reads the file and adds its days to this calendar. It returns false only when the loaded
     * list is null, and read or parse errors are thrown to the caller.
     */
    public boolean updateCalendar() throws JDOMException, IOException {
        List<Element> daysEl = loadCalendar(System.getProperty("user.dir") + "/" + CALENDAR_XML);
        if (daysEl != null) {
            fillDays(daysEl);
            return true;
        } else {
            return false;
        }
    }
}
