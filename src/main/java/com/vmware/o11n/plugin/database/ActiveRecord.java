/*
 * Holds one row as column values keyed by name, tied to a database id and a table name, and
 * rebuilds such a row from its string id. Values keep insertion order through the linked map, so a
 * record rebuilt from an id lists its columns in the order they appear in that id.
 */
package com.vmware.o11n.plugin.database;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a table: its database id, table name and column values.
 */
public class ActiveRecord {

	/**
	 * Insertion-ordered; setting a column again replaces its value but keeps its first position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final String databaseId;
	private final String tableName;

	public ActiveRecord(String databaseId, String tableName) {
		this.databaseId = databaseId;
		this.tableName = tableName;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public String getTableName() {
		return tableName;
	}

	public Object getValue(String columnName) {
		return values.get(columnName);
	}

	public void setValue(String columnName, Object value) {
		values.put(columnName, value);
	}

	/**
	 * Reads the id form "databaseId@tableName@" followed by URL-encoded column=value pairs joined
	 * by '&', e.g. "db1@people@id=1&name=Ann%20Lee".
	 */
	public static ActiveRecord deseriallize(String id) {
		// The limit of 3 keeps any later '@' inside the pairs part, e.g. "db1@people@a=x@y" gives
		// the pairs part "a=x@y".
		String[] split = id.split("@", 3);
		if (split.length != 3) {
			throw new IllegalArgumentException("Illegal active record identifier: " + id);
		}
		ActiveRecord record = new ActiveRecord(split[0], split[1]);
		// An empty pairs part still yields one empty pair, which has no '=' and so throws below.
		for (String pair : split[2].split("&")) {
			int index = pair.indexOf('=');
			if (index < 0) {
				throw new IllegalArgumentException("Illegal active record identifier: " + id);
			}
			try {
				// Only the first '=' splits, so "k=a=b" gives the value "a=b"; decoding turns
				// "%20" into a space, and per URLDecoder a '+' as well.
				record.setValue(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new IllegalStateException(e);
			}
		}
		return record;
	}
}
