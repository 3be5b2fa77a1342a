/*
 * Stand-in for the maker's functional library, which can't be had: a two-argument function whose
 * lambda may throw a checked exception. apply() rethrows it unchanged.
 */
package com.siggemannen.functional.throwing;

@FunctionalInterface
public interface ThrowingBiFunction<T, U, R> {

	R applyThrows(T t, U u) throws Exception;

	default R apply(T t, U u) {
		try {
			return applyThrows(t, u);
		} catch (Exception e) {
			throw ThrowingFunction.<RuntimeException>rethrow(e);
		}
	}
}
