/*
 * Lets a grid column be shown or hidden, sized, labelled, tied to a field and cloned.
 */
package wfr.com;

public interface WFRGridShowInterface {
	public void setGridShow (boolean value);
	public boolean getGridShow();
	public int getGridWidth();
	public void setGridWidth(int width);
	public String getGridField();
	public String getDescription();
	public Object clone() throws CloneNotSupportedException;
}
