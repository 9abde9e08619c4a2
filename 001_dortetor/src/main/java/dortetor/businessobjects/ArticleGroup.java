/*
 * Holds the settings of one article group (name, discount rates, maximum overrate, ticket group)
 * and tracks whether they changed. A setter marks the object as modified only when the new value
 * differs from the stored one. Floats are compared through MathUtils.equals rather than by object
 * identity. Renaming also sets a second flag, GlobalPropertiesModified, separate from the general
 * one. reset() and assign() overwrite every field including both flags, and isNew() treats any ID
 * below 1 as not yet stored.
 */
package dortetor.businessobjects;

import dortetor.myutils.MathUtils;

public class ArticleGroup {
	
	private int ID = 0;
	private String Name = "";
	private Float MaxOverrate = 0f;
	private Float DefaultDiscount = 0f;
	/**
	 * Starts at 1, not 0, so setTicketGroup(1) on a fresh object returns early and does not mark
	 * it modified.
	 */
	private int TicketGroup = 1;
	private Float DefaultNZOKDiscount = 0f;
	private Float CustomCardsDiscount = 0f;
	private boolean isModified = false;
	/**
	 * Set only by setName among the setters; the other setters leave it untouched.
	 */
	private boolean GlobalPropertiesModified  = false;
	
	
	
	
	public boolean isGlobalPropertiesModified() {
		return GlobalPropertiesModified;
	}
	public void setGlobalPropertiesModified(boolean globalPropertiesModified) {
		GlobalPropertiesModified = globalPropertiesModified;
	}
	public boolean isModified() {
		return isModified;
	}
	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		if (ID == iD) return;
		ID = iD;
		isModified = true;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		// Calls equals on the argument, so passing null throws a NullPointerException before
		// anything changes.
		if (name.equals(Name)) return;
		Name = name;
		isModified = true;
		GlobalPropertiesModified = true;
	}
	public Float getMaxOverrate() {
		return MaxOverrate;
	}
	public void setMaxOverrate(Float maxOverrate) {
		// The new value is unboxed, so a null argument throws instead of being stored.
		if (MathUtils.equals(maxOverrate.floatValue(), MaxOverrate.floatValue())) return;
		MaxOverrate = maxOverrate;
		isModified = true;
	}
	public Float getDefaultDiscount() {
		return DefaultDiscount;
	}
	public void setDefaultDiscount(Float defaultDiscount) {
		if (MathUtils.equals(defaultDiscount.floatValue(), DefaultDiscount.floatValue())) return;
		DefaultDiscount = defaultDiscount;
		isModified = true;
	}
	public int getTicketGroup() {
		return TicketGroup;
	}
	public void setTicketGroup(int ticketGroup) {
		if (ticketGroup == TicketGroup) return;
		TicketGroup = ticketGroup;
		isModified = true;
	}
	public Float getDefaultNZOKDiscount() {
		return DefaultNZOKDiscount;
	}
	public void setDefaultNZOKDiscount(Float defaultNZOKDiscount) {
		if (MathUtils.equals(defaultNZOKDiscount.floatValue(), DefaultNZOKDiscount.floatValue())) return;
		DefaultNZOKDiscount = defaultNZOKDiscount;
		isModified = true;
	}
	public Float getCustomCardsDiscount() {
		return CustomCardsDiscount;
	}
	public void setCustomCardsDiscount(Float customCardsDiscount) {
		if (MathUtils.equals(customCardsDiscount.floatValue(), CustomCardsDiscount.floatValue())) return;
		CustomCardsDiscount = customCardsDiscount;
		isModified = true;
	}
	
	public void reset(){
		ID = 0;
		Name = "";
		DefaultDiscount = 0f;
		MaxOverrate = 0f;
		DefaultNZOKDiscount = 0f;
		CustomCardsDiscount = 0f;
		TicketGroup = 1;
		isModified = false;
		GlobalPropertiesModified = false;
	}
	
	/**
	 * Copies the modified flags along with the data, so the target takes on the source's change
	 * state rather than being marked modified by the copy.
	 */
	public void assign (ArticleGroup aSrc){
		this.ID = aSrc.ID;
		this.Name = aSrc.Name;
		this.DefaultDiscount = aSrc.DefaultDiscount;
		this.DefaultNZOKDiscount = aSrc.DefaultNZOKDiscount;
		this.MaxOverrate = aSrc.MaxOverrate;
		this.TicketGroup = aSrc.TicketGroup;
		this.CustomCardsDiscount = aSrc.CustomCardsDiscount;
		this.isModified = aSrc.isModified;
		this.GlobalPropertiesModified = aSrc.GlobalPropertiesModified;
	}
	
	/**
	 * Because ID starts at 0, a freshly constructed or reset group counts as new; for example, ID
	 * 0 gives true and ID 7 gives false.
	 */
	public boolean isNew(){
		if (this.ID < 1){
			return true;
		} else {
			return false;
		}
	}
	
}
