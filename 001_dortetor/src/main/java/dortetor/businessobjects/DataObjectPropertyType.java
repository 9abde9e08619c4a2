package dortetor.businessobjects;

/**
 * Value kinds a DataObjectProperty can hold. UNKNOWN is a property's initial type.
 */
public enum DataObjectPropertyType {

	// Unknown
		UNKNOWN,
	// DataObject String
		STRING,
	// DataObject Integer
		INTEGER,
	// DataObject float
		FLOAT,
	// DataObject bool
		BOOLEAN,
	// DataObject date
		DATE,
	// DataObject datetime
		DATETIME,
	// DataObject time
		TIME;
		
}
