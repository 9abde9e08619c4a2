/*
 * Collects AutoTest entries in a TreeMap ordered by each entry's getKey() value. Putting a second
 * entry with an equal key replaces the first one.
 */
package wfr.web.test;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Result of autotest.
 */
public class AutoTestResult implements Serializable {

    private static final long serialVersionUID = 7807509564978422268L;

    private final Map<String, AutoTest> result = new TreeMap<String, AutoTest>();

    public Map<String, AutoTest> getResult() {
        return this.result;
    }

    public void put(AutoTest autoTest) {
        this.result.put(autoTest.getKey(), autoTest);
    }

}
