package org.sysara;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

public class ReaderTokenizerImpl implements ReaderTokenizer {
	
	private final Reader reader;
	private final char[] buffer = new char[1024];
	/**
	 * When false, loading returns without reading unless the reader reports ready, so reads may
	 * return fewer characters.
	 */
	private final boolean mayBlock;
	
	private int bufferPosition = 0; // index from where to read next
	private int bufferLimit = 0; // index of first unused slot
	/**
	 * Tells a full buffer from an empty one, since position equals limit in both cases.
	 */
	private boolean bufferEmtpy = true;
	private boolean endOfStream = false;
	
	private int line = 1;
	private int column = 1;
	
	public ReaderTokenizerImpl(Reader reader) {
		this(reader, true);
	}
	
	public ReaderTokenizerImpl(Reader reader, boolean mayBlock) {
		this.reader = reader;
		this.mayBlock = mayBlock;
	}
	
	public String next(String delimiter) {
		return next(new String[]{ delimiter });
	}
	
	public String next(String[] delimiters) {
		try {
			if(delimiters.length == 0)
				throw new IllegalArgumentException();
			// Each pass must advance at least one character, which needs maxLength below the
			// buffer size. An empty delimiter would match at index 0 forever.
			if(maxLength(delimiters) >= buffer.length || minLength(delimiters) == 0)
				throw new IllegalArgumentException();
			
			StringBuilder stringBuilder = new StringBuilder();
			while(true) {
				String lookup = bufferRead(buffer.length, false);
				int delimiterOccurance = smallestIndexOf(lookup, delimiters);
				if(delimiterOccurance != -1) {
					stringBuilder.append(bufferRead(delimiterOccurance, true));
					return stringBuilder.toString();
				} else if(lookup.length() < buffer.length) {
					if(mayBlock && !endOfStream)
						continue; // A short read is no end: the next lookup loads more
					stringBuilder.append(bufferRead(lookup.length(), true)); // Make sure not to throw exception due to buffer underflow
					return stringBuilder.toString(); // Return what we got
				} else {
					// Keeps the last maxLength characters unconsumed so a delimiter cut off at the
					// lookup's end is found on the next pass. With 1024 slots and a 2-character
					// delimiter, 1022 are consumed.
					stringBuilder.append(bufferRead(buffer.length-maxLength(delimiters), true));
				}
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String nextWhitespace() {
		return next(ReaderTokenizer.WHITESPACE_ARRAY);
	}
	
	@Override
	public void skip(String text) throws NoSuchElementException {
		try {
			// Only a peek, so nothing is consumed when the text does not match.
			if(!text.equals(this.bufferRead(text.length(), false))) {
				throw new NoSuchElementException(text);
			}
			this.bufferRead(text.length(), true);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void skipWhitespace() {
		try {
			boolean isWhitespace;
			do {
				String lookup = this.bufferRead(1, false);
				if(lookup.length() == 0) {
					return; // No more space
				}
				isWhitespace = WHITESPACE.contains(lookup);
				if(isWhitespace) {
					this.bufferRead(1, true);
				}
			} while(isWhitespace);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void skipLine() {
		this.next("\n");
		if(this.startsWith("\n")) {
			skip("\n"); // Read newline, if available
		}
	}
	
	@Override
	public boolean startsWith(String text) {
		try {
			return text.equals(this.bufferRead(text.length(), false));
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean endOfStream() {
		// True only once the reader has returned -1 and every buffered character has been
		// consumed.
		return bufferEmtpy && endOfStream;
	}
	
	@Override
	public int line() {
		return line;
	}
	
	@Override
	public int column() {
		return column;
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	/************************
	* CIRCULAR BUFFER STUFF *
	************************/
	
	private String bufferRead(int count, boolean movePosition) throws IOException { // Buffer read and increment position
		// if false, only peek
		if(count > buffer.length || count < 0) {
			throw new IllegalArgumentException();
		}
		
		if(count > bufferCharsAvailable()) {
			bufferLoad(); // Try to load more characters
			// A short read is no end either: a peek shorter than next()'s whole-buffer lookup waits for the rest
			while(count > bufferCharsAvailable() && count < buffer.length && mayBlock && !endOfStream)
				bufferLoad();
			if(count > bufferCharsAvailable()) {
				return bufferRead(bufferCharsAvailable(), movePosition); // Return as much as we can
			}
		}
		
		if(count == 0) {
			return ""; // Special case of reading no characters
		}
		
		String result;
		// Wraps at the end of the array: from position 1020 with count 10, 4 characters come from
		// the tail and 6 from the start.
		if(bufferPosition+count < buffer.length) {
			// only one string needed
			result = new String(buffer, bufferPosition, count);
		} else {
			// need two strings
			result = new String(buffer, bufferPosition, buffer.length-bufferPosition)
					.concat(new String(buffer, 0, count-buffer.length+bufferPosition));
		}
		
		if(movePosition) {
			this.bufferPosition += count;
			this.bufferPosition %= buffer.length;
			
			this.bufferEmtpy = bufferPosition == bufferLimit; // Becomes empty
			
			this.line += countMatches(result, "\n");
			int lastIndexOfNewLine = result.lastIndexOf('\n');
			if(lastIndexOfNewLine > -1) {
				// Column is 1-based after the newline: for "ab\ncd" (count 5, newline at 2) it
				// becomes 3.
				this.column = count - lastIndexOfNewLine;
			} else {
				this.column += count;
			}
		}
		
		return result;
	}
	
	private int bufferCharsAvailable() { // The number of characters currently in the buffer
		if(bufferFull())
			return buffer.length;
		else if(bufferLimit >= bufferPosition)
			return bufferLimit - bufferPosition;
		else
			return buffer.length - bufferPosition + bufferLimit;
	}
	
	private void bufferLoad() throws IOException {
		if(bufferFull() || endOfStream) {
			return; // nothing to load
		}
		
		if(!reader.ready() && !mayBlock) {
			return;
		}
		
		// Free space runs from limit to the array end first, then wraps to fill up to position.
		if(bufferLimit >= bufferPosition) {
			int read = reader.read(buffer, bufferLimit, buffer.length - bufferLimit);
			if(read == -1) { // End of stream
				endOfStream = true;
				return;
			}
			bufferLimit += read;
			bufferLimit %= buffer.length;
			
			if(read > 0) {
				bufferEmtpy = false;
			}
			
			if(bufferLimit > bufferPosition || (!reader.ready() && !mayBlock)) {
				return; // have something, or may not block for more
			}
		}
		
		int read = reader.read(buffer, bufferLimit, bufferPosition - bufferLimit);
		if(read == -1) { // End of stream
			endOfStream = true;
			return;
		}
		bufferLimit += read;
		bufferLimit %= buffer.length;
		
		if(read > 0) {
			bufferEmtpy = false;
		}
	}
	
	private boolean bufferFull() {
		return (bufferLimit == bufferPosition) && !bufferEmtpy;
	}
	
	private int countMatches(String str, String sub) {
		if (str == null || str.length() == 0 || sub == null || sub.length() == 0) {
			return 0;
		}
		int count = 0;
		for(int idx=0 ; (idx = str.indexOf(sub, idx)) != -1; idx += sub.length()) {
			count++;
		}
		return count;
	}
	
	/**************
	* LOOKUP UTIL *
	**************/
	
	private int maxLength(String[] strings) {
		if(strings.length == 0)
			throw new IllegalArgumentException();
		
		int length = 0;
		
		for(String string : strings) {
			if(string.length() > length) {
				length = string.length();
			}
		}
		
		return length;
	}
	
	private int minLength(String[] strings) {
		if(strings.length == 0)
			throw new IllegalArgumentException();
		
		int length = -1;
		
		for(String string : strings) {
			if(string.length() < length || length == -1) {
				length = string.length();
			}
		}
		
		return length;
	}
	
	private int smallestIndexOf(String lookup, String[] delimiters) {
		
		// This algorithm searches for delimiters in the given order
		// if there are multiple delimiters matching at the same index
		// then the one listed first will be picked
		// For example if a matches at index 1 and b matches at 1
		// and a is listed before b then the function will return
		// the index of a
		
		int smallestIndexOf = -1;
		
		for(String delimiter : delimiters) {
			int indexOfDelimiter = lookup.indexOf(delimiter);
			// Ties keep the earlier delimiter, though only the index is returned.
			if(indexOfDelimiter > -1 && (indexOfDelimiter < smallestIndexOf || smallestIndexOf == -1)) {
				smallestIndexOf = indexOfDelimiter;
			}
		}
		
		return smallestIndexOf;
	}
	
}
