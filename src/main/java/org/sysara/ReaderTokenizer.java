/*
 * Declares a cursor over character input that reads delimited tokens, peeks at or skips expected
 * text, and tracks line and column.
 */
package org.sysara;

import java.io.IOException;
import java.util.NoSuchElementException;

public interface ReaderTokenizer {
	
	public static final String WHITESPACE = " \t\n\r";
	/**
	 * Splitting on (?!^) yields one single-character string per whitespace character.
	 */
	public static final String[] WHITESPACE_ARRAY = WHITESPACE.split("(?!^)");
	
	public String next(String delimiter);
	public String next(String[] delimiters);
	public String nextWhitespace();
	public void skip(String text) throws NoSuchElementException;
	public void skipWhitespace();
	public void skipLine();
	public boolean startsWith(String text);
	public boolean endOfStream();
	public int line();
	public int column();
	public void close() throws IOException;
	
}
