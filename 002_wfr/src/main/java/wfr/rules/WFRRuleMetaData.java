package wfr.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class WFRRuleMetaData.
 */
public class WFRRuleMetaData {

	/**
	 * Parameter types, kept in the order they were added.
	 */
	private List<WFRRuleType> types = new ArrayList<WFRRuleType>();
	private WFRRuleType returnType;
	
	/**
	 * Adiciona o tipo correspondente ao nome informado
	 * @param type
	 */
	public void add(String type){
		types.add(WFRRuleType.get(type));
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size()-1.
	 */
	public WFRRuleType get(int index){
		return types.get(index);
	}
	
	public int size(){
		return this.types.size();
	}

	/**
	 * getReturnType.
	 * @return a {@link wfr.rules.WFRRuleType} object.
	 */
	public WFRRuleType getReturnType() {
		// Null until setReturnType has been called.
		return this.returnType;
	}

	/**
	 * setReturnType.
	 * @param returnType a {@link java.lang.String} object.
	 */
	public void setReturnType(String returnType) {
		this.returnType = WFRRuleType.get(returnType);
	}

}
