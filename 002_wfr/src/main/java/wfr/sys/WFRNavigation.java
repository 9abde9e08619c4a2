/*
 * Works out from a result set's cursor position which record-navigation moves (first, previous,
 * next, last) are available; with no data or during an insert all four stay false.
 */
package wfr.sys;

import java.sql.ResultSet;

import wfr.util.Logger;

public class WFRNavigation {
	private static Logger logger = Logger.getLogger(WFRNavigation.class);

	private boolean first, next, prev, last;

	public WFRNavigation() {
	}

	/**
	 * Next is confirmed by moving the cursor one row forward and back, which leaves it on the
	 * starting row; a failed move disables next. Prev mirrors first and last mirrors next, so on
	 * the middle of three rows all four are true.
	 */
	public WFRNavigation(ResultSet rs, WFRData data) throws Exception {
		if (data.hasData(rs) && !data.isInInsert(rs)) {
			setFirst(!rs.isBeforeFirst() && !rs.isFirst());
			setNext(!rs.isLast() && !rs.isAfterLast());
			if (hasNext()) {
				try {
					boolean next = rs.next();
					if (next == true) {
						rs.previous();
					}
					if (hasNext()) {
						if (next == false) {
							rs.previous();
							setNext(false);
						}
					}
				} catch (Exception e) {
					setNext(false);
					logger.error("SYSTEM", data.getSystem().getCode(), e);
				}
			}
			setPrev(hasFirst());
			setLast(hasNext());
		}
	}

	public boolean hasFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean hasNext() {
		return next;
	}

	public void setNext(boolean next) {
		this.next = next;
	}

	public boolean hasPrev() {
		return prev;
	}

	public void setPrev(boolean prev) {
		this.prev = prev;
	}

	public boolean hasLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
