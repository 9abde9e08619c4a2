/*
 * Renders a detail panel: a component that embeds another form, an HTMLForm built from the
 * component's form code and tied to the parent record through a master-detail Criteria parsed from
 * the parent result set rs. init reuses an existing inner form while initAll always rebuilds it;
 * most public methods call one of them first and then forward the operation to the inner form, and
 * several do nothing when no parameters are configured. designJsObject picks edit, include or a
 * plain rebuild from the parent's mode, then emits the panel's JavaScript constructor and rule
 * handlers; designJsInit must follow, creating and designing the inner elements. While
 * designJsInit runs, per-thread statics expose the panel's position to child elements.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;

public class HTMLDetailPanel extends HTMLElement {
	
	private static final long serialVersionUID = -6551700920328434132L;
	
	/**
	 * Null until createForm runs on a component with a form reference; many methods dereference it
	 * directly.
	 */
	private HTMLForm form;
	
	/**
	 * Set by post when a hidden panel's detail rows are deleted, so end finishes with endDelete
	 * instead of end.
	 */
	private boolean deleted = false;
	
	/**
	 * Recomputed from PARAMETROS by init and initAll, so its initial true only matters before
	 * either has run.
	 */
	private boolean hasParams = true;
	
	/**
	 * These statics hold one value per thread, so requests rendering at the same time do not see
	 * each other's panel. They are set only while designJsInit runs, so child elements can read
	 * the panel's position.
	 */
	protected static final ThreadLocal<Boolean> isDetailPanel = ThreadLocal.withInitial(() -> false);
	
	protected static final ThreadLocal<Integer> parentX = ThreadLocal.withInitial(() -> 0);
	
	protected static final ThreadLocal<Integer> parentY = ThreadLocal.withInitial(() -> 0);

	/**
	 * The constructor load the detail panel.
	 */
	public HTMLDetailPanel(HTMLInterface htmlInterface, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, data, sys, component, rs, out);
		// Clears a flag left on this thread, for instance when an earlier designJsInit threw
		// before resetting it.
		isDetailPanel.set(false);
	}
	
	/**
	 * Passing jsOnly=true forces createForm to build a new HTMLForm, discarding any previous one.
	 */
	private void initAll() throws Exception {
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(true);
	}
	
	/**
	 * Passing jsOnly=false keeps an existing form, so init after initAll reuses the form initAll
	 * built.
	 */
	public void init() throws Exception {		
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(false);		
	}
	
	/**
	 * Does nothing when the component has no form reference, leaving form as it was.
	 */
	private void createForm(boolean jsOnly) throws Exception {
		if(component.hasFormReference()) {
			String tabName = component.getProperty(ComponentProperty.ABA);	
			// Drops the first three characters of the tab property and trims the rest; a value
			// shorter than three characters makes substring throw.
			tabName = tabName.substring(3, tabName.length()).trim();
			Criteria criteria = null;
			if(hasParams) {
				// The criteria are evaluated against the parent result set and request, then typed
				// by the target form's field definitions; without parameters criteria stays null.
				criteria = data.parseMasterDetail(rs, component.getProperty(ComponentProperty.PARAMETROS), request);
				criteria.updateFieldsType(sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection()));
			}
			if(form==null || jsOnly)
				form = new HTMLForm(htmli, sys, component.getProperty(ComponentProperty.CODIGO_FORM), component.getCodeStr(), data, out, criteria, !jsOnly, request);
			// Registers the inner form's result set in data under that form's code, where other
			// calls can find it.
			data.setFormResultSet(form.getWFRForm().getCodeStr(), form.getResultSet());
			form.setComponentTabName(tabName);
			// Inner offsets are the panel offset plus the component position, e.g. top 100 and Y
			// 20 give 120.
			form.setOffSetTop(top + component.getY());
			form.setOffSetLeft(left + component.getX());
			form.setHttpServletRequest(request);
			// includeMode mirrors whether the inner result set is currently inserting, which
			// include later checks.
			includeMode = data.isInInsert(form.getResultSet()); 
		}
	}
	
	/**
	 * Left empty so no z-index script is written for the panel itself; designJsInit layers the
	 * children above it instead.
	 */
	@Override
	protected void setZIndexJS() {
		 
	}
	
	/**
	 * The setters here keep the inner form in step with the panel, but only when a form already
	 * exists.
	 */
	public void setOffSetLeft(int left) {
		this.left = left;
		if(form!=null){
			form.setOffSetLeft(this.left + component.getX());
		}
	}
	
	public void setOffSetTop(int top) {		
		this.top = top;
		if(form!=null){
			form.setOffSetTop(this.top + component.getY());
		}
	}

	public HTMLForm getCreationForm() {
		return form;
	}
	
	/**
	 * The inner form is registered as a child only if it exists at this moment; createForm does
	 * not register it later. A failure while copying access is swallowed, leaving the child
	 * registration in place.
	 */
	public void setParentForm(HTMLForm parentForm) {
		this.parentForm = parentForm;
		if(form!=null){
			this.parentForm.addChild(form);
			try {
				form.setAccess(this.parentForm.getAccess());
			} catch(Exception e) {
				
			}
		}
	}
	
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
		if(form!=null){
			form.setHttpServletRequest(request);
		}
	}
	
	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
		if(form!=null){
			form.setHttpServletResponse(response);
		}
	}
	
	@Override
	public void designJsObject() throws Exception {
		// parentForm must be set before this runs when parameters exist, since its mode chooses
		// between edit, include and a plain rebuild.
		if(hasParams) {
			if(parentForm.isInEditMode()) {
				edit();
			} else if(parentForm.isInIncludeMode()) {
				include(true);
			} else {
				initAll();
			}
		} else {
			initAll();
		}
		// Checked after the init calls, which skip form creation without a reference, so the throw
		// happens before form is used.
		if(!component.hasFormReference())
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		StringBuilder sb = new StringBuilder();
		form.addFormLoadInformations();
		// Builds a line shaped like d.c_12 = new HTMLDetailPanel('<system>', 5, 12, x, y, w, h,
		// '<description>', '<show>'); with the description escaped by Functions.stringToJs.
		sb.append("d.c_").append(component.getCode());
		sb.append(" = new ").append(this.getClass().getSimpleName()).append("(");
		sb.append("'").append(component.getForm().getSystem().getCode()).append("', ");
		sb.append(component.getForm().getCode()).append(", ");
		sb.append(component.getCode()).append(", ");
		sb.append(getX()).append(", ");
		sb.append(getY()).append(", ");
		sb.append(getWidth()).append(", ");
		sb.append(getHeight()).append(", '");
		sb.append(Functions.stringToJs(component.getDescription())).append("', '");
		sb.append(getJsShowValue()).append("'");
		sb.append(");");
		out.println(sb);
		designDetailsPanelEvent();
	}
	
	/**
	 * Requires designJsObject to have created form. The thread flags stay set while elements are
	 * created and designed; an exception leaves isDetailPanel true until the next constructor.
	 */
	public void designJsInit(String jsParent) throws Exception {
		isDetailPanel.set(true);
		parentX.set(component.getX());
		parentY.set(component.getY());
		form.setAccess(parentForm.getAccess());
		form.createElements();
		form.setOffSetTop(top + component.getY());
		form.setOffSetLeft(left + component.getX());
		for(HTMLElement element : form.getElements()) {
			element.setReport(report);
			// Stacks each child above the panel: a panel z-index of 10 and an element z-index of 2
			// give 13.
			element.setZIndex(getZIndex() + element.getZIndex() + 1);
		}
		form.designJsComponents("d.c_" + component.getCode(), tabable);
		out.println("d.c_"+component.getCode()+".design("+jsParent+", "+tabable+");");
		isDetailPanel.set(false);
	}
	
	private void designDetailsPanelEvent(String event, String description) throws Exception {
		// Wraps the form's rule for the named event into a JavaScript function assigned to the
		// panel object's event property.
		form.designExecuteRule(description, "d.c_" + component.getCode() + "." + event + " = function() { ", "}; ");
	}
	private void designDetailsPanelEvent() throws Exception {
		designDetailsPanelEvent("afterDelete", "Depois de Deletar");
		designDetailsPanelEvent("afterInsert", "Depois de Inserir");
		designDetailsPanelEvent("afterUpdate", "Depois de Gravar");
		designDetailsPanelEvent("beforeDelete", "Antes de Deletar");
		designDetailsPanelEvent("beforeInsert", "Antes de Inserir");
		designDetailsPanelEvent("beforeUpdate", "Antes de Gravar");
	}

	public int getHeight(){		
		// Reports one pixel less than the component in both height and width.
		return this.component.getHeight() - 1;
	}
	
	public int getWidth(){
		return this.component.getWidth() - 1;
	}
	
	public void include(boolean newRegister) throws Exception {
		initAll();
		// Starts an insert only when parameters exist, the inner form is not already inserting
		// (initAll just refreshed includeMode) and its result set holds no row; the filter ties
		// the new row to the parent.
		if(hasParams && !includeMode && !data.hasData(form.getResultSet())) {
			form.setFormFilter(data.parseMasterDetail(rs, component.getProperty(ComponentProperty.PARAMETROS), request));
			includeMode = true;
			form.include(newRegister);
		} 
	}
	
	public void edit() throws Exception { 
		initAll();
		if(hasParams) {
			// Edits the inner form when the parent is inserting, the parent has no row, or the
			// detail already has a row; only a parent row with no detail row falls through to
			// include.
			if (data.isInInsert(rs) || (!data.isInInsert(rs) && !data.hasData(rs)) || data.hasData(form.getResultSet())) {
				form.edit();
			} else {				
				include(true);
			}
		}
	}
	
	public void post(boolean newRegister, boolean noConfirm, int tabID, WFRForm wfrParentForm) throws Exception {
		init();
		if(hasParams) {
			// Deletes instead of posting when the page reports the panel hidden (request parameter
			// "WFRDetailPanelVisible" plus the component code equals "false") and either the
			// component flag or the advanced property is on; that property defaults to "S" on
			// legacy systems and "N" otherwise. A null request always posts.
			if(request != null && "false".equals(request.getParameter("WFRDetailPanelVisible" + component.getCode())) 
					&& (component.getPropertyAsBool(ComponentProperty.EXCLUIR_SE_INVISIVEL) || Functions.stringToBoolean(sys.getAdvancedProperty("ExcluirTodosDetalhesSeInvisivel", sys.isLegacy()?"S":"N")))) {
				form.delete(noConfirm, new Int(tabID), wfrParentForm, false);
				deleted = true;
			} else {
				form.postUpdates(newRegister, noConfirm, tabID, wfrParentForm, false, false);
			}
			includeMode = false;
		}
	}
		
	public void error() throws Exception{
		init();
		form.error();
	}

	public void end() throws Exception {
		init();
		if(hasParams) {
			if (deleted) {
				form.endDelete();
			} else {
				form.end();
			}
		}
	}
	
	public void endDelete() throws Exception {
		init();
		if(hasParams) {
			form.endDelete();
			initAll();
		}
	}

	public void cancel() throws Exception { 
		init();
		if(hasParams) {
			initAll();
			form.cancelUpdates(true,false);
			includeMode = false;
		}
	}

	public void startModify() throws Exception{ 		
		init();
		if(hasParams) {
			form.startModify();    
		}
	}

	public void delete(boolean noConfirm, Int tabID, WFRForm wfrParentForm) throws Exception {
		init();
		if(hasParams) {
			form.delete(noConfirm, tabID, wfrParentForm, false);
		} 
	}
	
	/**
	 * Returns a new list each call, gathering this element's errors, the inner form's, and those
	 * of each inner element.
	 */
	public List getErrors() {
		List errors = new ArrayList();
		errors.addAll(super.errors);
		if(form != null) {
			List elements = form.getElements();
			errors.addAll(form.getErrors());
			if(elements != null) {
				for(int i = 0; i < elements.size(); i++) {
					errors.addAll(((HTMLElement)elements.get(i)).getErrors());
				}
			}
		}
		return errors;
	}

	public void refresh() throws Exception { 
		if(component.hasFormReference()) {
			// Closes the cached inner form result set and this component's object result set
			// before rebuilding; the empty jsParent passed to innerHTML then rebuilds the form
			// once more.
			data.closeFormResultSet(component.getProperty(ComponentProperty.CODIGO_FORM), null);
			data.closeObjectResultSet(component);
			initAll();
			if(data.isInEdit(rs)) {
				edit();
			}
			innerHTML(new WFRPrintWriter(out), "");
		}
	}
	
	public ResultSetProperties getParentResultSetProperties() { 
		return data.getResultSetProperties(rs);
	}
	
	/**
	 * Each navigation method rebuilds the form and its elements, then forwards the move to every
	 * inner element; absolute does so only while the parent is browsing.
	 */
	public void next () throws Exception {
		initAll();
		form.createElements();
		for(HTMLElement element : form.getElements())
			element.next();		    
	}
	
	public void previous() throws Exception {				 
		initAll();
		form.createElements();
		for(HTMLElement element : form.getElements()) {
			element.previous();
		}
	}

	public void last() throws Exception { 		
		initAll();
		form.createElements();
		for(HTMLElement element : form.getElements())
			element.last(); 		  
	}
	
	public void first() throws Exception { 	
		initAll();
		form.createElements();
		for(HTMLElement element : form.getElements())
			element.first();
	}

	public void absolute(int row) throws Exception {
		if(data.isBrowse(rs)) {
			initAll();
			form.createElements();
			for(HTMLElement element : form.getElements()) {
				element.absolute(row);
			}
		}
	}

	public void innerHTML(WFRPrintWriter writer, String jsParent) throws Exception {
		// An empty jsParent forces a full rebuild; otherwise a form is only created when none
		// exists.
		if(jsParent.length()==0) {
			initAll();
		} else if(form == null) {
			init();
		}

		checkMode(); 
		
		form.createElements();
		for(int i = 0; i < form.getElements().size(); i++) {
			HTMLElement element = form.getElements().get(i);
			WFRPrintWriter pw = new WFRPrintWriter(out);
			// A child rendered for "edit" is told "include" when the inner result set is
			// inserting, so it draws in insert mode.
			if(data.isInInsert(form.getResultSet()) && "edit".equals(jsParent)) 
				element.innerHTML(pw, "include");
			else 
				element.innerHTML(pw, jsParent);			
		}	
	}
	
	/**
	 * Brings a browsing inner form into the parent's edit or include mode; both checks run in
	 * order, and the second sees the state the first left.
	 */
	private void checkMode() throws Exception{
		ResultSetProperties rsp = getParentResultSetProperties();
		if ((rsp!=null) && rsp.isInEditMode() && form.isInBrowseMode())
			edit();
		if ((rsp!=null) && rsp.isInIncludeMode() && form.isInBrowseMode())
			include(true);
	}
    
    /**
     * Creates the inner elements first so each can receive the new div.
     */
    protected void setDiv(String div) throws Exception{
		this.div = div;
		if(form!=null){
			form.createElements();
			List elements = form.getElements();
			if(elements!=null){
				for(HTMLElement element : (List<HTMLElement>)elements){
					element.setDiv(div);
				}
			}
		}
	}
    
	/**
	 * Single-value assignment is ignored and reports no reload.
	 */
	public boolean setValue(String value) throws Exception {
		return false;
	}

	/**
	 * Only fields named in the PARAMETROS criteria are considered. The parent value is read before
	 * and after super.setValue, with null taken as "", and true is returned when it changed, e.g.
	 * "3" to "4".
	 */
	public boolean setValue(String field, String value) throws Exception {
		boolean loadFlag = false;
		if(hasParams) {
			if(rs != null && data.hasData(rs)) { 
				Criteria criteria = new Criteria(component.getProperty(ComponentProperty.PARAMETROS));
				if (criteria.hasValue(field)) {
					String old = rs.getString(field);
					if(old == null)
						old = "";
					super.setValue(field, value);
					String current = rs.getString(field);
					loadFlag =  !old.equals(current == null ? "" : current);
				}
			}
		}
		return loadFlag;
	}
	
	/**
	 * Outside designJsInit isDetailPanel reads false, but parentX and parentY keep the last
	 * panel's position because they are never reset.
	 */
	public static boolean getisDetailPanel() {
		return isDetailPanel.get();
	}

	public static int getTopDetailPanel() {
		return parentY.get();
	}
	
	public static int getLetDetailPanel() {
		return parentX.get();
	}
}
