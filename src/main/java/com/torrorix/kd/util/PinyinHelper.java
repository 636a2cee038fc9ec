/*
 * Converts text to pinyin one char at a time through a single lazily created instance. Its output
 * format (lowercase, no tone marks) is set once in the constructor and reused by every toPinyin
 * call. A char with readings contributes its first reading, and any other char is copied
 * unchanged.
 */
package com.torrorix.kd.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）：每个汉字取第一个读音，小写无声调；其他字符不变。
 */
public class PinyinHelper {
	private static PinyinHelper instance;
	private HanyuPinyinOutputFormat format;

	private PinyinHelper() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * Synchronized so that two threads making the first call at once still build only one
	 * instance.
	 */
	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	public String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		// A null text throws NullPointerException here, and an empty text returns "". For example,
		// "本田A" becomes "bentianA".
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// If pinyin4j rejects the format, readings stays null and the char is copied as it is
			// instead of failing the whole conversion.
			if (null != readings && readings.length > 0) {
				sb.append(readings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
