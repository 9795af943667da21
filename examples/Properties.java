import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.sysara.ReaderTokenizer;
import org.sysara.ReaderTokenizerImpl;

/**
 * Prints each key = value pair of the file named on the command line with the line it stood on.
 * Lines starting with # are comments; a line without = prints where = was expected.
 */
public class Properties {
	
	public static void main(String[] args) throws IOException {
		ReaderTokenizer tokenizer = new ReaderTokenizerImpl(new FileReader(args[0]));
		tokenizer.skipWhitespace();
		while(!tokenizer.endOfStream()) {
			if(tokenizer.startsWith("#")) {
				tokenizer.skipLine();
			} else {
				int line = tokenizer.line();
				String key = tokenizer.next(new String[]{ "=", "\n" }).trim();
				try {
					tokenizer.skip("=");
					System.out.println(line + ": " + key + " = " + tokenizer.next("\n").trim());
				} catch(NoSuchElementException e) {
					System.out.println(tokenizer.line() + ":" + tokenizer.column() + ": expected " + e.getMessage() + " after " + key);
					tokenizer.skipLine();
				}
			}
			tokenizer.skipWhitespace();
		}
		tokenizer.close();
	}
	
}
