/*
 * HttpSession with no storage: each instance gets a random GUID as its id, every getter returns
 * null, zero or false, and every setter, removal and invalidate call does nothing.
 */
package wfr.web;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import wfr.util.RandomGUID;

public class WebrunSessionWrapper implements HttpSession {
  /**
   * Drawn once per instance, so getId returns the same value for the object's whole life.
   */
  private String guid = RandomGUID.newGUID();

  public Object getAttribute(String name) {
    return null;
  }

  public Enumeration getAttributeNames() {
    return null;
  }

  public long getCreationTime() {
    return 0;
  }

  public String getId() {
    return guid;
  }

  public long getLastAccessedTime() {
    return 0;
  }

  public int getMaxInactiveInterval() {
    return 0;
  }

  public ServletContext getServletContext() {
    return null;
  }

  public HttpSessionContext getSessionContext() {
    return null;
  }

  public Object getValue(String name) {
    return null;
  }

  public String[] getValueNames() {
    return null;
  }

  public void invalidate() {
  }

  public boolean isNew() {
    return false;
  }

  public void putValue(String name, Object value) {
  }

  public void removeAttribute(String name) {
  }

  public void removeValue(String name) {
  }

  /**
   * Values are discarded, so getAttribute returns null even right after this call.
   */
  public void setAttribute(String name, Object value) {
  }

  public void setMaxInactiveInterval(int interval) {
  }
}
