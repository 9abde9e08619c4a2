/*
 * ArrayList whose indexOf matches String arguments case-insensitively against each non-null
 * element's toString; remove(Object) uses it, while other argument types use normal equality.
 */
package wfr.util;

import java.util.ArrayList;

/**
 * Class ArrayList case insensitive.
 * 
 */
public class ArrayListCI<E> extends ArrayList<E> {

	private static final long serialVersionUID = -5460233009308124277L;

	/**
	 * Searches for the pObject as String in list ignoring case.
	 */
	@Override
	public int indexOf(Object pObject) {
		if (pObject instanceof String) {
			for (int i = 0; i < this.size(); i++) {
				Object item = this.get(i);
				if (item != null)
					if (((String) pObject).equalsIgnoreCase(item.toString()))
						return i;
			}
			return -1;
		}
		return super.indexOf(pObject);
	}

	@Override
	public boolean remove(Object pObject) {
		int index = this.indexOf(pObject);
		if (index >= 0) {
			// Removes by index so the case-insensitive match decides which element goes.
			super.remove(index);
			return true;
		}
		return false;
	}

}
