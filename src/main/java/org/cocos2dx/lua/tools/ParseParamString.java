/*
 * Splits a parameter string on a separator and collects each key=value piece into a Hashtable;
 * pieces that do not match the key pattern are ignored.
 */
package org.cocos2dx.lua.tools;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类做成工具型的，不做成单例模式的。所以使用static模式做成工具函数。
 * 功能：解析字符串为Hashtable。
 * 规则：根据参数1 （字串） 获取每个参数，每个参数为 key=value 的形式，解析分隔符为参数2或者;
 */
public class ParseParamString {
	public static Hashtable<String, String> parse(String paramstring,String splitstring){
		if (splitstring == null) {
			splitstring = ";";
		}
		// The separator is a regular expression, as String.split requires, so callers must escape
		// characters such as | or . themselves.
		String[] params = paramstring.split(splitstring);
		
		if (params == null || params.length == 0) {
			return null;
		}
		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// 验证字串
		String reg = "^([a-z|A-Z|0-9|_]{1,25})=(.*)$";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = null;
		for (int i = 0; i < params.length; i++) {
			matcher = pattern.matcher(params[i]);
			if (matcher.find()) {
				ht.put(matcher.group(1), matcher.group(2));
			}
		}
		return ht;
	}
}
