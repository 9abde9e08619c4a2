package dortetor.businessobjects;

/**
 * Declaration order fixes each constant's ordinal() value.
 */
public enum ControlType {

	// Unknown
		UNKNOWN,
	// Standard edit box
		COMMON_EDIT,
	// Standard date
		COMMON_DATE,
	//	Standard time
		COMMON_TIME,
	// Nomenclature selectable
		NOM_SELECTABLE,
	// Combo box
		COMBOBOX,
	// List box
		LISTBOX,
	// List box with check boxes
		LISTBOX_CHECKED,
	// Check box
		CHECKBOX,
	// Nomenclature group selectable
		NOM_GROUP_SELECTABLE;

}
