package kd.bos.isc.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;

import kd.bos.isc.util.script.core.Feature;

/**
 * GetBytes(text, charset): the text's bytes in that charset; null gives null.
 */
public class GetBytes2 implements Feature {

	@Override
	public String name() {
		return "GetBytes";
	}

	@Override
	public Object call(Object[] args) throws UnsupportedEncodingException {
		return args[0] == null ? null : args[0].toString().getBytes(args[1].toString());
	}
}
