package kz.peldarix.next.utils;

import javafx.util.StringConverter;

/**
 * Implementation for javafx.util.StringConverter who's fromString method does
 * nothing
 * 
 * @param <T>
 *            the type of object to be converted to String
 */
public abstract class StringConverterAdapter<T> extends StringConverter<T> {
	@Override
	public T fromString(String s) {
		return null;
	}

}
