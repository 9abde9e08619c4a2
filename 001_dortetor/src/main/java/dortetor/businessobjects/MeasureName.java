/*
 * A named unit record that tracks edits: each setter sets Modified only when the value actually
 * changes, and reset clears it. isNew reports whether ID is -1.
 */
package dortetor.businessobjects;

public class MeasureName {
	private int		  ID=-1;
	private String    Name="";
	private String    ShortName="";
	private boolean   Modified=false;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		if (iD==ID){
			return;
		}
		ID = iD;
		Modified=true;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		// A null name throws NullPointerException here because equals is called on it; the same
		// holds for setShortName.
		if (name.equals(this.Name)){
			return;
		}
		Name = name;
		Modified=true;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortName) {
		if (shortName.equals(this.ShortName)){
			return;
		}
		ShortName = shortName;
		Modified=true;
	}

	public boolean isModified() {
		return Modified;
	}

	public void setModified(boolean modified) {
		Modified = modified;
	}

	public void reset(){
		ID=-1;
		Name="";
		ShortName="";
		Modified=false;
	}

	public boolean isNew() {
		if (ID==-1){
			return true;
		}
		return false;
	}

}
