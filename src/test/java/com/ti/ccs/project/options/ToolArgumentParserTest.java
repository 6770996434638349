package com.ti.ccs.project.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ToolArgumentParserTest {

	@Test
	public void preParseKeepsQuotedPathsAndSeparateValuesWithTheirFlag() {
		assertEquals(Arrays.asList(
				"--include_path=\"C:/my dir/include\"",
				"-I \"/opt/a b\"",
				"--define=X=1",
				"-o out.obj",
				"--a=1", "file",
				"-g"),
				ToolArgumentParser.preParseLine(
						"--include_path=\"C:/my dir/include\"  -I \"/opt/a b\" --define=X=1 -o out.obj --a=1 file -g"));
	}

	@Test
	public void preParseIntoIndividualUnquotedTokens() {
		assertEquals(Arrays.asList("-i", "path with space", "--x=a b", "[.c:", "-O2]"),
				ToolArgumentParser.preParseLine("-i \"path with space\" --x=\"a b\" [.c: -O2]", true));
		assertArrayEquals(new String[] { "/opt/ti/my tools/bin/cl430", "--compiler_revision" },
				ToolArgumentParser.tokenizeCommandForJavaExec("\"/opt/ti/my tools/bin/cl430\" --compiler_revision"));
	}

	@Test
	public void unknownFlagsKeepTheirRawStringAndValue() throws Exception {
		List<ToolArgumentParser.Arg> args = new ToolArgumentParser(
				"--foo=bar -o \"out dir/a.out\" <--flag", null).parseAll();
		assertEquals(3, args.size());

		assertNull(args.get(0).getOption());
		assertEquals("--foo=bar", args.get(0).getRawFlagString());
		assertEquals("bar", args.get(0).getValue());

		assertEquals("-o \"out dir/a.out\"", args.get(1).getRawFlagString());
		assertEquals("\"out dir/a.out\"", args.get(1).getValue());
		assertEquals("-o \"out dir/a.out\"", args.get(1).getPreviewString());

		assertEquals("--flag", args.get(2).getRawFlagString());
		assertNull(args.get(2).getValue());
		assertTrue(args.get(2).toPrepend());
		assertFalse(args.get(1).toPrepend());
	}

	@Test
	public void individualTokensAreRegroupedWhenParsed() throws Exception {
		List<String> tokens = ToolArgumentParser.preParseLine("-i \"path with space\"", true);
		List<ToolArgumentParser.Arg> args = new ToolArgumentParser(tokens, null).parseAll();
		assertEquals(1, args.size());
		assertEquals("path with space", args.get(0).getValue());
		assertEquals("-i path with space", args.get(0).getRawFlagString());
	}
}
