package wfr.com;

import java.util.ArrayList;
import java.util.List;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class WFRTab implements Comparable<WFRTab> {
    private String name;
    private List<WFRComponent> components;
    private Integer order;
    private boolean searchTab = false;

    /**
     * Class constructor.
     */
    public WFRTab(String tabName, Resources resources)
    {
    	this(tabName,resources,false);
    }

    /**
     * Class constructor.
     */
    public WFRTab(String tabName, Resources resources,boolean searchTab)
    {
    	this.searchTab=searchTab;
        try
        {
        	if(tabName==null||tabName.length()==0)
        	{
        		this.name=resources.getString(ExceptionMessage.LABEL_INSERT);
                this.order=0;
        	}
        	else
        	{
        		// The tab name has the form "NN?text": the first two characters give the order and
        		// the text starts at the fourth. For example, "02-Address" gives order 2 and name
        		// "Address".
        		this.name=tabName.substring(3,tabName.length()).trim();
                this.order=new Integer(tabName.substring(0,2));
        	}
        }
        catch(Exception e)
        {
            this.name=resources.getString(ExceptionMessage.LABEL_INSERT);
            this.order=0;
        }
        components=new ArrayList<WFRComponent>();
        // Removes '&', e.g. "&Address" becomes "Address".
        this.name = this.name.replaceAll("&", "");
    }

    /**
     * Gets the Name attribute of the Tab object.
     *
     * @return The name value.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the searchTab attribute of the Tab object
     * 
     * @return The searchTab value
     */
    public boolean isSearchTab()
    {
        return searchTab;
    }

    /**
     * Adds the component to the Tab object.
     *
     * @param component
     */
    public void addComponent(WFRComponent component)
    {
        components.add(component);
    }

    /**
     * Gets the Components attribute of the Tab object.
     *
     * @return The components value.
     */
    public List<WFRComponent> getComponents()
    {
        return components;
    }

    /**
     * Gets the Order attribute of the Tab object.
     *
     * @return The order value.
     */
    public Integer getOrder()
    {
        return order;
    }

    /**
     * Compares tabs by their order.
     */
    @Override
    public int compareTo(WFRTab t)
    {
        return this.order.compareTo(t.getOrder());
    }
}
