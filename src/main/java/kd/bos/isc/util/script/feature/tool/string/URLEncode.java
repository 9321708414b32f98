package kd.bos.isc.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.isc.util.script.core.Feature;

/**
 * URLEncode(text[, charset]): the text encoded for a URL, in UTF-8 unless a charset is given;
 * null gives null.
 */
public class URLEncode implements Feature {

	@Override
	public String name() {
		return "URLEncode";
	}

	@Override
	public Object call(Object[] args) throws UnsupportedEncodingException {
		return args[0] == null ? null : URLEncoder.encode(args[0].toString(), args.length > 1 ? args[1].toString() : "UTF-8");
	}
}
