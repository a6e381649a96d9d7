/*
 * Compiles a text template into an array of Instruction objects, then runs that program against a
 * map of values to produce a string. The constructor scans the source once. It turns plain text,
 * ${name} fields and ${__directive ...} sequences into instructions, and keeps a stack of open
 * conditionals and loops whose jump targets are patched when their __else and __end markers
 * arrive. build walks the program twice: first it measures the output length, then it appends into
 * a buffer of that size, with each instruction returning the address to run next. A template with
 * no ${ keeps no program and returns its source unchanged, and optional Stats objects total
 * characters and milliseconds for parses and runs.
 */
package com.norsarix.templateengine.postxtemplate;

import com.norsarix.io.StringPrintStream;
import com.norsarix.math.ArithmeticIterator;
import com.norsarix.math.ArithmeticSequence;
import com.norsarix.templateengine.EncodedTemplateMap;
import com.norsarix.util.ExtensibleIterator;
import com.norsarix.util.FileUtils;
import com.norsarix.util.StringConversion;

import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Built once from source, after which build can be called any number of times with different value
 * maps; the compiled program is not changed by build.
 */
public class FastTemplate  {
    public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

    private static final Logger log = Logger.getLogger(FastTemplate.class);

    /**
     * Implemented by the jump-taking instructions (branch, test, exists, equal, for); the parser
     * calls setDest when the matching __else or __end arrives, and disassembly reads getDest to
     * know which addresses to label.
     */
    private interface Branch {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public int getDest();
        public void setDest(int dest);
    }

    /**
     * Base of every program step: it keeps the shared template char array plus the line and column
     * where its piece began, for warnings and listings. execute appends to output when it is
     * non-null and returns the address to run next, where returning nextAddr means falling
     * through.
     */
    private static abstract class Instruction {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected char[] source;
        protected int line;
        protected int col;

        protected Instruction(char[] source, int line, int col) {
            this.source = source;
            this.line = line;
            this.col = col;
        }

        public int getLine() { return line; }
        public int getCol() { return col; }

        public abstract String getName();

        /**
         * Runs execute with a null output, so jumps and changes to the local map happen just as in
         * the real run; only the text-writing instructions (literal, field) override this to add
         * their length to size[0] instead.
         */
        public int measure(int[] size, Map global, Map local, int nextAddr) {
            return execute(null, global, local, nextAddr);
        }
        public abstract int execute(StringBuffer output, Map global, Map local, int nextAddr);

        public abstract String disassemble(int addr, int endAddr);

        /**
         * Width budget shared by startDisassembly, disassembleArg and disassembleArgs when fitting
         * a line.
         */
        public static final int MAX_DIS_WIDTH = 78;
        /**
         * Marks a branch arm that falls through to the next instruction; it is also passed as addr
         * to disassemble when a line needs no address label.
         */
        public static final int NO_ADDR = Integer.MIN_VALUE;
        /**
         * Marks an arm whose target the parser has not patched yet; -1 can never be a real
         * address.
         */
        public static final int UNKNOWN_ADDR = -1;
        protected StringBuffer startDisassembly(int addr) {
            StringBuffer buf = new StringBuffer(MAX_DIS_WIDTH);
            int i;
            buf.append(line).append(", ").append(col).append(' ');
            for(i = buf.length(); i < 11; i++) buf.append(' ');
            if(addr != NO_ADDR) buf.append(addr).append(':');
            for(i = buf.length(); i < 17; i++) buf.append(' ');
            buf.append(getName());
            for(i = buf.length(); i < 25; i++) buf.append(' ');
            return buf;
        }

        public static final int MAX_TOSTRING_WIDTH = 78;
        public String toString() {
            return String.valueOf(line) + ',' + col + ':' + getName();
        }

        /**
         * A key present in local wins even when it maps to null, so __set with no value hides a
         * global of that name until __reset removes the local key.
         */
        protected static Object getField(Map local, Map global, String field) {
            return local.containsKey(field) ? local.get(field) : global.get(field);
        }
    }

    /**
     * The argument is the source slice [start, end), copied into a String only on first use and
     * then cached.
     */
    private static abstract class UnaryInstruction extends Instruction {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected int start;
        protected int end;
        protected String arg;

