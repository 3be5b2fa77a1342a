/*
 * Stand-in for the maker's parser library, which can't be had: a CharStream that shows the lexer
 * upper-cased characters through LA() and hands everything else, the text included, to the
 * wrapped stream.
 */
package com.siggemannen.codeparser.antler;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;

public class CaseChangingCharStreamUpper implements CharStream {

	private final CharStream stream;

	public CaseChangingCharStreamUpper(CharStream stream) {
		this.stream = stream;
	}

	@Override
	public int LA(int i) {
		int c = stream.LA(i);
		return c <= 0 ? c : Character.toUpperCase(c);
	}

	@Override
	public String getText(Interval interval) {
		return stream.getText(interval);
	}

	@Override
	public void consume() {
		stream.consume();
	}

	@Override
	public int mark() {
		return stream.mark();
	}

	@Override
	public void release(int marker) {
		stream.release(marker);
	}

	@Override
	public int index() {
		return stream.index();
	}

	@Override
	public void seek(int index) {
		stream.seek(index);
	}

	@Override
	public int size() {
		return stream.size();
	}

	@Override
	public String getSourceName() {
		return stream.getSourceName();
	}
}
