/*
 * Three field kinds; nothing in this enum attaches behavior to them.
 */
package dortetor.businessobjects;

public enum FieldType {
	GENERAL_FIELD,
	OBJECT_FIELD,
	TOTAL_FIELD
}