        protected UnaryInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col);
            this.start = start;
            this.end = end;
            arg = null;
        }

        /**
         * Synchronized so that threads building the same template share one cached copy of the
         * argument.
         */
        protected synchronized String getArg() {
            if(arg == null) arg = new String(source, start, end - start);
            return arg;
        }

        /**
         * Only literals override this, so their text is quoted in listings while field names and
         * other arguments appear bare.
         */
        protected boolean quoteArg() { return false; }

        /**
         * Java-escapes the argument, quoted if asked, and passes pleatString the width left on the
         * line together with a "[...]" marker.
         */
        protected static String disassembleArg(
            StringBuffer buf, String arg, boolean quote
        ) {
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(arg, quote),
                    MAX_DIS_WIDTH - buf.length(), "[...]"
                )
            );
            return buf.toString();
        }

        public String disassemble(int addr, int endAddr) {
            return disassembleArg(startDisassembly(addr), getArg(), quoteArg());
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(super.toString()).append(' ');
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(getArg(), quoteArg()),
                    MAX_TOSTRING_WIDTH - buf.length(), "[...]"
                )
            );
            return buf.toString();
        }
    }

    /**
     * Holds a directive argument made of a first word and an optional remainder, split lazily by
     * parseArgs.
     */
    private static abstract class BinaryInstruction extends Instruction {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected int start;
        protected int end;
        protected String arg0;
        protected String arg1;

        protected BinaryInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col);
            this.start = start;
            this.end = end;
            arg0 = null;
            arg1 = null;
        }

        /**
         * The first word runs up to the first whitespace. After the whitespace is skipped,
         * everything that remains, inner spaces included, becomes arg1, or null if nothing
         * follows. For example "name  hello world" gives arg0 "name" and arg1 "hello world". arg0
         * doubles as the parsed flag, which is why the early return tests it.
         */
        protected synchronized void parseArgs() {
            if(arg0 != null) return;
            boolean debug = log.isDebugEnabled();
            char[] src = source;
            int i;
            int end = this.end;
            if(debug)
                log.debug(
                    "Parsing __" + getName() + " arguments from <"
                    + new String(src, start, end - start) + ">"
                );
            for(i = start; i < end; i++)
                if(Character.isWhitespace(src[i])) break;
            arg0 = new String(src, start, i - start);
            if(debug) log.debug("  Found first argument <" + arg0 + ">");
            for(; i < end; i++)
                if(!Character.isWhitespace(src[i])) break;
            arg1 = i == end ? null : new String(src, i, end - i);
            if(debug) {
                if(arg1 == null) log.debug("  No second argument");
                else log.debug("  Found second argument <" + arg1 + ">");
            }
        }

        /**
         * Fits both escaped arguments into the width left after the header, keeping one column for
         * the separating space. When they overflow, an argument no longer than half keeps its
         * length and the other gets the rest; when both are long, arg0 gets half and arg1 the
         * remainder. A 25-wide header leaves 52 with half 26, so a 10-character arg0 leaves 42 for
         * arg1.
         */
        protected static String disassembleArgs(
            StringBuffer buf, String arg0, String arg1
        ) {
            arg0 = StringConversion.javaEncode(arg0, false);
            arg1 = StringConversion.javaEncode(arg1, true);
            int halfLen;
            int left = MAX_DIS_WIDTH - buf.length() - 1;
            if(arg0.length() + arg1.length() > left) {
                halfLen = left / 2;
                if(arg0.length() <= halfLen) {
                    arg1 = StringConversion.pleatString(
                        arg1, left - arg0.length(), "[...]"
                    );
                } else if(arg1.length() <= halfLen) {
                    arg0 = StringConversion.pleatString(
                        arg0, left - arg1.length(), "[...]"
                    );
                } else {
                    arg0 = StringConversion.pleatString(
                        arg0, halfLen, "[...]"

                    );
                    arg1 = StringConversion.pleatString(
                        arg1, left - arg0.length(), "[...]"
                    );
                }
            }
            buf.append(arg0).append(' ').append(arg1);
            return buf.toString();
        }
    }

    /**
     * Unconditional jump; it is built with a null source because it has no text argument of its
     * own.
     */
    private static class BranchInstruction
        extends Instruction
        implements Branch
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        // Branch instructions are created in two cases: for __else, in which
        // case type is the TestInstruction, ExistsInstruction or
        // EqualInstruction being continued, and to jump from the end of a
        // __for body back to the loop, in which case type is that
        // ForInstruction.
        private Instruction type;
        /**
         * Address to jump to; it stays UNKNOWN_ADDR until the closing __end marker patches it.
         */
        private int dest;

        /**
         * Used for the branch that skips an __else body; its target is set later, when the
         * matching __end is parsed.
         */
        public BranchInstruction(int line, int col, Instruction type) {
            super(null, line, col);
            this.type = type;
            this.dest = UNKNOWN_ADDR;
        }

        /**
         * Used for loop back-jumps, whose target (the for instruction's own address) is known at
         * once.
         */
        public BranchInstruction(
            int line, int col, Instruction type, int dest
        ) {
            super(null, line, col);
            this.type = type;
            this.dest = dest;
        }

        public String getName() { return "branch"; }

        public Instruction getType() { return type; }

        public int getDest() { return dest; }
        public void setDest(int dest) { this.dest = dest; }

        /**
         * Ignores nextAddr. An unpatched target raises IllegalStateException instead of being used
         * as an address.
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            nextAddr = getDest();
            if(nextAddr == UNKNOWN_ADDR) {
                throw new IllegalStateException("Destination address not set");
            }
            return nextAddr;
        }

        /**
         * Targets at or past endAddr (the program length) print as "end", because jumping there
         * ends build's loop.
         */
        public String disassemble(int addr, int endAddr) {
            int dest = getDest();
            String d = dest < endAddr ? String.valueOf(dest) : "end";
            return startDisassembly(addr).append(d).toString();
        }

        public String toString() {
            return super.toString() + ' ' + getDest();
        }
    }

    /**
     * Plain text between sequences; execute copies the source slice straight into the output
     * without building a String.
     */
    private static class LiteralInstruction
        extends UnaryInstruction
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public LiteralInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col, start, end);
        }

        public String getName() { return "literal"; }

        /**
         * Adds the slice length exactly, matching what execute appends.
         */
        public int measure(int[] size, Map global, Map local, int nextAddr) {
            size[0] += end - start;
            return nextAddr;
        }

        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            output.append(source, start, end - start);
            return nextAddr;
        }

        protected boolean quoteArg() { return true; }
    }

    /**
     * Writes a value looked up with local first. A missing or null value writes nothing, a
     * Collection writes its size, and anything else writes its toString, so a three-item list
     * contributes the single character "3".
     */
    private static class FieldInstruction
        extends UnaryInstruction
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public FieldInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col, start, end);
        }

        public String getName() { return "field"; }

        /**
         * Must produce the same length as execute's text, or build logs a size mismatch after the
         * output pass.
         */
        public int measure(int[] size, Map global, Map local, int nextAddr) {
            Object o = getField(local, global, getArg());
            if(o != null) {
                size[0] +=
                    (o instanceof Collection
                        ? String.valueOf(((Collection) o).size())
                        : o.toString()
                    ).length();
            }
            return nextAddr;
        }

        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            Object o = getField(local, global, getArg());
            if(o != null) {
                output.append(
                    o instanceof Collection
                        ? String.valueOf(((Collection) o).size())
                        : o.toString()
                );
            }
            return nextAddr;
        }
    }

    /**
     * Handles __set: it stores the second argument, as literal text, in the local map under the
     * first word. It inherits measure, so the value is also set during the measuring pass and
     * later instructions measure what they will print.
     */
    private static class SetInstruction
        extends BinaryInstruction
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public SetInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col, start, end);
        }

        public String getName() { return "set"; }

        /**
         * With no second word, arg1 is null, and storing it still hides any global of that name
         * (see getField).
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            parseArgs();
            local.put(arg0, arg1);
            return nextAddr;
        }

        public String disassemble(int addr, int endAddr) {
            parseArgs();
            return disassembleArgs(startDisassembly(addr), arg0, arg1);
        }

        /**
         * Gives arg0 about half of the remaining width and arg1 the rest; a missing arg1 prints as
         * "null".
         */
        public String toString() {
            parseArgs();
            StringBuffer buf = new StringBuffer(super.toString()).append(' ');
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(arg0, false),
                    (MAX_TOSTRING_WIDTH - buf.length()) / 2, "[...]"
                )
            ).append(' ');
            buf.append(arg1 == null ? "null" :
                StringConversion.pleatString(
                    StringConversion.javaEncode(arg1, true),
                    MAX_TOSTRING_WIDTH - buf.length(), "[...]"
                )
            );
            return buf.toString();
        }
    }

    /**
     * Handles __reset: removing the local key makes getField fall back to the global value again.
     */
    private static class ResetInstruction
        extends UnaryInstruction
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public ResetInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col, start, end);
        }

        public String getName() { return "reset"; }

        /**
         * Removing a key that was never set leaves local as it was.
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            local.remove(getArg());
            return nextAddr;
        }
    }

    /**
     * Handles __! comments: it writes nothing in either pass, so a comment cannot affect the
     * measured size.
     */
    private static class CommentInstruction
        extends UnaryInstruction
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public CommentInstruction(
            char[] source, int line, int col, int start, int end
        ) {
            super(source, line, col, start, end);
        }

        public String getName() { return "comment"; }

        public int measure(int[] size, Map global, Map local, int nextAddr) {
            return nextAddr;
        }

        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            return nextAddr;
        }
    }

    /**
     * Conditional jump for __if, __unless and their "!" forms. One of success and failure is
     * NO_ADDR and falls through; the other starts as UNKNOWN_ADDR and is patched by the parser.
     * For "__if x", success falls into the body and failure is later pointed past it.
     */
    private static class TestInstruction
        extends UnaryInstruction
        implements Branch
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected int success;
        protected int failure;

        public TestInstruction(
            char[] source, int line, int col, int success, int failure, int start,
            int end
        ) {
            super(source, line, col, start, end);
            this.success = success;
            this.failure = failure;
        }

        public String getName() { return "test"; }

        /**
         * Returns the arm that actually jumps, that is, whichever one is not NO_ADDR.
         */
        public int getDest() {
            return success != NO_ADDR ? success : failure;
        }
        /**
         * Patches the pending arm: if success is still unknown it is the jumping arm, otherwise
         * failure is. In the "if" form success is NO_ADDR, so failure gets the address.
         */
        public void setDest(int dest) {
            if(success == UNKNOWN_ADDR) success = dest;
            else failure = dest;
        }

        /**
         * True when the value is non-null and is either a non-empty Collection or has a non-empty
         * string form. So "0" and "false" count as true, while an empty string or an empty list is
         * false. An arm of NO_ADDR becomes nextAddr.
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            Object o = getField(local, global, getArg());
            int dest = (
                o != null && (o instanceof Collection
                    ? ((Collection) o).size()
                    : o.toString().length()
                ) > 0
            ) ? success : failure;
            return dest == NO_ADDR ? nextAddr : dest;
        }

        public String disassemble(int addr, int endAddr) {
            int dest = getDest();
            String d = dest < endAddr ? String.valueOf(dest) : "end";
            d = d + ' ' + getForm() + ' ' + getArg();
            return disassembleArg(startDisassembly(addr), d, false);
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(super.toString()).append(' ');
            buf.append(getDest()).append(' ').append(getForm()).append(' ');
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(getArg(), false),
                    MAX_TOSTRING_WIDTH - buf.length(), "[...]"
                )
            );
            return buf.toString();
        }

        /**
         * "unless" covers both __unless x and __if !x, since both jump when the value is true.
         */
        protected String getForm() { return success == NO_ADDR ? "unless" : "if"; }
    }

    /**
     * Same branching as TestInstruction, but it only asks whether either map contains the key, so
     * a key mapped to null still counts as existing.
     */
    private static class ExistsInstruction
        extends TestInstruction
        implements Branch
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        public ExistsInstruction(
            char[] source, int line, int col, int success, int failure,
            int start, int end
        ) {
            super(source, line, col, success, failure, start, end);
        }

        public String getName() { return "exists"; }

        /**
         * Reads containsKey rather than getField, so the value itself, and whether it is empty,
         * plays no part.
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            String arg = getArg();
            int dest = (local.containsKey(arg) || global.containsKey(arg))
                ? success : failure;
            return dest == NO_ADDR ? nextAddr : dest;
        }

        protected String getForm() {
            return success == NO_ADDR ? "notexists" : "exists";
        }
    }

    /**
     * Handles __equal and __notequal; equality and inequality play the roles of success and
     * failure in TestInstruction.
     */
    private static class EqualInstruction
        extends BinaryInstruction
        implements Branch
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected int equality;
        protected int inequality;

        public EqualInstruction(
            char[] source, int line, int col, int equality, int inequality,
            int start, int end
        ) {
            super(source, line, col, start, end);
            this.equality = equality;
            this.inequality = inequality;
        }

        public String getName() { return "equal"; }

        public int getDest() {
            return equality != NO_ADDR ? equality : inequality;
        }
        public void setDest(int dest) {
            if(equality == UNKNOWN_ADDR) equality = dest;
            else inequality = dest;
        }

        /**
         * With a single word, this tests that the field is absent or null. Otherwise it compares
         * the second argument's text with the field's string form, counting a Collection by its
         * size. ${__equal items 3} falls into the body when items is a three-element collection or
         * the string "3".
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            parseArgs();
            Object o = getField(local, global, arg0);
            int dest = (arg1 == null
                ? o == null : o != null &&
                arg1.equals(
                    o instanceof Collection
                        ? String.valueOf(((Collection) o).size())
                        : o.toString()
                )
            ) ? equality : inequality;
            return dest == NO_ADDR ? nextAddr : dest;
        }

        /**
         * Target, form and field name are packed into the first argument, so disassembleArgs sizes
         * them together against the compared value.
         */
        public String disassemble(int addr, int endAddr) {
            int dest = getDest();
            String d = dest < endAddr ? String.valueOf(dest) : "end";
            parseArgs();
            d = d + ' ' + getForm() + ' ' + arg0;
            return disassembleArgs(startDisassembly(addr), d, arg1);
        }

        public String toString() {
            parseArgs();
            StringBuffer buf = new StringBuffer(super.toString()).append(' ');
            buf.append(getDest()).append(' ').append(getForm()).append(' ');
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(arg0, false),
                    (MAX_TOSTRING_WIDTH - buf.length()) / 2, "[...]"
                )
            ).append(' ');
            buf.append(
                StringConversion.pleatString(
                    StringConversion.javaEncode(arg1, true),
                    MAX_TOSTRING_WIDTH - buf.length(), "[...]"
                )
            );
            return buf.toString();
        }

        protected String getForm() {
            return equality == NO_ADDR ? "notequal" : "equal";
        }
    }

    /**
     * Loop head for __for, executed once per iteration. The body follows it, and a back-jump at
     * the end of the body returns here. success is the address after the loop. failure is the
     * __else body, used when the loop yields nothing on first entry, and it equals success when
     * there is no __else.
     */
    private static class ForInstruction
        extends UnaryInstruction
        implements Branch
    {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        protected int success;
        protected int failure;

        /**
         * This instruction's own address, used as the target of the back-jump that ends each pass
         * through the body.
         */
        private int loc;
        /**
         * Loop variable names, one per comma-separated phrase, with constraints as the parallel
         * array of parsed maps; both are filled once by parseArgs, and null means not parsed yet.
         */
        private String[] fields;
        private Map[] constraints;

        /**
         * Per-thread array of live iterators for the loop in progress. It is non-null from first
         * entry until exhaustion, which is how execute tells a first entry from a repeat.
         * ThreadLocal lets several threads run the same compiled template at once, each with its
         * own loop state.
         */
        public ThreadLocal allIterators = new ThreadLocal();

        /**
         * Accepted prepositions; any other word in a preposition slot is warned about and dropped
         * along with its value.
         */
        private Set VALID_PREPS = new HashSet() { {
            add("in");
            add("from");
            add("to");
            add("by");
        } };

        /**
         * failure stays NO_ADDR until an __else sets it; setDest copies the exit address into it
         * otherwise.
         */
        public ForInstruction(
            char[] source, int line, int col, int start, int end, int loc
        ) {
            super(source, line, col, start, end);
            failure = NO_ADDR;
            fields = null;
            constraints = null;
            this.loc = loc;
        }

        public int getLocation() { return loc; }

        public String getName() { return "for"; }

        public int getDest() { return success; }
        /**
         * Called at __endfor or at the end of the template; without an __else, the exit also
         * serves as the empty-loop target.
         */
        public void setDest(int dest) {
            success = dest;
            if(failure == NO_ADDR) failure = dest;
        }

        public int getFailureDest() { return failure; }
        public void setFailureDest(int dest) { failure = dest; }

        /**
         * The argument is a list of comma-separated phrases "field [prep value]...", for example
         * "i from 1 to 10, x in items". Each phrase yields a field name plus a constraint map.
         * Constant bounds are checked and normalized here, so genIterators only resolves field
         * references at run time. The result is cached, and the method is synchronized so it is
         * parsed once.
         */
        protected synchronized void parseArgs() {
            if(fields != null) return;
            boolean debug = log.isDebugEnabled();

            List allFields = new ArrayList();
            List allConstraints = new ArrayList();

            char[] src = source;
            int i, j;
            int end = this.end;
            String field, prep, word;
            Map constraints = null;
            boolean iterator;
            String from, to, by;
            Integer fromValue, toValue, byValue;
            String empty;
            if(debug)
                log.debug(
                    "Parsing __" + getName() + " arguments from <"
                    + new String(src, start, end - start) + '>'
                );
            for(i = start; i < end;) {
                if(debug)
                    log.debug(
                        "  Parsing phrase from <"
                        + new String(src, i, end - i) + '>'
                    );
                prep = null;
                field = null;
                // The map is replaced only after a phrase is stored, so an empty phrase, which
                // continues early, reuses its empty map.
                if(constraints == null) constraints = new HashMap();

                // Reads whitespace-separated words up to the comma that ends the phrase; the words
                // alternate as field, preposition, value, preposition, value.
                for(; i < end && src[i] != ','; i = j) {
                    for(j = i; j < end; j++)
                        if(Character.isWhitespace(src[j])) break;
                    // A comma stuck to the end of a word, as in "x in items,", is left for the
                    // phrase-ending test instead of becoming part of the value.
                    if(src[j - 1] == ',') j--;
                    if(i < j) {
                        word = new String(src, i, j - i);
                        if(field == null) {
                            field = word;
                            if(debug)
                                log.debug("    Found field name <" + word + '>');
                        } else if(prep == null) {
                            prep = word;
                            if(debug)
                                log.debug("    Found preposition <" + word + '>');
                        } else {
                            // The first value given for a preposition wins; duplicates and unknown
                            // prepositions are warned about, and the pair is consumed either way.
                            if(constraints.containsKey(prep)) {
                                log.warn(
                                    "line " + line + ", col " + col
                                    + ": duplicate preposition `" + prep
                                    + "', ignoring"
                                );
                            } else if(!VALID_PREPS.contains(prep)) {
                                log.warn(
                                    "line " + line + ", col " + col
                                    + ": unrecognized preposition `" + prep
                                    + "', ignoring"
                                );
                            } else {
                                constraints.put(prep, word);
                                if(debug)
                                    log.debug("    Found value <" + word + '>');
                            }
                            prep = null;
                        }
                    }
                    for(; j < end; j++)
                        if(!Character.isWhitespace(src[j])) break;
                }
                // Moves past the comma and any blanks so the next phrase starts on its field name.
                if(i < end) {
                    // skip comma
                    i++;
                    for(; i < end; i++) if(!Character.isWhitespace(src[i])) break;
                }

                if(debug) {
                    log.debug("    After parsing one phrase:");
                    log.debug("            field: " + StringConversion.javaEncode(field, true));
                    log.debug("             prep: " + StringConversion.javaEncode(prep, true));
                    log.debug("      constraints: " + format(constraints));
                }

                // end of one phrase, process
                if(field == null) {
                    // An empty phrase, like `, ,'
                    log.warn("line " + line + ", col " + col + ": empty phrase");
                    continue;
                }
                if(prep != null) {
                    log.warn(
                        "line " + line + ", col " + col
                        + ": leftover preposition `" + prep + "', ignoring"
                    );
                }
                // A trailing preposition without a value is dropped, but the field itself is still
                // kept.
                allFields.add(field);
                // "in" makes the phrase an iterator over a field's values; without it the phrase
                // is a counter.
                iterator = constraints.containsKey("in");
                from = (String) constraints.get("from");
                to = (String) constraints.get("to");
                by = (String) constraints.get("by");
                // Only text that Integer.decode accepts becomes a number, so "0x10" gives 16 and
                // "010" gives 8; any other value stays a field name resolved at run time.
                fromValue = toIntegerOrNull(from);
                toValue = toIntegerOrNull(to);
                byValue = toIntegerOrNull(by);

                empty = null;
                // In an iterator, negative constant bounds are discarded with a warning and
                // treated as absent.
                if(iterator) {
                    if(fromValue != null && fromValue.intValue() < 0) {
                        from = null;
                        fromValue = null;
                        log.warn(
                            "line " + line + ", col " + col
                            + ": negative `from' in iterator, using 0"
                        );
                    }
                    if(toValue != null && toValue.intValue() < 0) {
                        to = null;
                        toValue = null;
                        log.warn(
                            "line " + line + ", col " + col
                            + ": negative `to' in iterator, using size of "
                            + "Collection"
                        );
                    }
                    // Iterators only step forward: a negative constant by, or a constant from
                    // greater than a constant to, makes the loop empty.
                    if(byValue == null || byValue.intValue() > 0) {
                        if(
                            fromValue != null && toValue != null
                            && fromValue.intValue() > toValue.intValue()
                        ) empty = "`from' > `to'";
                    } else if(byValue.intValue() < 0) empty = "`by' is negative";
                } else if(byValue == null) {
                    // nothing interesting either way
                } else if(fromValue != null && toValue != null) {
                    // A counter is empty only when by's sign points away from to with all three
                    // constant, for example "i from 5 to 1 by 1".
                    if(
                        byValue.intValue() > 0
                        && fromValue.intValue() > toValue.intValue()
                    ) empty = "`by' is positive and `from' > `to'";
                    else if(
                        byValue.intValue() < 0
                        && fromValue.intValue() < toValue.intValue()
                    ) empty = "`by' is negative and `from' < `to'";
                }
                // Empty loops get an always-exhausted iterator under "iterator", which
                // genIterators uses as it is; its toString shows "empty" in debug output.
                if(empty != null) {
                    log.warn(
                        "line " + line + ", col " + col + ": empty "
                        + (iterator ? "iterator" : "counter") + " - " + empty
                    );
                    constraints.put("iterator", new Iterator() {
                        public boolean hasNext() { return false; }
                        public Object next() { throw new NoSuchElementException(); }
                        public void remove() { throw new UnsupportedOperationException(); }
                        public String toString() { return "empty"; }
                    });
                } else {
                    // Ok, it's not empty.  Normalize away some important
                    // cases.

                    if(fromValue != null && fromValue.intValue() == 0) {
                        // from 0 is the default
                        from = null;
                    }
                    // Values equal to their defaults are nulled so the phrase can collapse below.
                    // For example "x in items from 0 by 1" ends as an iterator entry of null with
                    // no bounds.
                    if(
                        toValue != null && toValue.intValue() == (
                            byValue != null && byValue.intValue() < 0
                            ? Integer.MIN_VALUE : Integer.MAX_VALUE
                        )
                    ) {
                        // to Integer.MIN_VALUE is the default if `by' is
                        //   present and negative
                        // to Integer.MAX_VALUE is the default if no `by' is
                        //   present, or if present `by' is not negative
                        to = null;
                    }
                    // The default by follows to's sign: -1 when to is a negative constant, 1
                    // otherwise.
                    if(
                        byValue != null && byValue.intValue() == (
                            toValue != null && toValue.intValue() < 0 ? -1 : 1
                        )
                    ) {
                        // by -1 is the default if `to' is present and negative
                        // by 1 is the default if `to' isn't present, or if
                        //   present and not negative
                        by = null;
                    }
                    // An "iterator" key mapped to null tells genIterators to walk the collection
                    // directly, without an arithmetic sequence.
                    if(iterator && from == null && to == null && by == null) {
                        // Just one Iterator
                        constraints.put("iterator", null);
                    } else {
                        // Fills in numeric defaults: from becomes 0, and to becomes MIN_VALUE when
                        // stepping down and MAX_VALUE otherwise.
                        if(from == null) fromValue = new Integer(0);
                        if(to == null) {
                            toValue = byValue != null && byValue.intValue() < 0
                                ? new Integer(Integer.MIN_VALUE)
                                : new Integer(Integer.MAX_VALUE);
                        }
                        // A missing by follows the order of from and to when both are known, so "i
                        // from 10 to 1" gets by -1.
                        if(by == null && fromValue != null && toValue != null) {
                            // If by == null, we may not contradict what from
                            // and to imply.
                            byValue = fromValue.intValue() <= toValue.intValue()
                                ? new Integer(1) : new Integer(-1);
                        }
                        // With integer constants, we may indeed reset `from',
                        // `to', or `by'.  Otherwise (they reference fields),
                        // we keep the field names.
                        if(from == null || fromValue != null) {
                            // Constants, including filled-in defaults, replace the strings in the
                            // map; a bound that names a field keeps its name for run-time lookup,
                            // and a by left null is defaulted at run time.
                            constraints.put("from", fromValue);
                        }
                        if(to == null || toValue != null) {
                            constraints.put("to", toValue);
                        }
                        if(by == null || byValue != null) {
                            constraints.put("by", byValue);
                        }
                    }
                }
                // Each stored phrase has at least from, to and by keys, or else an "iterator" key,
                // which is what genIterators and addPhrases branch on.
                allConstraints.add(constraints);
                if(debug)
                    log.debug("    Field <" + field + ">: " + format(constraints));
                constraints = null;
            }
            // An __for with only empty phrases still compiles; execute then ends the loop on its
            // first call.
            if(allFields.size() == 0)
                log.warn("line " + line + ", col " + col + ": empty __for");
            // copy into fields, constraints
            this.fields = (String[]) allFields.toArray(
                new String[allFields.size()]
            );
            this.constraints = (Map[]) allConstraints.toArray(
                new Map[allConstraints.size()]
            );

            if(debug) log.debug(
                "  Found " + fields.length + " phrase" +
                (fields.length == 1 ? "" : "s")
            );
        }

        /**
         * Debug rendering of constraint maps: strings are quoted, collections appear in brackets
         * and maps in braces, with nested values formatted recursively.
         */
        private static StringBuffer format(Object o) {
            return format(null, o);
        }

        private static StringBuffer format(StringBuffer buf, Object o) {
            if(buf == null) buf = new StringBuffer();
            if(o == null) buf.append("null");
            else if(o instanceof String)
                buf.append('"').append(o).append('"');
            else if(o instanceof Integer || o instanceof Boolean)
                buf.append(o);
            else if(o instanceof Collection)
            {
                Iterator i = ((Collection) o).iterator();
                buf.append("[");
                while(i.hasNext()) {
                    format(buf, i.next());
                    if(i.hasNext()) buf.append(", ");
                }
                buf.append("]");
            } else if(o instanceof Map) {
                Iterator i = ((Map) o).entrySet().iterator();
                buf.append("{");
                while(i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();
                    Object k = e.getKey();
                    Object v = e.getValue();
                    buf.append(k);
                    buf.append(": ");
                    format(buf, v);
                    if(i.hasNext()) buf.append(", ");
                }
                buf.append("}");
            } else buf.append(o);
            return buf;
        }

        /**
         * Integer.decode accepts a sign, 0x, 0X or # hex, and leading-zero octal; any other text,
         * such as a field name, returns null.
         */
        private Integer toIntegerOrNull(String value) {
            try {
                return value == null ? null : Integer.decode(value);
            } catch(NumberFormatException e) {
                // not an integer constant
            }
            return null;
        }

        /**
         * Builds the iterator over a field's values. A Collection iterates its elements, any other
         * non-null value yields its string form once, and a missing or null field yields nothing.
         * Given a sequence, the result is wrapped in an ArithmeticIterator with it.
         */
        private Iterator genFieldIterator(
            Map local, Map global, String field, ArithmeticSequence constraints
        ) {
            boolean debug = log.isDebugEnabled();
            if(debug)
                log.debug(
                    "Generating an iterator over field `" + field + "'"
                );
            Object o = getField(local, global, field);
            Iterator iter;
            if(o != null && o instanceof Collection) {
                iter = ((Collection) o).iterator();
                if(debug)
                    log.debug(
                        "Field is a Collection, starting with iterator over the "
                        + "Collection"
                    );
            } else {
                if(debug)
                    log.debug(
                        "Field "
                        + (o == null
                            ? "isn't present or is null"
                            : "isn't a Collection"
                        )
                    );
                // One-shot iterator: the finally block clears v after it has been returned, so
                // hasNext turns false after one value.
                iter = new Iterator() {
                    Object v = o == null ? o : o.toString();
                    public boolean hasNext() { return v != null; }
                    public Object next() {
                        if(!hasNext()) throw new NoSuchElementException();
                        try {
                            return v;
                        } finally {
                            v = null;
                        }
                    }
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            if(constraints != null) {
                if(debug) log.debug("Applying constraints");
                iter = new ArithmeticIterator(iter, constraints);
            }
            if(debug) log.debug("Returning " + iter);
            return iter;
        }

        /**
         * Builds one iterator per phrase on first entry to the loop and stores them in
         * allIterators. It returns false and does nothing when this thread's iterators are already
         * live, which tells execute the loop is continuing. warn is false in the measuring pass,
         * so conversion warnings are logged once per build.
         */
        private boolean genIterators(
            Map local, Map global, boolean warn
        ) {
            if(allIterators.get() != null) return false;
            boolean debug = log.isDebugEnabled();

            if(debug) log.debug("  Generating iterators");

            parseArgs();
            int i, l = fields.length;
            Iterator[] iterators = new Iterator[l];
            Object from, to, by;
            Map constraints;
            Iterator iter;
            String in;
            int fromInt, toInt, byInt;
            for(i = 0, l = fields.length; i < l; i++) {
                constraints = this.constraints[i];
                iter = (Iterator) constraints.get("iterator");
                in = (String) constraints.get("in");
                if(debug)
                    log.debug(
                        "    Generating iterator for field `" + fields[i]
                        + "' using constraints: " + constraints
                    );
                // Phrases that collapsed at parse time, empty loops or plain "in" iterations, skip
                // the arithmetic set-up.
                if(constraints.containsKey("iterator")) {
                    if(in != null && iter == null) {
                        iter = genFieldIterator(local, global, in, null);
                    }
                } else {
                    from = constraints.get("from");
                    to = constraints.get("to");
                    by = constraints.get("by");

                    // First, establish values
                    if(from != null && !(from instanceof Integer)) {
                        // Non-constant bounds are names looked up now, local first, so a loop can
                        // depend on earlier __set values or on global data.
                        from = getField(local, global, from.toString());
                    }
                    if(to != null && !(to instanceof Integer)) {
                        to = getField(local, global, to.toString());
                    }
                    if(by != null && !(by instanceof Integer)) {
                        by = getField(local, global, by.toString());
                    }

                    // Good.  Now develop our `constraints'.
                    fromInt = 0;
                    // Defaults: from 0, to Integer.MAX_VALUE, by 1; any bound that resolves below
                    // replaces its default.
                    toInt = Integer.MAX_VALUE;
                    byInt = 1;
                    // `from' is 0 by default.  `to' is Integer.MAX_VALUE by
                    // default.  `by' is 1 by default.
                    if(from != null) {
                        // A bound converts as follows: an Integer is used as it is, a Collection
                        // gives its size, and anything else is decoded from its string form; "i to
                        // items" with three items gives toInt 3.
                        if(from instanceof Integer) fromInt = ((Integer) from).intValue();
                        else if(from instanceof Collection) fromInt = ((Collection) from).size();
                        else {
                            try {
                                fromInt = Integer.decode(from.toString()).intValue();
                            } catch(NumberFormatException ex) {
                                // A value that will not convert is treated as if the preposition
                                // were absent, so the default stays.
                                from = null; // same as if not present
                                if(warn) log.warn(
                                    "line " + line + ", col " + col
                                    + ": from can't be converted to an integer"
                                );
                            }
                        }
                    }
                    if(to != null) {
                        if(to instanceof Integer) toInt = ((Integer) to).intValue();
                        else if(to instanceof Collection) toInt = ((Collection) to).size();
                        else {
                            try {
                                toInt = Integer.decode(to.toString()).intValue();
                            } catch(NumberFormatException ex) {
                                to = null; // same as if not present
                                if(warn) log.warn(
                                    "line " + line + ", col " + col
                                    + ": to can't be converted to an integer"
                                );
                            }
                        }
                    }
                    if(by != null) {
                        if(by instanceof Integer) byInt = ((Integer) by).intValue();
                        else if(by instanceof Collection) byInt = ((Collection) by).size();
                        else {
                            try {
                                byInt = Integer.decode(by.toString()).intValue();
                            } catch(NumberFormatException ex) {
                                by = null; // same as if not present
                                if(warn) log.warn(
                                    "line " + line + ", col " + col
                                    + ": by can't be converted to an integer"
                                );
                            }
                        }
                    }

                    // Finally, pick defaults for a missing `to' or `by' that
                    // fit the direction of the values present
                    if(to == null && byInt < 0) toInt = Integer.MIN_VALUE;
                    // Defaults fit the values just resolved: with a negative by and no to, the
                    // loop counts down toward MIN_VALUE; with no by and to below from, it steps by
                    // -1.
                    if(by == null && toInt < fromInt) byInt = -1;

                    // For counters the ArithmeticSequence is itself the iterator; with "in" it
                    // becomes the constraint on the field's iterator.
                    iter = new ArithmeticSequence(fromInt, toInt, byInt);
                    if(in != null) {
                        iter =
                            genFieldIterator(
                                local, global, in, (ArithmeticSequence) iter
                            );
                    }
                }
                iterators[i] = iter;
                if(debug)
                    log.debug(
                        "    Generated " + iter
                    );
            }
            allIterators.set(iterators);
            return true;
        }

        /**
         * Advances every phrase's iterator together and binds each value in local, so the loop
         * lasts as long as the shortest one. An exhausted iterator's variable gets extendedNext
         * from an ExtensibleIterator that offers one, otherwise null, and the loop ends. The
         * iterators are then cleared and control jumps to the __else body on first entry,
         * otherwise past the loop.
         */
        public int execute(
            StringBuffer output, Map global, Map local, int nextAddr
        ) {
            // output is null only in the measuring pass, which keeps conversion warnings out of
            // that pass.
            boolean first = genIterators(local, global, output != null);
            Iterator[] iters = (Iterator[]) allIterators.get();
            String[] fields = this.fields;
            Object value;
            int i, l;
            l = fields.length;
            // With no phrases the loop ends on its first call.
            boolean done = l == 0;
            for(i = 0; i < l;) {
                value = null;
                if(iters[i].hasNext()) {
                    value = iters[i].next();
                } else {
                    done = true;
                    if(
                        iters[i] instanceof ExtensibleIterator &&
                        ((ExtensibleIterator)iters[i]).hasExtendedNext()
                    ) {
                        value = ((ExtensibleIterator)iters[i]).extendedNext();
                    }
                }
                local.put(fields[i], value);
                ++i;
            }
            // Clearing the iterators lets the next entry to this loop, or the output pass after
            // measuring, start fresh.
            if(done) {
                log.debug("  Clearing iterators");
                allIterators.set(null);
                return first ? getFailureDest() : getDest();
            }
            return nextAddr;
        }

        /**
         * Shows the exit target and, when it differs, the else target, then lists one phrase per
         * line.
         */
        public String disassemble(int addr, int endAddr) {
            parseArgs();
            int dest = getDest();
            int failure = getFailureDest();
            StringBuffer buf = new StringBuffer(startDisassembly(addr));
            buf.append(dest < endAddr ? String.valueOf(dest) : "end");
            if(failure != dest) {
                buf.append(" else ");
                buf.append(failure < endAddr ? String.valueOf(failure) : "end");
            }
            addPhrases(buf, true);
            return buf.toString();
        }

        public String toString() {
            parseArgs();
            int dest = getDest();
            int failure = getFailureDest();
            StringBuffer buf = new StringBuffer(String.valueOf(line));
            buf.append(',').append(col).append(':').append(getName());
            buf.append(' ').append(dest).append(' ');
            if(failure != dest) buf.append("else ").append(failure).append(' ');
            addPhrases(buf, false);
            return buf.toString();
        }

        /**
         * With indent, each phrase starts on a new line padded to column 25, under the argument
         * column of startDisassembly. "empty counter" or "empty iterator" appears only for the
         * always-exhausted case, and to is left out when it is one of the open-ended defaults.
         */
        private void addPhrases(StringBuffer buf, boolean indent) {
            Map constraints;
            int i, l;
            for(i = 0, l = fields.length; i < l; i++) {
                if(i > 0) buf.append(',');
                if(indent) buf.append("\n                         ");
                else if(i > 0) buf.append(' ');
                buf.append(fields[i]);
                constraints = this.constraints[i];
                String in = (String) constraints.get("in");
                if(in != null) buf.append(" in ").append(in);
                if(constraints.containsKey("iterator")) {
                    if(constraints.get("iterator") != null)
                        buf.append(" empty ")
                            .append(in == null ? "counter" : "iterator");
                } else {
                    buf.append(" from ").append(constraints.get("from"));
                    Object o = constraints.get("to");
                    if(!(o instanceof Integer)
                        || (
                            ((Integer) o).intValue() != Integer.MIN_VALUE
                            && ((Integer) o).intValue() != Integer.MAX_VALUE
                        )
                    ) buf.append(" to ").append(o);
                    o = constraints.get("by");
                    if(o != null) buf.append(" by ").append(o);
                }
            }
        }
    }

    /**
     * Running totals of characters and milliseconds. BigInteger keeps long-lived totals from
     * overflowing, and addParse and addRun are synchronized so concurrent builds can share one
     * instance.
     */
    public static class Stats implements Cloneable {
        public static final String Ident = "$Id: FastTemplate.java,v 1.7 2015-04-20 18:11:45 jdoe Exp $";

        private BigInteger charsIn;
        private BigInteger charsOut;
        private BigInteger parseCount;
        private BigInteger parseTime;
        private BigInteger runCount;
        private BigInteger runTime;

        public Stats() {
            charsIn = BigInteger.ZERO;
            charsOut = BigInteger.ZERO;
            parseCount = BigInteger.ZERO;
            parseTime = BigInteger.ZERO;
            runCount = BigInteger.ZERO;
            runTime = BigInteger.ZERO;
        }

        /**
         * Copies under the source's lock, so the six values come from the same moment.
         */
        public Stats(Stats stats) {
            synchronized(stats) {
                charsIn = stats.charsIn;
                charsOut = stats.charsOut;
                parseCount = stats.parseCount;
                parseTime = stats.parseTime;
                runCount = stats.runCount;
                runTime = stats.runTime;
            }
        }

        /**
         * Time is the millisecond difference of two currentTimeMillis readings, so a fast parse
         * can add 0.
         */
        private synchronized void addParse(int chars, long time) {
            parseCount = parseCount.add(BigInteger.ONE);
            charsIn = charsIn.add(BigInteger.valueOf(chars));
            parseTime = parseTime.add(BigInteger.valueOf(time));
        }

        private synchronized void addRun(int chars, long time) {
            runCount = runCount.add(BigInteger.ONE);
            charsOut = charsOut.add(BigInteger.valueOf(chars));
            runTime = runTime.add(BigInteger.valueOf(time));
        }

        public BigInteger getCharsIn() { return charsIn; }
        public BigInteger getCharsOut() { return charsOut; }
        public BigInteger getParseCount() { return parseCount; }
        public BigInteger getParseTime() { return parseTime; }
        public BigInteger getRunCount() { return runCount; }
        public BigInteger getRunTime() { return runTime; }

        /**
         * Mutates this instance and returns it for chaining; later.subtract(earlier) on two
         * getStats snapshots gives the activity in between. Unlike addParse, it takes no lock.
         */
        public Stats subtract(Stats subtrahend) {
            charsIn = charsIn.subtract(subtrahend.charsIn);
            charsOut = charsOut.subtract(subtrahend.charsOut);
            parseCount = parseCount.subtract(subtrahend.parseCount);
            parseTime = parseTime.subtract(subtrahend.parseTime);
            runCount = runCount.subtract(subtrahend.runCount);
            runTime = runTime.subtract(subtrahend.runTime);
            return this;
        }

        /**
         * Also mutates and returns this, without synchronization.
         */
        public Stats add(Stats addend) {
            charsIn = charsIn.add(addend.charsIn);
            charsOut = charsOut.add(addend.charsOut);
            parseCount = parseCount.add(addend.parseCount);
            parseTime = parseTime.add(addend.parseTime);
            runCount = runCount.add(addend.runCount);
            runTime = runTime.add(addend.runTime);
            return this;
        }

        /**
         * A shallow copy is enough because BigInteger is immutable and each update replaces the
         * field.
         */
        public synchronized Object clone() {
            try {
                return super.clone();
            } catch(CloneNotSupportedException e) {
                throw new InternalError("But Stats " + "*is* Cloneable");
            }
        }

        /**
         * Rates convert milliseconds to seconds; a zero count or time gives Infinity or NaN
         * through double division rather than an exception.
         */
        public void log(Logger logger, Level level, String title) {
            logger.log(level, "Stats for " + title);
            logger.log(level, "  Characters parsed: " + charsIn);
            logger.log(level, "Characters produced: " + charsOut);
            logger.log(level, "             Parses: " + parseCount);
            logger.log(level, " Total parsing time: " + parseTime);
            logger.log(
                level, "      Parses/second: " +
                parseCount.doubleValue() * 1000 / parseTime.doubleValue()
            );
            logger.log(
                level, "      Seconds/parse: " +
                parseTime.doubleValue() / 1000 / parseCount.doubleValue()
            );
            logger.log(level, "               Runs: " + runCount);
            logger.log(level, " Total running time: " + runTime);
            logger.log(
                level, "        Runs/second: " +
                runCount.doubleValue() * 1000 / runTime.doubleValue()
            );
            logger.log(
                level, "        Seconds/run: " +
                runTime.doubleValue() / 1000 / runCount.doubleValue()
            );

            // All values on one comma-separated line
            char c = ',';
            // The title is escaped and quoted so that commas inside it stay apart from the
            // separators on the summary line.
            title = StringConversion.javaEncode(title, true);
            logger.log(
                level,
                title + c + charsIn + c + charsOut + c + parseCount
                    + c + parseTime + c + runCount + c + runTime
            );
        }
    }

    /**
     * Stays null until collecting is switched on, either by the system property or by
     * setCollectStats.
     */
    private static Stats globalStats;
    /**
     * Volatile so that a change made by setCollectStats is seen by builds on other threads.
     */
    private static volatile boolean collectStats;

    static {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        collectStats =
            Boolean.getBoolean(
                "com.norsarix.templateengine.postxtemplate.FastTemplate.collectStats"
            );
        if(collectStats) globalStats = new Stats();
    }

    /**
     * Null for a constant template, in which case result holds the whole output; otherwise
     * instructions run from address 0, and any address at or past the end stops a build.
     */
    private Instruction[] program;
    private String result;

    public FastTemplate(String source) { this(source, null); }

    public FastTemplate(String source, Stats localStats) {
        program = null;
        // Timing starts here even when no stats are kept, since t0 is only read when needStats is
        // set.
        boolean needStats = collectStats || localStats != null;
        long t0 = System.currentTimeMillis();

        // Open conditionals and loops whose jump targets still need patching, innermost on top; an
        // __else replaces a conditional with its skip branch.
        Stack stack = new Stack();
        List program = new ArrayList();

        // True between a ${ and its closing }.
        boolean inSequence = false;

        boolean warn = log.isEnabledFor(Level.WARN);
        boolean debug = log.isDebugEnabled();

        // i scans the source; j is the start of text not yet turned into an instruction; cl and cc
        // are the current line and column; k holds the size of the matched opener or keyword.
        int l, i, j, k, cl, cc;
        // line and column where the current piece of the template began
        int bl = 1, bc = 1;
        char[] src = source.toCharArray();
        if(debug) log.debug("Parsing starting");
        // Runs one step past the end so that an unterminated ${ is closed by a virtual }.
        for(l = source.length(), i = 0, j = 0, cl = 1, cc = 1; i <= l; i++) {
            char c;
            if(i < l) { c = source.charAt(i); }
            else if(inSequence) {
                c = '}';
                if(warn) log.warn(
                    "line " + bl + ", col " + bc
                    + ": no closing } for sequence, assuming } at end"
                );

            } else break;

            switch(c) {
            // CR LF counts as one line break; cc is set to 0 because the cc++ after the switch
            // brings it to 1.
            case '\r':
                if(i < l - 1 && source.charAt(i + 1) == '\n') i++;
                // Fall through to '\n'
            case '\n':
                cl++;
                cc = 0;
                break;
            case '$':
                // A $ not followed by { is ordinary text and stays in the pending literal.
                if(i == l - 1 || source.charAt(i + 1) != '{') break;
                if(i < l - 2 && source.charAt(i + 2) == '+') {
                    // `${+' is an escape: emit everything up to and
                    // including `${' literally
                    program.add(new LiteralInstruction(src, bl, bc, j, i + 2));
                    // The escape "a${+b" emits the literal "a${", and text resumes at "b".
                    k = 3; // size of `${+'
                    bc = cc + k;
                } else {
                    // The text before a real opener becomes a literal whose position is the start
                    // of that text, bl and bc.
                    if(i > j)
                        program.add(new LiteralInstruction(src, bl, bc, j, i));
                    inSequence = true;
                    k = 2; // size of `${'
                    bc = cc;
                }
                bl = cl;
                // j moves past the opener; i and cc advance one less than its size because the
                // loop's own i++ and cc++ add the last step.
                j = i + k--;
                i += k;
                cc += k;
                break;
            case '}':
                // A } outside a sequence is ordinary text.
                if(!inSequence) break;
                // A sequence starting with __ is a directive: j moves to the keyword, typEnd ends
                // it, and argLoc is the first non-blank character after it.
                if(j + 1 < i && src[j] == '_' && src[j + 1] == '_') {
                    j += 2;
                    int typEnd;
                    int argLoc;
                    for(typEnd = j; typEnd < i; typEnd++)
                        if(Character.isWhitespace(src[typEnd])) break;
                    for(argLoc = typEnd; argLoc < i; argLoc++)
                        if(!Character.isWhitespace(src[argLoc])) break;
                    // Keywords are matched as prefixes of the text after __, and the assignments
                    // inside the conditions leave k equal to the length of the keyword that
                    // matched; k later picks the form and slices messages.
                    if(
                        source.regionMatches(j, "if", 0, k = 2)
                        || source.regionMatches(j, "unless", 0, k = 6)
                    ) {
                        // A "!" before the argument inverts the test; the argument itself starts
                        // after the "!".
                        boolean not = argLoc < i && src[argLoc] == '!';
                        if(not) {
                            argLoc++;
                            if(warn && argLoc < i && Character.isWhitespace(src[argLoc])) log.warn(
                                "line " + bl + ", col " + bc
                                + ": whitespace after __" + source.substring(j, j + k)
                                + " !"
                            );
                        }
                        if(argLoc < i) {
                            int success;
                            int failure;
                            // This reads as (k == 2) ^ not. A plain "__if x" falls through when
                            // true and jumps when false, while "__unless x" and "__if !x" jump
                            // when true, so "__unless !x" behaves like "__if x".
                            if(k == 2 ^ not) {
                                success = Instruction.NO_ADDR;
                                failure = Instruction.UNKNOWN_ADDR;
                            } else {
                                success = Instruction.UNKNOWN_ADDR;
                                failure = Instruction.NO_ADDR;
                            }
                            Instruction n = new TestInstruction(src, bl, bc, success, failure, argLoc, i);
                            program.add(n);
                            // Pushed so that a later __else or __endif can patch its pending arm.
                            stack.push(n);
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __" + source.substring(j, j + k)
                            + ", ignoring"
                        );
                    } else if(source.regionMatches(j, "else", 0, k = 4)) {
                        // __else takes no argument; anything after the keyword is warned about and
                        // ignored.
                        if(warn && typEnd != i) log.warn(
                            "line " + bl + ", col " + bc
                            + ": cruft after __else, ignoring"
                        );
                        if(!stack.empty()) {
                            Branch b = (Branch) stack.pop();
                            if(debug) {
                                log.debug(
                                    "line " + bl + ", col " + bc
                                    + ": " + (stack.size() + 1)
                                    + " Instruction"
                                    + (stack.empty() ? "" : "s")
                                    + " on stack"
                                );
                            }
                            Instruction n;
                            if(debug)
                                log.debug(
                                    "line " + bl + ", col " + bc
                                    + ": top Instruction: <" + b + '>'
                                );
                            // A second __else on the same construct is warned about, and the
                            // construct is left as it was.
                            if(b instanceof BranchInstruction) {
                                if(warn) log.warn(
                                    "line " + bl + ", col " + bc
                                    + ": repeated __else, ignoring"
                                );
                                n = (Instruction) b;
                            } else if(b instanceof ForInstruction) {
                                ForInstruction f = (ForInstruction) b;
                                // For a loop, the back-jump ends the body here and the else body
                                // begins after it; failure points there and is used only when the
                                // loop yields nothing on first entry.
                                if(f.getFailureDest() == Instruction.NO_ADDR) {
                                    // Make a branch instruction that points
                                    // back at the loop (jump to instruction
                                    // `for' for another iteration)
                                    program.add(new BranchInstruction(bl, bc, f, f.getLocation()));
                                    f.setFailureDest(program.size());
                                } else if(warn) log.warn(
                                    "line " + bl + ", col " + bc
                                    + ": repeated __else, ignoring"
                                );
                                n = f;
                            } else {
                                // For a conditional, this adds a branch that skips the else body,
                                // points the conditional's pending arm at the start of the else
                                // body, and pushes the branch in its place so that __endif patches
                                // it.
                                n = new BranchInstruction(bl, bc, (Instruction) b);
                                program.add(n);
                                b.setDest(program.size());
                            }
                            stack.push(n);
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no starting conditional for __else, ignoring __else"
                        );
                    } else if(
                        source.regionMatches(j, "endif", 0, k = 5)
                        || source.regionMatches(j, "endfor", 0, k = 6)
                        || source.regionMatches(j, "endequal", 0, k = 8)
                        || source.regionMatches(j, "endexists", 0, k = 9)
                    ) {
                        // Each end marker only closes the matching kind: __endif closes if, unless
                        // and their "!" forms, and the others close for, equal and exists.
                        if(warn && typEnd != i) log.warn(
                            "line " + bl + ", col " + bc
                            + ": cruft after __" + source.substring(j, j + k)
                            + ", ignoring"
                        );
                        if(!stack.empty()) {
                            Branch b = (Branch) stack.pop();
                            String expected = null;
                            // A skip branch stands in for its conditional, so the kind is taken
                            // from its type.
                            Instruction n =
                                b instanceof BranchInstruction
                                ? ((BranchInstruction) b).getType()
                                : (Instruction) b;
                            // Exists must be tested before Test because ExistsInstruction is a
                            // subclass of TestInstruction.
                            if(n instanceof ExistsInstruction) {
                                if(k != 9) expected = "exists";
                            } else if(n instanceof TestInstruction) {
                                if(k != 5) expected = "if";
                            } else if(n instanceof ForInstruction) {
                                if(k != 6) expected = "for";
                            } else if(n instanceof EqualInstruction) {
                                if(k != 8) expected = "equal";
                            }
                            if(expected == null) {
                                // A loop without __else still needs its back-jump; with __else it
                                // was already added there.
                                if(b instanceof ForInstruction) {
                                    ForInstruction f = (ForInstruction) b;
                                    if(f.getFailureDest() == Instruction.NO_ADDR) {
                                        // Make a branch instruction that
                                        // points back at the loop for another
                                        // iteration.
                                        program.add(new BranchInstruction(bl, bc, f, f.getLocation()));
                                    }
                                }
                                // Points the pending target at the next address to be emitted,
                                // just past the construct.
                                b.setDest(program.size());
                            } else {
                                if(warn) log.warn(
                                    "line " + bl + ", col " + bc
                                    + ": found " + source.substring(j - 2, j + k)
                                    + ", expected __end" + expected
                                    + ", ignoring " + source.substring(j - 2, j + k)
                                );
                                // A mismatched end marker is ignored and the construct stays open
                                // for the right one.
                                stack.push(b);
                            }
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no starting __" + source.substring(j + 3, j + k)
                            + " for " + source.substring(j - 2, j + k) + ", ignoring "
                            + source.substring(j - 2, j + k)
                        );
                    } else if(source.regionMatches(j, "set", 0, k = 3)) {
                        // __set and __reset only emit an instruction when they have an argument;
                        // the argument slice runs to the closing }.
                        if(argLoc < i) {
                            program.add(new SetInstruction(src, bl, bc, argLoc, i));
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __set, ignoring"
                        );
                    } else if(source.regionMatches(j, "reset", 0, k = 5)) {
                        if(argLoc < i) {
                            program.add(new ResetInstruction(src, bl, bc, argLoc, i));
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __reset, ignoring"
                        );
                    } else if(
                        source.regionMatches(j, "equal", 0, k = 5)
                        || source.regionMatches(j, "notequal", 0, k = 8)
                    ) {
                        if(argLoc < i) {
                            int equality;
                            int inequality;
                            // "equal" falls into the body when the values match, and "notequal"
                            // when they differ.
                            if(k == 5) {
                                equality = Instruction.NO_ADDR;
                                inequality = Instruction.UNKNOWN_ADDR;
                            } else {
                                equality = Instruction.UNKNOWN_ADDR;
                                inequality = Instruction.NO_ADDR;
                            }
                            Instruction n = new EqualInstruction(src, bl, bc, equality, inequality, argLoc, i);
                            program.add(n);
                            stack.push(n);
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __" + source.substring(j, j + k)
                            + ", ignoring"
                        );
                    } else if(
                        source.regionMatches(j, "exists", 0, k = 6)
                        || source.regionMatches(j, "notexists", 0, k = 9)
                    ) {
                        if(argLoc < i) {
                            int success;
                            int failure;
                            // "exists" falls into the body when the key is present, and
                            // "notexists" when it is absent.
                            if(k == 6) {
                                success = Instruction.NO_ADDR;
                                failure = Instruction.UNKNOWN_ADDR;
                            } else {
                                success = Instruction.UNKNOWN_ADDR;
                                failure = Instruction.NO_ADDR;
                            }
                            Instruction n = new ExistsInstruction(src, bl, bc, success, failure, argLoc, i);
                            program.add(n);
                            stack.push(n);
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __" + source.substring(j, j + k)
                            + ", ignoring"
                        );
                    } else if(source.regionMatches(j, "for", 0, k = 3)) {
                        // program.size() before the add is the loop's own address, stored as the
                        // back-jump target.
                        if(argLoc < i) {
                            Instruction n;
                            program.add(
                                n =
                                    new ForInstruction(
                                        src, bl, bc, argLoc, i,
                                        program.size()
                                    )
                            );
                            stack.push(n);
                        } else if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": no argument for __for, ignoring"
                        );
                    } else if(source.regionMatches(j, "!", 0, k = 1)) {
                        // "${__!}" with nothing after it emits nothing.
                        if(argLoc < i) {
                            program.add(
                                new CommentInstruction(src, bl, bc, argLoc, i)
                            );
                        }
                    } else {
                        // Any other __ keyword is warned about and dropped, producing no output.
                        if(warn) log.warn(
                            "line " + bl + ", col " + bc
                            + ": fields starting with __ reserved for "
                            + "future use, ignoring"
                        );
                    }
                } else {
                    // Anything else inside ${...} is a field name taken verbatim, spaces included,
                    // so "${ name }" looks up " name ".
                    program.add(new FieldInstruction(src, bl, bc, j, i));
                }
                // Text resumes just after the }, and its position becomes the start of the next
                // literal.
                inSequence = false;
                j = i + 1;
                bl = cl;
                bc = cc + 1;
                break;
            default:
                break;
            }
            cc++;
        }
        if(debug) log.debug("Parsing complete");

        // j stays 0 only if no ${ was found, since every opener moves j past at least two
        // characters.
        if(j == 0) {
            // No `${' sequence at all; the template is its own result.
            result = source;
            if(log.isInfoEnabled()) log.info("Template is constant");
        } else {
            // Trailing text after the last sequence; when the source ended inside a sequence, i
            // equals j and nothing is added.
            if(i > j)
                program.add(new LiteralInstruction(src, bl, bc, j, i));
            // Warns about each construct left open, bottom of the stack first.
            if(warn) {
                String expected = null;
                for(i = 0, k = stack.size(); i < k;) {
                    Instruction n = (Instruction) stack.get(i);
                    if(n instanceof BranchInstruction) {
                        n = ((BranchInstruction) n).getType();
                    }
                    if(n instanceof ExistsInstruction) {
                        expected = "__endexists";
                    } else if(n instanceof TestInstruction) {
                        expected = "__endif";
                    } else if(n instanceof EqualInstruction) {
                        expected = "__endequal";
                    } else if(n instanceof ForInstruction) {
                        expected = "__endfor";
                    }
                    log.warn(
                        "line " + n.getLine() + ", col " + n.getCol()
                        + ": no matching " + expected + ", assuming "
                        + expected+ " at end"
                    );
                    i++;
                }
            }
            // Closes whatever is still open at the end: loops get their back-jumps, and every
            // target is set to the program length, which exits.
            while(!stack.empty()) {
                Branch b = (Branch) stack.pop();
                if(b instanceof ForInstruction) {
                    ForInstruction f = (ForInstruction) b;
                    if(f.getFailureDest() == Instruction.NO_ADDR) {
                        // Make a branch instruction that points back at the
                        // loop for another iteration.
                        program.add(new BranchInstruction(bl, bc, f, f.getLocation()));
                    }
                }
                b.setDest(program.size());
            }
            this.program = (Instruction[])
                program.toArray(new Instruction[program.size()]);
            if(log.isInfoEnabled()) log.info(
                "Template results in a " + this.program.length
                + " instruction program"
            );
        }

        // Per-parse statistics are logged at WARN with the first 32 characters of the source as
        // title.
        if(needStats) {
            t0 = System.currentTimeMillis() - t0;
            String msg = source;
            if(msg.length() > 32) msg = msg.substring(0, 32);
            if(localStats != null) {
                localStats.addParse(src.length, t0);
                localStats.log(log, Level.WARN, msg);
            }
            if(collectStats) {
                globalStats.addParse(src.length, t0);
                globalStats.log(log, Level.WARN, msg);
            }
        }

        // At debug level, every compiled template is dumped to the log.
        if(log.isDebugEnabled()) disassemble();
    }

    /**
     * A constant template counts as one instruction, matching size().
     */
    public void disassemble() {
        StringPrintStream stream = new StringPrintStream();
        stream.println(
            (program == null ? 1 : program.length) + " instruction program:"
        );
        disassemble(stream);
        log.debug(stream.toString());
    }

    /**
     * A constant template is shown as a single literal. Addresses are printed only on lines that
     * some branch or loop can jump to.
     */
    public void disassemble(PrintStream out) {
        Instruction[] p = program;
        if(p == null) {
            out.println(
                new LiteralInstruction(result.toCharArray(), 1, 1, 0, result.length())
                    .disassemble(1, 1)
            );
        } else {
            Set dests = new HashSet();
            int l = p.length;
            for(int i = 0; i < l;) {
                Instruction n = p[i];
                if(n instanceof Branch) {
                    dests.add(new Integer(((Branch) n).getDest()));
                    if(n instanceof ForInstruction) {
                        dests.add(new Integer(((ForInstruction) n).getFailureDest()));
                    }
                }
                i++;
            }
            // Instructions that are not jump targets get NO_ADDR, which startDisassembly leaves
            // blank.
            for(int i = 0; i < l;) {
                out.println(p[i].disassemble(dests.contains(new Integer(i)) ? i : Instruction.NO_ADDR, l));
                i++;
            }
        }
    }

    public void list() {
        StringPrintStream stream = new StringPrintStream();
        list(stream);
        log.debug(stream.toString());
    }

    /**
     * Each line is the instruction's index, a dash, and its toString.
     */
    public void list(PrintStream out) {
        Instruction[] p = program;
        if(p == null) {
            out.println(
                new LiteralInstruction(result.toCharArray(), 1, 1, 0, result.length())
                    .toString()
            );
        } else {
            int l = p.length;
            for(int i = 0; i < l;) {
                out.print(String.valueOf(i));
                out.print('-');
                out.println(p[i].toString());
                i++;
            }
        }
    }

    public String build(Map global) {
        return build(global, null);
    }

    /**
     * Runs the compiled program against global, with local variables starting empty, and records
     * stats when asked.
     */
    public String build(Map global, Stats localStats) {
        boolean debug = log.isDebugEnabled();

        boolean needStats = collectStats || localStats != null;
        long t0 = System.currentTimeMillis();

        // A constant template returns its source as it is; only the statistics are recorded.
        if(program == null) {
            if(needStats) {
                t0 = System.currentTimeMillis() - t0;
                String msg = result;
                if(msg.length() > 32) msg = msg.substring(0, 32);
                if(localStats != null) {
                    localStats.addRun(result.length(), t0);
                    localStats.log(log, Level.WARN, msg);
                }
                if(collectStats) {
                    globalStats.addRun(result.length(), t0);
                    globalStats.log(log, Level.WARN, msg);
                }
            }
            if(log.isInfoEnabled())
                log.info("Returning " + result.length() + " character literal string");
            return result;
        }
        // Plain maps are wrapped so that every lookup goes through EncodedTemplateMap.
        if(!(global instanceof EncodedTemplateMap))
            global = new EncodedTemplateMap(global);

        final Instruction[] p = program;
        // A fresh local map per call, so __set values and loop variables never carry over between
        // builds.
        final Map local = new EncodedTemplateMap();
        int[] size = { 0 };
        int i, l;
        // The measuring pass follows the same jumps as the real run, adding text lengths into
        // size[0].
        for(i = 0, l = p.length; i < l;) {
            if(debug) log.debug("Measuring " + p[i]);
            i = p[i].measure(size, global, local, i + 1);
        }
        StringBuffer out = new StringBuffer(size[0]);
        // local is cleared so that the output pass starts from the same state as the measuring
        // pass; loop iterators were already cleared when each loop ended.
        for(i = 0, local.clear(); i < l;) {
            if(debug) log.debug("Executing " + p[i]);
            i = p[i].execute(out, global, local, i + 1);
        }

        if(needStats) {
            t0 = System.currentTimeMillis() - t0;
            String msg = out.toString();
            if(msg.length() > 32) msg = msg.substring(0, 32);
            if(localStats != null) {
                localStats.addRun(out.length(), t0);
                localStats.log(log, Level.WARN, msg);
            }
            if(collectStats) {
                globalStats.addRun(out.length(), t0);
                globalStats.log(log, Level.WARN, msg);
            }
        }

        // A mismatch only means the buffer grew past its initial size; it is logged, and the
        // output is still returned.
        if(
            out.length() != size[0]
            && log.isEnabledFor(Level.WARN)
        ) {
            log.warn("expected a size of " + size[0] + ", got " + out.length());
        }
        if(log.isInfoEnabled()) {
            log.info("Returning " + out.length() + " character string");
        }
        return out.toString();
    }

    /**
     * A constant template counts as one instruction.
     */
    public int size() { return program == null ? 1 : program.length; }

    public static boolean getCollectStats() { return collectStats; }
    /**
     * Creates the totals before enabling collection, so that a build never finds collectStats true
     * with globalStats null.
     */
    public static void setCollectStats(boolean cs) {
        if(globalStats == null) globalStats = new Stats();
        collectStats = cs;
    }
    /**
     * Returns a copy so callers cannot change the running totals, or zeros if collecting was never
     * enabled.
     */
    public static Stats getStats() { Stats s = globalStats; return s == null ? new Stats() : (Stats) s.clone(); }

    /**
     * Command-line driver: "-l level" or "-llevel" sets the log level, and each other argument is
     * a template file, or "-" for standard input, which is compiled, listed and built against an
     * empty map.
     */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        boolean ran = false, setLevel = false;
        for(int l = args.length, i = 0; i < l;) {
            if(args[i].startsWith("-l")) {
                if(args[i].equals("-l")) log.setLevel(Level.toLevel(args[++i]));
                else log.setLevel(Level.toLevel(args[i].substring(2)));
                setLevel = true;
            } else {
                ran = true;
                // Without an explicit -l, the level defaults to WARN before the first template.
                if(!setLevel) log.setLevel(Level.WARN);
                String template;
                if(args[i].equals("-")) template = FileUtils.readTextFile(System.in);
                else template = FileUtils.readTextFile(args[i]);
                FastTemplate t = new FastTemplate(template);
                // At debug level the constructor has already logged the disassembly, so it is
                // printed to standard output only otherwise.
                if(!log.isDebugEnabled()) {
                    t.disassemble(System.out);
                    t.list(System.out);
                }
                log.info(t.build(new HashMap()));
            }
            i++;
        }
        // Having only -l options, or no arguments at all, is reported as a usage error.
        if(!ran) throw new RuntimeException("usage: [-l level] file...");
    }
}
