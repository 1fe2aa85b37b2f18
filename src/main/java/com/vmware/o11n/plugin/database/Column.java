/*
 * Describes a table column by name and JDBC type code, with value equality on both. Columns read
 * from metadata at different times therefore compare equal while the column is unchanged.
 */
package com.vmware.o11n.plugin.database;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final int type;

	/**
	 * @param type
	 *            - the JDBC type, one of {@link java.sql.Types}
	 */
	public Column(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Column)) {
			return false;
		}
		Column column = (Column) obj;
		// Both name and type must match, so a renamed or retyped column counts as a different
		// column.
		return new EqualsBuilder().append(name, column.getName()).append(type, column.getType()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(name).append(type).toHashCode();
	}
}
