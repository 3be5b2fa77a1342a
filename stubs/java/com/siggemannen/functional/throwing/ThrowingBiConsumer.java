/*
 * Stand-in for the maker's functional library, which can't be had: a BiConsumer whose lambda may
 * throw a checked exception. accept() rethrows it unchanged.
 */
package com.siggemannen.functional.throwing;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U> extends BiConsumer<T, U> {

	void acceptThrows(T t, U u) throws Exception;

	@Override
	default void accept(T t, U u) {
		try {
			acceptThrows(t, u);
		} catch (Exception e) {
			throw ThrowingFunction.<RuntimeException>rethrow(e);
		}
	}
}
