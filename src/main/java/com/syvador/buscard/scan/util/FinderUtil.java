package com.syvador.buscard.scan.util;

import java.util.Collections;
import java.util.List;

public class FinderUtil {

	/**
	 * The index of value in an ascending list, negative when absent.
	 */
	public static int binarySearch(List<Long> list, long value) {
		return Collections.binarySearch(list, value);
	}

	/**
	 * Sorts the list in place, ascending, and returns it.
	 */
	public static List<Long> sortList(List<Long> list) {
		Collections.sort(list);
		return list;
	}
}
