package kz.peldarix.next.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes a password that meets the change-password form's rules: latin letters only, at least two
 * upper-case and two lower-case letters, a digit and a special character.
 */
public class PassGenerator {
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "!@#$%^&*_+=?";
    private static final String ALL = UPPER + LOWER + DIGITS + SPECIAL;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A password of the given length (at least 6: the rules need six fixed characters). */
    public static String generatePass(int length) {
        List<Character> chars = new ArrayList<>();
        String[] required = {UPPER, UPPER, LOWER, LOWER, DIGITS, SPECIAL};
        for (String set : required) chars.add(pick(set));
        while (chars.size() < length) chars.add(pick(ALL));
        Collections.shuffle(chars, RANDOM);
        StringBuilder pass = new StringBuilder();
        for (char c : chars) pass.append(c);
        return pass.toString();
    }

    private static char pick(String set) {
        return set.charAt(RANDOM.nextInt(set.length()));
    }
}
