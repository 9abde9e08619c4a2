/*
 * Collects what a script run produces: the JDBC result sets with the query text of each, the
 * accumulated text output, and an overall success flag. Result sets and queries are kept in two
 * parallel lists that share indexes, and the success flag can go from true to false but never
 * back.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class HTMLExecuteScriptResult {
    
    private List<ResultSet> resultSets = new ArrayList<>();
    private List<String> resultSetsQueries = new ArrayList<>();
    private StringBuilder output = new StringBuilder();
    private boolean success = true;

    /**
     * Null result sets are ignored, and the query is then dropped as well, so index i of
     * getResultSets always matches index i of getResultSetsQueries.
     */
    public void addResultSet(ResultSet rs, String query) {
        if (rs != null) {
            this.resultSets.add(rs);
            this.resultSetsQueries.add(query);
        }
    }

    public List<ResultSet> getResultSets() {
        return resultSets;
    }

    public List<String> getResultSetsQueries() {
        return resultSetsQueries;
    }
    
    public boolean successful() {
        return this.success;
    }
    
    public void setSuccess(boolean success) {
        // Once a false value has been recorded it sticks: later calls with true are ignored, so
        // one failed statement marks the whole run as failed.
        if (this.success) {
            this.success = success;
        }
    }

    public String getOutput() {
        return output.toString();
    }
    
    public void appendOutput(String text) {
        this.output.append(text);
    }
    
    @Override
    public String toString() {
        return getOutput();
    }
}
