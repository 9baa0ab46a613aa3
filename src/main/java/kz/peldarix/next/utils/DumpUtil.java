/*
 * Saves the day positions of all stored accounts to a file and loads such a file back into
 * InMemoryStorageImpl. A dump is a JDOM element tree written with Java object serialization. The
 * root holds one child per object, named by its class's full name, and each child's attributes are
 * the object's field values read through getters. Loading creates a fresh holder for each child
 * and restores every attribute by reflection, wrapping values with convert in new ObjectProperty
 * instances. It then stores the holder under its key, or merges a day position into its account.
 * storeDump writes the file and then reloads it.
 */
package kz.peldarix.next.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.TradeSessionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

public class DumpUtil {
    private static final Logger log = Logger.getLogger("DumpUtil");

    /**
     * Writes the dump and, once the streams are closed, reads the same file back with loadDump, so
     * the day positions just written are merged again into the accounts already in storage. An
     * IOException from opening, flushing or closing propagates and skips the reload.
     */
    public static void storeDump(String filename) throws IOException {
        final Storage storage = InMemoryStorageImpl.getInstance();
        log.info( String.format( "Exporting dump..."));

        log.info( String.format( "Saving dump to " + filename + "..."));

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(filename);

            oos = exportDump(storage, fos);
        } finally {
            if(oos != null) {
                // exportDump leaves its stream open, so flushing and closing it here is what
                // completes the file before the reload reads it.
                oos.flush();
                oos.close();
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        loadDump(filename);
    }

    public static void loadDump(String filename) throws IOException {
        final Storage storage = InMemoryStorageImpl.getInstance();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            // Reads exactly one serialized object, which must be a JDOM Element or a
            // ClassCastException follows. A ClassNotFoundException is printed and the load ends
            // without an error.
            ObjectInputStream oin = new ObjectInputStream(fis);
            Element element = (Element) oin.readObject();
            log.info("Loading dump...");

            // Only these five holder types are rebuilt, each stored under its own getKey(), and a
            // day position into its account. Any other child is logged and skipped.
            for (Element el : element.getChildren()) {
                if (el.getName().equals(IndicativeQuoteHolder.class.getName())) {
                    IndicativeQuoteHolder obj = new IndicativeQuoteHolder();
                    IndicativeQuoteHolder objRes = new IndicativeQuoteHolder();
                    // Fields are looked up on obj's class but written into objRes, which is the
                    // object returned and stored.
                    IndicativeQuoteHolder result = (IndicativeQuoteHolder) deserializeObj(obj, el, objRes);
                    storage.put(result, result.getKey());
                } else if (el.getName().equals(InstrHolder.class.getName())) {
                    InstrHolder obj = new InstrHolder();
                    InstrHolder objRes = new InstrHolder();
                    InstrHolder result = (InstrHolder) deserializeObj(obj, el, objRes);
                    storage.put(result, result.getKey());

                } else if (el.getName().equals(TradeSessionHolder.class.getName())) {
                    TradeSessionHolder obj = new TradeSessionHolder();
                    TradeSessionHolder objRes = new TradeSessionHolder();
                    TradeSessionHolder result = (TradeSessionHolder) deserializeObj(obj, el, objRes);
                    storage.put(result, result.getKey());
                } else if (el.getName().equals(DealHolder.class.getName())) {
                    DealHolder obj = new DealHolder();
                    DealHolder objRes = new DealHolder();
                    DealHolder result = (DealHolder) deserializeObj(obj, el, objRes);
                    storage.put(result, result.getKey());
                } else if (el.getName().equals(DayPositionHolder.class.getName())) {
                    DayPositionHolder obj = new DayPositionHolder();
                    DayPositionHolder objRes = new DayPositionHolder();
                    DayPositionHolder result = (DayPositionHolder) deserializeObj(obj, el, objRes);
                    // The day position is wrapped in a new account named after its acc value. An
                    // account already stored under that name absorbs it through update; otherwise
                    // the new account is stored with put(Holder).
                    AccountHolder acc = new AccountHolder();
                    acc.setName(result.getAcc());
                    acc.addDayPosition(result);
                    AccountHolder stored = storage.get(AccountHolder.class, acc.getName());
                    if (stored != null) {
                        stored.update(acc);
                    } else {
                        storage.put(acc);
                    }
                } else {
                    log.error("Unknown holder");
                }
            }
            log.info("Loaded from dump successfully");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restores each attribute of el into the declared field of the same name; inherited fields are
     * not searched. Fields named has… get Boolean.parseBoolean of the text. Every other field gets
     * a new property from convert, typed by the return type of the public getter named get plus
     * the capitalised field name. For example, price="12.5" with getPrice returning Double puts an
     * ObjectProperty holding 12.5 into price. A missing field or getter, or a value that cannot be
     * assigned, is printed, and only that attribute is skipped.
     */
    public static Object deserializeObj(Object obj, Element el, Object objRes) {
        for (Attribute attribute : el.getAttributes()) {
            log.info(attribute.getName() + ": " + attribute.getValue());
            String fieldName = attribute.getName();
            try {
                Field privateField = obj.getClass().getDeclaredField(fieldName);
                privateField.setAccessible(true);
                // A has… field receives a plain Boolean, so it must accept a boolean value rather
                // than a property.
                if (fieldName.startsWith("has")) {
                    boolean val = Boolean.parseBoolean(attribute.getValue());
                    privateField.set(objRes, val);
                } else {
                    String getMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
                    Method getMethod = obj.getClass().getMethod(getMethodName, null);

                    privateField.set(objRes, convert(attribute.getValue(), getMethod.getReturnType()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return objRes;
    }

    /**
     * Wraps val in a fresh property typed by returnType, and returns null for unsupported types.
     * Date values are read in the form Date.toString writes them, e.g. "Thu Dec 17 05:00:00 ALMT
     * 2026"; one that does not parse gives a property holding null. A malformed number throws
     * NumberFormatException. Boolean.valueOf never throws; anything other than "true" (ignoring
     * case) gives false.
     */
    public static ObjectProperty convert(String val, Class<?> returnType) {
        // A primitive and its wrapper give the same result; for example, long or Long with "42"
        // gives a property holding 42L.
        if (returnType == Long.class || returnType == long.class) {
            ObjectProperty<Long> result = new SimpleObjectProperty<>();
            result.setValue(Long.valueOf(val));
            return result;
        } else if (returnType == Double.class || returnType == double.class) {
            ObjectProperty<Double> result = new SimpleObjectProperty<>();
            result.setValue(Double.valueOf(val));
            return result;
        } else if (returnType == Date.class) {
            ObjectProperty<Date> result = new SimpleObjectProperty<>();
            result.setValue(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(val, new ParsePosition(0)));
            return result;
        } else if (returnType == Integer.class || returnType == int.class) {
            ObjectProperty<Integer> result = new SimpleObjectProperty<>();
            result.setValue(Integer.valueOf(val));
            return result;
        } else if (returnType == String.class) {
            ObjectProperty<String> result = new SimpleObjectProperty<>();
            result.setValue(val);
            return result;
        } else if (returnType == Boolean.class) {
            ObjectProperty<Boolean> result = new SimpleObjectProperty<>();
            result.setValue(Boolean.valueOf(val));
            return result;
        } else {
            log.error("Cannot convert value: " + val  + ", class type: "  + returnType);
            return null;
        }
    }

    /**
     * Builds a root element with one child per day position of every stored account, in the
     * storage's account order, and writes it as one serialized object. The stream is returned open
     * for the caller to flush and close. If creating or writing it fails, the exception is
     * printed, and the returned stream may be null or partly written.
     */
    public static ObjectOutputStream exportDump(Storage storage, FileOutputStream fos) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(fos);
            Element root = new Element("root");
            List<AccountHolder> accs = storage.findAll(AccountHolder.class);
            if (accs != null) {
                for (AccountHolder acc : accs) {
                    List<DayPositionHolder> dayPositions = acc.getDayPositions();
                    if (dayPositions != null) {
                        for (DayPositionHolder dayPosition : dayPositions) {
                            root.addContent(serizalizeObj(dayPosition));
                        }
                    }
                }
            }
            oos.writeObject(root);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return oos;
    }

    /**
     * Turns an object into an element named by its class's full name, with one attribute per
     * declared field. Each value is String.valueOf of a public no-argument accessor: get plus the
     * capitalised name, or, for fields starting with has, the method named like the field itself.
     * For example, field price read through getPrice() returning 12.5 gives price="12.5". Null
     * values and fields without such a method are logged and left out. loadDump and deserializeObj
     * match on these element and attribute names.
     */
    public static Element serizalizeObj(Object obj) {
        Element el = new Element(obj.getClass().getName());
        Field[] attributes = obj.getClass().getDeclaredFields();
        for (Field field : attributes) {
            String fieldName = field.getName();
            try {
                String methodName;
                if (fieldName.startsWith("has")) {
                    methodName = fieldName;
                } else {
                    methodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
                }
                Method method = obj.getClass().getMethod(methodName, null);
                // An exception thrown by the getter itself arrives as InvocationTargetException
                // and skips only this field.
                Object value = method.invoke(obj, null);
                if (value != null) {
                    log.info(field.getName() + "=" + value);
                    el.setAttribute(field.getName(), String.valueOf(value));
                } else {
                    log.error(field.getName());
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                log.error(field.getName());
            }
        }
        return el;
    }
}
