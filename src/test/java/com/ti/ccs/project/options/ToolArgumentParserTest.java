/*
 * Unit tests of ToolArgumentParser's static splitting helpers and of its Arg objects, with no
 * install involved. preParseLine either keeps quoted values and a flag's separate value inside one
 * token or, with true as its second argument, returns individual unquoted tokens. A
 * ToolArgumentParser built from a line or a token list, with null as its second argument, groups
 * the tokens into Args. The last test drives Arg directly through an IOption built with
 * java.lang.reflect.Proxy that answers four methods.
 */
package com.ti.ccs.project.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.junit.Test;

public class ToolArgumentParserTest {

	@Test
	public void preParseKeepsQuotedPathsAndSeparateValuesWithTheirFlag() {
		// The double space collapses; -I and -o keep the next token as their value in the same
		// token, but "--a=1 file" stays two tokens, as do -g and <--define=Y.
		assertEquals(Arrays.asList(
				"--include_path=\"C:/my dir/include\"",
				"-I \"/opt/a b\"",
				"--define=X=1",
				"-o out.obj",
				"--a=1", "file",
				"-g", "<--define=Y"),
				ToolArgumentParser.preParseLine(
						"--include_path=\"C:/my dir/include\"  -I \"/opt/a b\" --define=X=1 -o out.obj --a=1 file -g <--define=Y"));
	}

	@Test
	public void preParseIntoIndividualUnquotedTokens() {
		// With true, quotes are removed and a flag and its value become separate tokens; --x keeps
		// "a b" without quotes, and the bracketed text splits at the space like any other text.
		assertEquals(Arrays.asList("-i", "path with space", "--x=a b", "[.c:", "-O2]"),
				ToolArgumentParser.preParseLine("-i \"path with space\" --x=\"a b\" [.c: -O2]", true));
		// The quotes around an executable path containing spaces are dropped, giving one array
		// element per argument.
		assertArrayEquals(new String[] { "/opt/ti/my tools/bin/cl430", "--compiler_revision" },
				ToolArgumentParser.tokenizeCommandForJavaExec("\"/opt/ti/my tools/bin/cl430\" --compiler_revision"));
	}

	@Test
	public void unknownFlagsKeepTheirValueAfterEqualsOrInTheNextToken() throws Exception {
		// a flag marked with '<' (to go ahead of the option's values) takes the token after it as its value too
		List<ToolArgumentParser.Arg> args = new ToolArgumentParser(
				"--foo=bar -o \"out dir/a.out\" <-k file", null).parseAll();
		// Three Args: --foo=bar, -o with its quoted path, and <-k with file.
		assertEquals(3, args.size());

		assertNull(args.get(0).getOption());
		assertEquals("bar", args.get(0).getValue());
		// A value taken from the following token keeps its quotes.
		assertEquals("\"out dir/a.out\"", args.get(1).getValue());
		assertEquals("file", args.get(2).getValue());
	}

	@Test
	public void individualTokensAreRegroupedWhenParsed() throws Exception {
		List<String> tokens = ToolArgumentParser.preParseLine("-i \"path with space\"", true);
		// The unquoted tokens from true mode are grouped again, so -i and its path form one Arg.
		List<ToolArgumentParser.Arg> args = new ToolArgumentParser(tokens, null).parseAll();
		assertEquals(1, args.size());
		assertEquals("path with space", args.get(0).getValue());
	}

	@Test
	public void aFlagQuotedAsAWholeKeepsItsValueQuoted() throws Exception {
		// The quotes wrap flag and value together; the value after '=' is returned wrapped in
		// quotes.
		List<ToolArgumentParser.Arg> args = new ToolArgumentParser("\"--include_path=/my dir\"", null).parseAll();
		assertEquals(1, args.size());
		assertEquals("\"/my dir\"", args.get(0).getValue());
	}

	@Test
	public void aFlagThatTheIndexMapsToAnEnumeratedLiteralGivesThatLiteral() throws Exception {
		// an enumerated option whose literals' commands are --opt_level=<n>; the index maps -O2 to OPT_LEVEL.2
		String[][] literals = { { "x.OPT_LEVEL.1", "1", "--opt_level=1" }, { "x.OPT_LEVEL.2", "2", "--opt_level=2" } };
		// Any method other than the four handled throws, so the test fails if Arg asks the option
		// for anything else.
		IOption option = (IOption) Proxy.newProxyInstance(IOption.class.getClassLoader(), new Class<?>[] { IOption.class }, (proxy, method, a) -> {
			switch (method.getName()) {
			case "getBasicValueType": return IOption.ENUMERATED;
			case "getApplicableValues": return new String[] { "1", "2" };
			// Finds a literal id from its value in the second column, for example "1" gives
			// x.OPT_LEVEL.1.
			case "getEnumeratedId": for (String[] l : literals) if (l[1].equals(a[0])) return l[0]; return null;
			// Gives the command of a literal id; an unknown id gives "".
			case "getEnumCommand": for (String[] l : literals) if (l[0].equals(a[0])) return l[2]; return "";
			default: throw new UnsupportedOperationException(method.getName());
			}
		});
		// No value is given and the key is OPT_LEVEL.2, so the value is the literal x.OPT_LEVEL.2.
		assertEquals("x.OPT_LEVEL.2", new ToolArgumentParser.Arg(option, "-O2", null, false, "OPT_LEVEL.2").getValue());
		// With value "1", getEnumeratedId finds x.OPT_LEVEL.1.
		assertEquals("x.OPT_LEVEL.1", new ToolArgumentParser.Arg(option, "--opt_level=1", "1", false, "OPT_LEVEL").getValue());
		// A flag whose key already names a literal takes no value; one given with a value does.
		assertTrue(new ToolArgumentParser.Arg(option, "-O2", null, false, "OPT_LEVEL.2").takesNoValue());
		assertFalse(new ToolArgumentParser.Arg(option, "--opt_level=1", "1", false, "OPT_LEVEL").takesNoValue());
	}
}
