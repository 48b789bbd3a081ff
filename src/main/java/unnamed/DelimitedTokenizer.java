/*
 * Splits a string into tokens separated by any character from a delimiter set, exposed through
 * Enumeration. Runs of delimiters are skipped, so no empty tokens come out. The field cursor marks
 * the scan position. hasMoreTokens stores the next token's start in nextStart, and nextToken
 * reuses that instead of rescanning, then resets it to -1. Static helpers reverse a string, strip
 * one trailing character, and split a string while keeping each separator as its own token.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration {
   private String delimiters;
   private int length;
   private boolean hasPending;
   private int cursor = 0;
   private String input;
   /**
    * The largest delimiter character. Characters above it cannot be delimiters, so the scans skip
    * the indexOf lookup for them.
    */
   private char maxDelimiterChar;
   private int nextStart = -1;
   /**
    * Set only by the private constructor; the public constructor passes false.
    */
   private boolean returnDelimiters;

   private void computeMaxDelimiter() {
      if (this.delimiters == null) {
         this.maxDelimiterChar = 0;
      } else {
         char max = 0;

         for(int i = 0; i < this.delimiters.length(); ++i) {
            char ch = this.delimiters.charAt(i);
            if (max < ch) {
               max = ch;
            }
         }

         this.maxDelimiterChar = max;
      }

   }

   private DelimitedTokenizer(String input, String delimiters, boolean returnDelimiters) {
      this.hasPending = false;
      this.input = input;
      this.length = input.length();
      this.delimiters = delimiters;
      this.returnDelimiters = returnDelimiters;
      this.computeMaxDelimiter();
   }

   public DelimitedTokenizer(String input, String delimiters) {
      this(input, delimiters, false);
   }

   /**
    * Returns the first index at or after start that is not a delimiter, or length. It throws
    * NullPointerException when delimiters is null.
    */
   private int skipDelimiters(int start) {
      int pos;
      if (this.delimiters == null) {
         throw new NullPointerException();
      } else {
         char ch;
         for(pos = start; !this.returnDelimiters && pos < this.length && (ch = this.input.charAt(pos)) <= this.maxDelimiterChar && this.delimiters.indexOf(ch) >= 0; ++pos) {
         }

         return pos;
      }
   }

   /**
    * Returns the index of the first delimiter at or after start, or length; the token is the
    * substring from start to that index.
    */
   private int scanToken(int start) {
      int pos;
      for(pos = start; pos < this.length; ++pos) {
         char ch = this.input.charAt(pos);
         if (ch <= this.maxDelimiterChar && this.delimiters.indexOf(ch) >= 0) {
            break;
         }
      }

      char delimiter;
      // With returnDelimiters set, a delimiter found at start becomes a one-character token.
      if (this.returnDelimiters && start == pos && (delimiter = this.input.charAt(pos)) <= this.maxDelimiterChar && this.delimiters.indexOf(delimiter) >= 0) {
         ++pos;
      }

      return pos;
   }

   /**
    * For "a,,b" with "," this finds index 0 first; after "a" is taken, it skips both commas and
    * finds index 3.
    */
   public final boolean hasMoreTokens() {
      this.nextStart = this.skipDelimiters(this.cursor);
      return this.nextStart < this.length;
   }

   public final String nextToken() {
      // A start stored by hasMoreTokens is reused; otherwise the delimiters are skipped here.
      if (this.nextStart < 0 || this.hasPending) {
         this.cursor = this.skipDelimiters(this.cursor);
      } else {
         this.cursor = this.nextStart;
      }

      this.hasPending = false;
      this.nextStart = -1;
      // Input that holds only delimiters from the cursor onward throws NoSuchElementException.
      if (this.cursor >= this.length) {
         throw new NoSuchElementException();
      } else {
         int start = this.cursor;
         this.cursor = this.scanToken(this.cursor);
         return this.input.substring(start, this.cursor);
      }
   }

   public final boolean hasMoreElements() {
      return this.hasMoreTokens();
   }

   public final Object nextElement() {
      return this.nextToken();
   }

   public static String reverse2(String text) {
      StringBuffer buffer = new StringBuffer(text);
      return buffer.reverse().toString();
   }

   /**
    * Removes at most one matching final character; null or empty text comes back unchanged.
    */
   public static String removeTrailing(String text, char trailing) {
      if (text != null && text.length() != 0 && text.charAt(text.length() - 1) == trailing) {
         return text.substring(0, text.length() - 1);
      } else {
         return text;
      }
   }

   /**
    * Adds text pieces and one-character separator strings in order. For example, "x=1;" with "=;"
    * adds "x", "=", "1", ";". Empty text adds a single empty string.
    */
   public static void tokenizeInto(String text, PVector target, String separators) {
      boolean done = false;
      String rest = text;

      do {
         if (!done) {
            int index = indexOfAny(rest, separators);
            if (index == -1) {
               target.add(rest);
               done = true;
            } else if (index == 0) {
               target.add("" + rest.charAt(0));
               rest = rest.substring(1);
            } else {
               target.add(rest.substring(0, index));
               target.add("" + rest.charAt(index));
               rest = rest.substring(index + 1);
            }
         }

         if (rest.length() == 0) {
            done = true;
         }
      } while(!done);

   }

   /**
    * Returns the position in text of the first character found in chars, or -1.
    */
   private static int indexOfAny(String text, String chars) {
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         if (chars.indexOf(text.charAt(i)) != -1) {
            return i;
         }
      }

      return -1;
   }
}
