/*
 * Tests ReaderTokenizerImpl through the ReaderTokenizer interface, covering delimiter search,
 * skipping, lookahead, end-of-stream, position tracking, closing and non-blocking reads. Most
 * tests build a fresh tokenizer over a StringReader. Some use a one-character-per-read reader or a
 * pipe instead. Many tests follow a call with another next or startsWith to check what the first
 * call left unconsumed.
 */
package org.sysara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ReaderTokenizerImplTest {
	
	private static ReaderTokenizer tokenizer(String text) {
		return new ReaderTokenizerImpl(new StringReader(text));
	}
	
	/**
	 * Builds padding of exact length, so that delimiters can be placed at chosen offsets around
	 * the 1024-character lookup boundaries.
	 */
	private static String repeat(char c, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}
	
	@Test
	public void nextStopsBeforeNearestDelimiter() {
		ReaderTokenizer tokenizer = tokenizer("a,b;c");
		// The delimiter that occurs first in the text wins, whatever its order in the array: ","
		// at index 1 beats ";" at index 3.
		assertEquals("a", tokenizer.next(new String[]{ ";", "," }));
		assertTrue(tokenizer.startsWith(",b"));
		tokenizer.skip(",");
		// No delimiter is found, so next returns everything up to the end of the stream.
		assertEquals("b;c", tokenizer.next("x"));
		
		// "END" straddles the end of the first 1024-character lookup, then of the second
		tokenizer = tokenizer(repeat('x', 1022) + "END" + repeat('y', 2043) + "END");
		String[] delimiters = { ";", "END" };
		// The x's fill indices 0–1021, so "END" sits at 1022–1024 and crosses the first lookup's
		// end.
		assertEquals(repeat('x', 1022), tokenizer.next(delimiters));
		tokenizer.skip("END");
		assertEquals(repeat('y', 2043), tokenizer.next(delimiters));
		assertTrue(tokenizer.startsWith("END"));
		
		// a reader that hands over one character a read
		tokenizer = new ReaderTokenizerImpl(new FilterReader(new StringReader("key=value\n")) {
			@Override
			public int read(char[] buffer, int offset, int length) throws IOException {
				// Capping every read at one character means startsWith and skip must gather their
				// text across many reads.
				return super.read(buffer, offset, Math.min(length, 1));
			}
		});
		assertTrue(tokenizer.startsWith("key"));
		tokenizer.skip("key=");
		assertEquals("value", tokenizer.next("\n"));
	}
	
	@Test
	public void nextRejectsBadDelimiters() {
		ReaderTokenizer tokenizer = tokenizer("abc");
		// Each case must throw before consuming anything, which lets one tokenizer serve all
		// three: no delimiters, an empty delimiter, and a 1024-character delimiter.
		for(String[] delimiters : new String[][]{ {}, { "a", "" }, { "a", repeat('x', 1024) } }) {
			try {
				tokenizer.next(delimiters);
				fail("accepted " + delimiters.length + " delimiters");
			} catch(IllegalArgumentException e) {
			}
		}
	}
	
	@Test
	public void nextWhitespaceStopsAtSpaceTabOrNewline() {
		ReaderTokenizer tokenizer = tokenizer("one two\tthree\nfour");
		assertEquals("one", tokenizer.nextWhitespace());
		tokenizer.skip(" ");
		assertEquals("two", tokenizer.nextWhitespace());
		tokenizer.skip("\t");
		assertEquals("three", tokenizer.nextWhitespace());
		tokenizer.skip("\n");
		assertEquals("four", tokenizer.nextWhitespace());
	}
	
	@Test
	public void skipConsumesOnlyExpectedText() {
		ReaderTokenizer tokenizer = tokenizer("key=value");
		tokenizer.skip("key");
		try {
			// "==" fails only at its second character, yet the matching first "=" must stay
			// unconsumed, as the next assertion checks.
			tokenizer.skip("==");
			fail();
		} catch(NoSuchElementException e) {
		}
		assertEquals("=value", tokenizer.next(";"));
	}
	
	@Test
	public void skipWhitespaceStopsAtOtherCharacter() {
		ReaderTokenizer tokenizer = tokenizer(" \t\r\n x y");
		tokenizer.skipWhitespace();
		// Only leading whitespace goes; the space between x and y remains.
		assertEquals("x y", tokenizer.next(";"));
	}
	
	@Test
	public void skipLineConsumesLineAndNewline() {
		ReaderTokenizer tokenizer = tokenizer("a b\nc\nd");
		tokenizer.skipLine();
		assertTrue(tokenizer.startsWith("c\n"));
		tokenizer.skipLine();
		// The last line, "d", has no newline and is still consumed, reaching the end.
		tokenizer.skipLine();
		assertTrue(tokenizer.endOfStream());
	}
	
	@Test
	public void startsWithConsumesNothing() {
		ReaderTokenizer tokenizer = tokenizer("abc");
		assertTrue(tokenizer.startsWith("ab"));
		assertFalse(tokenizer.startsWith("b"));
		// A prefix longer than the remaining text gives false rather than an exception.
		assertFalse(tokenizer.startsWith("abcd"));
		assertEquals("abc", tokenizer.next(";"));
	}
	
	@Test
	public void endOfStreamOnceReaderEndedAndAllConsumed() {
		ReaderTokenizer tokenizer = tokenizer("ab");
		assertFalse(tokenizer.endOfStream());
		assertFalse(tokenizer.startsWith("abc"));
		assertFalse(tokenizer.startsWith("abc")); // the reader reports its end here
		// The reader has ended, but "ab" is still unconsumed, so this is not yet the end of the
		// stream.
		assertFalse(tokenizer.endOfStream());
		tokenizer.skip("ab");
		assertTrue(tokenizer.endOfStream());
	}
	
	@Test
	public void lineAndColumnFollowReads() {
		ReaderTokenizer tokenizer = tokenizer("a\nb\nc\n" + repeat('x', 1100) + "y");
		tokenizer.next("y");
		assertEquals(4, tokenizer.line());
		assertEquals(1101, tokenizer.column());
	}
	
	@Test(expected = IOException.class)
	public void closeClosesReader() throws IOException {
		StringReader reader = new StringReader("a");
		ReaderTokenizer tokenizer = new ReaderTokenizerImpl(reader);
		tokenizer.close();
		// Reading a closed StringReader throws the IOException this test expects.
		reader.read();
	}
	
	/**
	 * The timeout turns a tokenizer that blocks on the empty pipe into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 5000)
	public void nonBlockingTakesOnlyWhatIsReady() throws IOException {
		PipedReader reader = new PipedReader();
		PipedWriter writer = new PipedWriter(reader);
		ReaderTokenizer tokenizer = new ReaderTokenizerImpl(reader, false);
		// With nothing ready, next returns an empty string instead of waiting, and the stream is
		// not reported ended.
		assertEquals("", tokenizer.next("\n"));
		assertFalse(tokenizer.endOfStream());
		writer.write("ab\n");
		assertEquals("ab", tokenizer.next("\n"));
		tokenizer.skip("\n");
		// fills the ring buffer up to the end of its array, and no more is ready
		writer.write(repeat('x', 1021));
		// No newline arrives, so next returns all the ready text.
		assertEquals(repeat('x', 1021), tokenizer.next("\n"));
	}
	
}
