/*
 * Translates database values and JDBC types into what the workflow scripts use: boolean spellings
 * into "true" or "false", and type codes into the script type names given to workflow inputs.
 */
package com.vmware.o11n.plugin.database.util;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

public class JsTypeConverter {

	private static final List<String> TRUE_VALUES = Arrays.asList("1", "t", "true", "y", "yes");
	private static final List<String> FALSE_VALUES = Arrays.asList("0", "f", "false", "n", "no");

	/**
	 * Gives "true" or "false" for the usual SQL spellings of a boolean, in any case, e.g. "Y" or
	 * "0"; any other value is returned unchanged.
	 */
	public static String convertBooleanForPresentation(String source) {
		if (source != null) {
			// Lower-casing before lookup makes "YES" and "yes" alike; spaces are not trimmed, so "
			// y" is returned as it is.
			String value = source.toLowerCase();
			if (TRUE_VALUES.contains(value)) {
				return "true";
			}
			if (FALSE_VALUES.contains(value)) {
				return "false";
			}
		}
		return source;
	}

	/**
	 * The script type of a JDBC type, one of {@link Types}: "number", "boolean", "Date" or
	 * "string".
	 */
	public static String toJsType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "number";
		case Types.BIT:
		case Types.BOOLEAN:
			return "boolean";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return "Date";
		default:
			// Every other code, e.g. VARCHAR, becomes "string", which is why NAME inputs get
			// "string".
			return "string";
		}
	}
}
