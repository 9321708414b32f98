/*
 * Masks sensitive values in text with regular-expression rules, and offers masking helpers for
 * single values of known kinds. An ordered list of default rules is built once in the static
 * block. desensitize applies every rule to the output of the one before, while
 * desensitizeShortText stops after the first rule that changes anything. desensitizeLog first
 * redacts key=value secrets and paths, then hands the text to desensitize.
 */
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesensitizationUtil {

	/**
	 * Immutable label, compiled pattern and replacement; the replacement may use $1 and $2 capture
	 * groups, as Matcher.replaceAll expects.
	 */
	public static class DesensitizationRule {

		private final String type;
		private final Pattern pattern;
		private final String replacement;

		public DesensitizationRule(String type, Pattern pattern, String replacement) {
			this.type = type;
			this.pattern = pattern;
			this.replacement = replacement;
		}

		public String getType() {
			return type;
		}

		public Pattern getPattern() {
			return pattern;
		}

		public String getReplacement() {
			return replacement;
		}
	}

	/**
	 * Order matters: each rule sees text already rewritten by earlier ones, so asterisks from one
	 * rule can keep a later pattern from matching. Only the static block fills this list, and
	 * getDefaultRules hands out copies.
	 */
	private static final List<DesensitizationRule> DEFAULT_RULES = new ArrayList<>();

	static {
		DEFAULT_RULES.add(new DesensitizationRule("jdbcUrl",
				Pattern.compile("(jdbc:[\\w]+://)[\\d.]+(:\\d+)/(\\w+)"), "$1*.*.*.*$2/***"));

		DEFAULT_RULES.add(
				new DesensitizationRule("apiKey", Pattern.compile("(sk-)[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE),
						"$1************"));

		DEFAULT_RULES.add(new DesensitizationRule("accessToken",
				Pattern.compile("(access[_-]?token[\"']?\\s*[:=]\\s*[\"']?)[a-zA-Z0-9_-]+", Pattern.CASE_INSENSITIVE),
				"$1[REDACTED]"));

		DEFAULT_RULES.add(new DesensitizationRule("password",
				Pattern.compile("(password[\"']?\\s*[:=]\\s*[\"']?)[^\"'\\s,}]+", Pattern.CASE_INSENSITIVE),
				"$1[REDACTED]"));

		DEFAULT_RULES
				.add(new DesensitizationRule("hostname",
						Pattern.compile("(SERVER-[A-Z]+-)[\\w-]+", Pattern.CASE_INSENSITIVE), "$1***"));

		DEFAULT_RULES
				.add(new DesensitizationRule("contractNo", Pattern.compile("(HT\\d{4})\\d+", Pattern.CASE_INSENSITIVE),
						"$1******"));

		DEFAULT_RULES.add(new DesensitizationRule("orderNo", Pattern.compile("(SO\\d{8})\\d+", Pattern.CASE_INSENSITIVE),
				"$1***"));

		DEFAULT_RULES.add(new DesensitizationRule("projectNo",
				Pattern.compile("(PRJ-[A-Z]+-\\d{4})-\\d+", Pattern.CASE_INSENSITIVE), "$1-***"));

		DEFAULT_RULES.add(new DesensitizationRule("customerCode",
				Pattern.compile("([A-Z]{3,})\\d+([A-Z0-9]{3})", Pattern.CASE_INSENSITIVE), "$1***$2"));

		// Keeps the first 3 and last 4 digits of a run of exactly 11 digits, so 13812345678 becomes
		// 138****5678; a longer number is left to the ID and bank card rules.
		DEFAULT_RULES.add(new DesensitizationRule("mobile", Pattern.compile("(?<!\\d)(\\d{3})\\d{4}(\\d{4})(?!\\d)"), "$1****$2"));

		DEFAULT_RULES.add(
				new DesensitizationRule("email", Pattern.compile("(\\w)[\\w.-]*(@[\\w.-]+\\.\\w+)"), "$1***$2"));

		DEFAULT_RULES.add(
				new DesensitizationRule("idCard", Pattern.compile("(?<!\\d)(\\d{2})\\d{14}(\\d{2})(?!\\d)"), "$1**************$2"));

		DEFAULT_RULES.add(
				new DesensitizationRule("bankCard", Pattern.compile("(\\d{4})\\d{10,12}(\\d{4})"), "$1************$2"));

		// Collapses a Han run of any length to its first character plus one asterisk, so 欧阳娜娜
		// becomes 欧*.
		DEFAULT_RULES.add(
				new DesensitizationRule("chineseName", Pattern.compile("([\\u4e00-\\u9fa5])[\\u4e00-\\u9fa5·]*"),
						"$1*"));

		DEFAULT_RULES.add(new DesensitizationRule("englishName", Pattern.compile("([a-zA-Z])[a-zA-Z]*([a-zA-Z])"),
				"$1***$2"));
		DEFAULT_RULES.add(new DesensitizationRule("ipAddress",
				Pattern.compile("(\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}"), "$1.*.*"));

		DEFAULT_RULES.add(new DesensitizationRule("macAddress", Pattern.compile(
				"([0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2})[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}[:-][0-9A-Fa-f]{2}"),
				"$1:**:**:**"));

		DEFAULT_RULES.add(new DesensitizationRule("deviceId",
				Pattern.compile("([A-Za-z0-9]{4})[A-Za-z0-9]{8,16}([A-Za-z0-9]{4})"), "$1********$2"));

	}

	public static String desensitizeShortText(String text) {
		return desensitizeShortText(text, DEFAULT_RULES);
	}

	/**
	 * Null or empty input is returned unchanged. Each result is compared with the original text,
	 * so later rules are never applied once one rule has changed it; if none match, the original
	 * comes back.
	 */
	public static String desensitizeShortText(String text, List<DesensitizationRule> rules) {
		if (text == null || text.isEmpty()) {
			return text;
		}

		// Stops at the first rule that changes the text
		String result = text;
		for (DesensitizationRule rule : rules) {
			Matcher matcher = rule.getPattern().matcher(result);
			result = matcher.replaceAll(rule.getReplacement());
			if (!result.equals(text)) {
				return result;
			}
		}
		return result;
	}

	public static String desensitize(String text) {
		return desensitize(text, DEFAULT_RULES);
	}

	/**
	 * Applies every rule once, in list order, and never stops early; an empty list returns the
	 * text unchanged.
	 */
	public static String desensitize(String text, List<DesensitizationRule> rules) {
		if (text == null || text.isEmpty()) {
			return text;
		}

		String result = text;
		for (DesensitizationRule rule : rules) {
			Matcher matcher = rule.getPattern().matcher(result);
			result = matcher.replaceAll(rule.getReplacement());
		}
		return result;
	}

	public static String desensitizeMobile(String mobile) {
		if (mobile == null || mobile.isEmpty()) {
			return mobile;
		}
		return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
	}

	public static String desensitizeEmail(String email) {
		if (email == null || email.isEmpty()) {
			return email;
		}
		return email.replaceAll("(\\w)[\\w.-]*(@[\\w.-]+\\.\\w+)", "$1***$2");
	}

	public static String desensitizeIdCard(String idCard) {
		if (idCard == null || idCard.isEmpty()) {
			return idCard;
		}
		return idCard.replaceAll("(\\d{2})\\d{14}(\\d{2})", "$1**************$2");
	}

	public static String desensitizeBankCard(String bankCard) {
		if (bankCard == null || bankCard.isEmpty()) {
			return bankCard;
		}
		return bankCard.replaceAll("(\\d{4})\\d{10,12}(\\d{4})", "$1************$2");
	}

	/**
	 * Only a value made entirely of Han characters takes the Chinese rule, so 张三 becomes 张*.
	 * Anything else, mixed text included, gets the letter rule, which rewrites each run of two or
	 * more letters, so John becomes J***n.
	 */
	public static String desensitizeName(String name) {
		if (name == null || name.isEmpty()) {
			return name;
		}
		if (name.matches("[\\u4e00-\\u9fa5]+")) {
			return name.replaceAll("([\\u4e00-\\u9fa5])[\\u4e00-\\u9fa5·]*", "$1*");
		} else {
			return name.replaceAll("([a-zA-Z])[a-zA-Z]*([a-zA-Z])", "$1***$2");
		}
	}

	public static String desensitizeIp(String ip) {
		if (ip == null || ip.isEmpty()) {
			return ip;
		}
		return ip.replaceAll("(\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}", "$1.*.*");
	}

	public static String desensitizeAddress(String address) {
		if (address == null || address.isEmpty()) {
			return address;
		}
		// Keeps a run of two or more Han characters that ends in 省, 市, 自治区, 区 or 县, and replaces
		// everything after it, to the end of the string, with ****; without such a run the address
		// is unchanged.
		return address.replaceAll("([\\u4e00-\\u9fa5]{2,}(?:省|市|自治区|区|县)).*", "$1****");
	}

	public static String desensitizePassword(String password) {
		if (password == null || password.isEmpty()) {
			return password;
		}
		return "[REDACTED]";
	}

	public static String desensitizeToken(String token) {
		if (token == null || token.isEmpty()) {
			return token;
		}
		// A token of 8 characters or fewer is replaced whole, because keeping 4 at each end would
		// expose all of it. A longer one keeps 4 at each end, so abcdefghij becomes abcd****ghij.
		if (token.length() <= 8) {
			return "[REDACTED]";
		}
		return token.substring(0, 4) + "****" + token.substring(token.length() - 4);
	}

	/**
	 * Bands the amount by powers of ten, from 10^4 to 10^8, with each upper bound exclusive;
	 * 1500000 lands in the band for 10^6 up to 10^7. A negative amount falls in the lowest band,
	 * and NaN fails every comparison, so it falls in the highest.
	 */
	public static String desensitizeAmount(double amount) {
		if (amount < 10000) {
			return "万以下";
		} else if (amount < 100000) {
			return "万级";
		} else if (amount < 1000000) {
			return "十万级";
		} else if (amount < 10000000) {
			return "百万级";
		} else if (amount < 100000000) {
			return "千万级";
		} else {
			return "亿级以上";
		}
	}

	public static String desensitizeLog(String logContent) {
		if (logContent == null || logContent.isEmpty()) {
			return logContent;
		}

		String result = logContent;
		// Redacting key-value secrets before the generic rules replaces the whole value instead of
		// letting a later pattern mask only part of it; the key, separator and any quote are kept.
		result = result.replaceAll("(tenant[_-]?id[\"']?\\s*[:=]\\s*[\"']?)([^\"'\\s,}]+)", "$1[REDACTED]");
		result = result.replaceAll("(app[_-]?key[\"']?\\s*[:=]\\s*[\"']?)([^\"'\\s,}]+)", "$1[REDACTED]");
		result = result.replaceAll("(secret[\"']?\\s*[:=]\\s*[\"']?)([^\"'\\s,}]+)", "$1[REDACTED]");
		result = result.replaceAll("(authorization[\"']?\\s*[:=]\\s*[\"']?)([^\"'\\s,}]+)", "$1[REDACTED]");
		result = result.replaceAll("([A-Za-z]:\\\\|/)[^\\s]*[\\\\/]([^\\s/]+)", "***/$2");

		result = desensitize(result);

		return result;
	}

	/**
	 * Returns a fresh list each time, so callers can add, remove or reorder rules and pass the
	 * list to desensitize without changing the shared defaults.
	 */
	public static List<DesensitizationRule> getDefaultRules() {
		return new ArrayList<>(DEFAULT_RULES);
	}

	/**
	 * No flags are passed, so matching is case-sensitive; an invalid regex throws
	 * PatternSyntaxException here.
	 */
	public static DesensitizationRule createRule(String type, String regex, String replacement) {
		return new DesensitizationRule(type, Pattern.compile(regex), replacement);
	}

	/**
	 * Prints sample inputs beside their masked forms for checking by eye; nothing is asserted.
	 */
	public static void main(String[] args) {

		System.out.println("=== 敏感信息脱敏工具测试 ===\n");

		System.out.println("1. 手机号脱敏:");
		System.out.println("   原始: 13812345678");
		System.out.println("   脱敏: " + desensitizeMobile("13812345678"));

		System.out.println("\n2. 邮箱脱敏:");
		System.out.println("   原始: demo@corp.example");
		System.out.println("   脱敏: " + desensitizeEmail("demo@corp.example"));

		System.out.println("\n3. 姓名脱敏:");
		System.out.println("   原始: 张三");
		System.out.println("   脱敏: " + desensitizeName("张三"));
		System.out.println("   原始: 欧阳娜娜");
		System.out.println("   脱敏: " + desensitizeName("欧阳娜娜"));

		System.out.println("\n4. 身份证号脱敏:");
		System.out.println("   原始: 320123199001011234");
		System.out.println("   脱敏: " + desensitizeIdCard("320123199001011234"));

		System.out.println("\n5. 银行卡号脱敏:");
		System.out.println("   原始: 6222021234567890123");
		System.out.println("   脱敏: " + desensitizeBankCard("6222021234567890123"));

		System.out.println("\n6. IP地址脱敏:");
		System.out.println("   原始: 192.168.1.100");
		System.out.println("   脱敏: " + desensitizeIp("192.168.1.100"));

		System.out.println("\n7. 密码脱敏:");
		System.out.println("   原始: mySecretPassword123");
		System.out.println("   脱敏: " + desensitizePassword("mySecretPassword123"));

		System.out.println("\n8. 金额脱敏:");
		System.out.println("   原始: 1500000");
		System.out.println("   脱敏: " + desensitizeAmount(1500000));

		System.out.println("\n=== 综合文本脱敏 ===");
		String complexText = "用户信息：姓名张三，手机号13812345678，邮箱demo@corp.example，身份证号320123199001011234，银行卡6222021234567890123，IP地址192.168.1.100，服务器SERVER-PROD-01，合同编号HT2024001234";
		System.out.println("原始文本: " + complexText);
		System.out.println("脱敏文本: " + desensitize(complexText));

		System.out.println("\n=== 日志内容脱敏 ===");
		String logText = "tenant_id=12345678, app_key=abcdef123456, access_token=eyDuzGxeQrFEGjM9VoQyRnC8jPN6VmxYFDQ1, password=secret123, 用户手机号13812345678";
		System.out.println("原始日志: " + logText);
		System.out.println("脱敏日志: " + desensitizeLog(logText));
	}
}
