/*
 * Tests DesensitizationUtil: the chained full-text pass, the short pass that stops at the first
 * change, custom rule lists, the per-kind maskers, and what main prints. The helpers are imported
 * statically and called directly.
 */
package kd.bos.isc.ai;

import static kd.bos.isc.ai.DesensitizationUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DesensitizationUtilTest {
	static final String TEXT = "张三 13812345678 demo@corp.example 192.168.1.100";

	@Test
	public void masksMixedTextRuleAfterRule() {
		// every rule runs on the output of the one before, so the letter rule also hits the mail domain
		assertEquals("张* 138****5678 d***@c***p.e***e 192.168.*.*", desensitize(TEXT));
		// the short form stops after the first rule that changes the text
		assertEquals("张三 138****5678 demo@corp.example 192.168.1.100", desensitizeShortText(TEXT));
		assertNull(desensitize(null));
		// Clearing the returned list and using it for one call leaves the default pass unchanged,
		// as the final assertion checks.
		List<DesensitizationRule> rules = getDefaultRules();
		rules.clear();
		rules.add(createRule("ip", "\\d+\\.\\d+\\.\\d+\\.\\d+", "IP"));
		assertEquals("张三 13812345678 demo@corp.example IP", desensitize(TEXT, rules));
		assertEquals("张* 138****5678 d***@c***p.e***e 192.168.*.*", desensitize(TEXT));
	}

	@Test
	public void masksSecretsAndLongNumbersWhole() {
		// A key=value secret keeps its masked key and gets a replaced value, which is then masked
		// again. Long digit runs are masked as whole values.
		assertEquals("k***y s***k-************ a***s_t***n=[R***D] p***d=[R***D] H***T2024****** S***R-P***D-***",
				desensitize("key sk-abc123def456 access_token=abz597ehd310pyx724waw7 password=secret123 HT2024001234 SERVER-PROD-01"));
		assertEquals("32**************34 6222************0123 138****5678", desensitize("320123199001011234 6222021234567890123 13812345678"));
	}

	@Test
	public void masksEachKindOfValue() {
		assertEquals("138****5678", desensitizeMobile("13812345678"));
		assertEquals("d***@corp.example", desensitizeEmail("demo@corp.example"));
		assertEquals("32**************34", desensitizeIdCard("320123199001011234"));
		assertEquals("6222************0123", desensitizeBankCard("6222021234567890123"));
		// A Chinese name keeps its first character; a Latin word keeps its first and last letters.
		assertEquals("欧*", desensitizeName("欧阳娜娜"));
		assertEquals("J***n 李", desensitizeName("John 李"));
		assertEquals("192.168.*.*", desensitizeIp("192.168.1.100"));
		assertEquals("浙江省杭州市西湖区****", desensitizeAddress("浙江省杭州市西湖区文三路1号"));
		// A short address is left unchanged.
		assertEquals("文三路1号", desensitizeAddress("文三路1号"));
		assertEquals("[REDACTED]", desensitizePassword("secret"));
		// An 8-character token is replaced entirely, while a 10-character one keeps four
		// characters at each end.
		assertEquals("[REDACTED]", desensitizeToken("abcdefgh"));
		assertEquals("abcd****ghij", desensitizeToken("abcdefghij"));
		assertEquals("", desensitizeToken(""));
		// Amounts fall into bands: 1000000 and 9999999.9 share one, 999999 falls below it,
		// negatives land in the lowest and NaN in the highest.
		assertEquals(desensitizeAmount(1000000), desensitizeAmount(9999999.9));
		assertNotEquals(desensitizeAmount(999999), desensitizeAmount(1000000));
		assertEquals("万以下", desensitizeAmount(-5));
		assertEquals("百万级", desensitizeAmount(1500000));
		assertEquals("亿级以上", desensitizeAmount(Double.NaN));
	}

	@Test
	public void mainPrintsMaskedSamples() {
		// System.out is swapped for a buffer and restored in finally, so a failing main still
		// leaves output as it was.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("脱敏: 138****5678"));
	}
}
