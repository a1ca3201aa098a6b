// Stand-in for the runtime's description of one result column.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

public class ColumnInfo
{
    final String name;
    final ColumnType type;

    ColumnInfo(String name, ColumnType type)
    {
        this.name = name;
        this.type = type;
    }

    public static class Builder
    {
        private String m_name;
        private ColumnType m_type = ColumnType.STRING;

        public Builder withName(String name)
        {
            m_name = name;
            return this;
        }

        public Builder withType(ColumnType type)
        {
            m_type = type;
            return this;
        }

        public Builder withUniqueIdentifierParameter(String parameterName)
        {
            return this;
        }

        public Builder reset()
        {
            m_name = null;
            m_type = ColumnType.STRING;
            return this;
        }

        public ColumnInfo build()
        {
            return new ColumnInfo(m_name, m_type);
        }
    }
}
