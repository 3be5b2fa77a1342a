/*
 * Stand-in for the maker's functional library, which can't be had: a function whose lambda may
 * throw a checked exception. apply() rethrows it unchanged.
 */
package com.siggemannen.functional.throwing;

@FunctionalInterface
public interface ThrowingFunction<T, R> {

	R applyThrows(T t) throws Exception;

	default R apply(T t) {
		try {
			return applyThrows(t);
		} catch (Exception e) {
			throw ThrowingFunction.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Throws e as it is, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	static <E extends Exception> RuntimeException rethrow(Exception e) throws E {
		throw (E) e;
	}
}
