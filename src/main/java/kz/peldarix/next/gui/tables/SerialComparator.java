/*
 * Orders serial strings by the number after the first underscore, e.g. "X_9" before "X_10"; null
 * sorts first.
 */
package kz.peldarix.next.gui.tables;

import java.util.Comparator;

public class SerialComparator implements Comparator<String> {

	public static final String PREFIX_ENS_SYMBOL = "_";

	@Override
	public int compare(String serial1, String serial2) {
		if (serial1 == null)
			return serial2 == null ? 0 : -1;
		if (serial2 == null)
			return 1;

		// indexOf returns -1 when there is no underscore, so prefixEnd becomes 0 and the whole
		// string is kept.
		final int prefixEnd = serial1.indexOf(PREFIX_ENS_SYMBOL) + 1;
		serial1 = serial1.substring(prefixEnd, serial1.length());

		final int prefixEnd2 = serial2.indexOf(PREFIX_ENS_SYMBOL) + 1;
		serial2 = serial2.substring(prefixEnd2, serial2.length());

		Long serialOne, serialTwo;
		try {
			serialOne = Long.parseLong(serial1);
			serialTwo = Long.parseLong(serial2);
		} catch (NumberFormatException ne) {
			// A numeric serial sorts before a non-numeric one, and two non-numeric ones compare as
			// text, e.g. "7" < "H1" < "H2".
			int numericFirst = Boolean.compare(serial2.matches("-?\\d+"), serial1.matches("-?\\d+"));
			return numericFirst != 0 ? numericFirst : serial1.compareTo(serial2);
		}

		return serialOne.compareTo(serialTwo);
	}

}
