/*
 * Callback used to report code generation progress, as a percentage and as messages built from an
 * ExceptionMessage and its parameters.
 */
package wfr.com;

import wfr.exceptions.ExceptionMessage;

public interface CodeGeneratorProgressInterface
{
  public void setPercent(int value);
  public void setMessage(ExceptionMessage m, Object ... parameters);
  public void showProgressBar(ExceptionMessage m, Object ... parameters);
  public void closeProgressBar();
}
