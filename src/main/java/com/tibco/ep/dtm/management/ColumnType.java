/*
 * Lists the value types that a column of an administration command's result can hold.
 */
package com.tibco.ep.dtm.management;

/**
 * The type of a column in an administration command's result.
 */
public enum ColumnType
{
    STRING, LONG, DOUBLE, TIMESTAMP
}
