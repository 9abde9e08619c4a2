/*
 * Callbacks that HTMLNavigation drives while paging: showResultsTop once, showResult for each row
 * of the page with the cursor on that row, then showResultsDown. Search and self-navigation
 * methods are also declared.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

/**
 * Interface para mostrar os dados no modelo de navegação implementado por HTMLNavigation.
 */
public interface HTMLNavigationShow
{
  public void showResultsTop() throws Exception;
  public void showResult(ResultSet rs) throws Exception;
  public ResultSet getNavigationResultSet() throws Exception;
  public void showResultsDown() throws Exception;
  
  public boolean searchResults(List<String> values, List<String> operators, List<String> texts, boolean matchAll, boolean caseInsensitive) throws Exception;
  
  public void navigateResults(String param, boolean next, boolean reset) throws Exception;
}
