/*
 * Names three kinds of string content: alphabetic, numeric, or both.
 */
package dortetor.businessobjects;

public enum STRING_CONTENT_TYPE {
  ALPHA,
  NUMERIC,
  ALPHA_NUMERIC
}
