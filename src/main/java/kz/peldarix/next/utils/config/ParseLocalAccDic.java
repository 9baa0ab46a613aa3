/*
 * Loads account strings from dic/dictionary.dic under the working directory into a static sorted
 * set, creating an empty file when none exists. The set is allocated only when the singleton is
 * first built through make or getInstance. Before that, getSubAccounts returns an empty immutable
 * set and addToSubAccounts does nothing. fillSubAccounts reloads by clearing the set first; called
 * before the instance exists it throws NullPointerException on the null set.
 */
package kz.peldarix.next.utils.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ParseLocalAccDic {

    private static final Logger log = Logger.getLogger(ParseLocalAccDic.class);
    public static final String APP_HOME = System.getProperty("user.dir");  // "user.dir" --текущая рабочая папка приложения
    public static final String SUBACCDIC_PATH = APP_HOME + "/dic/dictionary.dic";

    private static volatile ParseLocalAccDic instance = null;
    /**
     * A TreeSet, so entries stay unique and in natural string order.
     */
    private static Set<String> subAccounts = null;

    public static Set<String> getSubAccounts() {
        if (ParseLocalAccDic.subAccounts == null) {
            return Collections.emptySet();
        } else {
            // Returns the live set rather than a copy, so a caller's changes are seen by every
            // other caller.
            return subAccounts;
        }
    }

    public static void addToSubAccounts(String addNewValue) {
        if (ParseLocalAccDic.subAccounts != null) {
            // Adds only in memory; nothing here writes the value to the dictionary file.
            ParseLocalAccDic.subAccounts.add(addNewValue);
        }
    }

    //Singletone
    private ParseLocalAccDic() {
        // The set must exist before reading, because fillSubAccounts clears and fills this static
        // field.
        ParseLocalAccDic.subAccounts = new TreeSet<String>();
        this.fillSubAccounts();
    }

    /**
     * Synchronized so concurrent first calls build exactly one instance and read the file once.
     */
    public static synchronized ParseLocalAccDic make() {
        if (instance == null)
            instance = new ParseLocalAccDic();
        return instance;
    }

    /**
     * Builds the instance on first use, which reads the dictionary file.
     */
    public static final ParseLocalAccDic getInstance() {
        return make();
    }
    public static String getDicPath(){
        return SUBACCDIC_PATH;
    }
    private static void load(final Reader reader, final Set<String> accounts) {
        final BufferedReader bufferedReader = new BufferedReader(reader);

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {  //пока могу читать из файла, то

                // Empty lines are skipped, and lines are not trimmed, so surrounding spaces stay
                // part of the account.
                if (!line.isEmpty()) {
                    line = line.replace("\uFEFF", "");   // для того, чтобы удалиить BOM.
                    // Catches a line that held only BOM characters and became empty after
                    // stripping.
                    if (!"".equals(line)) {


                        accounts.add(line);
                    }
                }
            }
        } catch (IOException ex) {
            // A read error ends the loop, keeping the lines already added.
            log.info("ParseLocalAccDic.load : IOException " + ex.getMessage());
        }


    }


    /**
     * Считываем лицевые счета из файла в список; если файла нет, он создаётся
     */
    public static void fillSubAccounts() {
        ParseLocalAccDic.subAccounts.clear();

        Reader in = null;
        try {
            in = new FileReader(SUBACCDIC_PATH);
            load(in, ParseLocalAccDic.subAccounts);
        } catch (FileNotFoundException e) {
            // Creates an empty dictionary; if the dic folder is missing, createNewFile throws
            // IOException, which is only logged.
            File newFile = new File(SUBACCDIC_PATH);
            try {
                boolean created = newFile.createNewFile();
                if (created){
                    log.info("dictionary.dic is created");
                }
            } catch (IOException ex) {
                log.error("ParseLocalAccDic.subAccounts:" + ex.getMessage());
            }
        } finally {
            // in stays null when the FileReader constructor failed, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    log.error("ParseLocalAccDic.subAccounts in finally block:" + ex.getMessage());
                }
            }
        }


    }


}
