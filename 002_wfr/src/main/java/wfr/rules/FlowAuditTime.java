/*
 * Appends one semicolon-separated audit row per rule run to a daily CSV file under the config
 * directory's audit/rule/<lower-case system code> folder. process() names the file from today's
 * date, writes a localized header only when the file is new, then writes the row that audit()
 * builds from the wrapped rule's times, user, form, identifiers and parent. Writes are serialized
 * by locking on the rule's system object, so runs sharing a system never interleave their rows.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class FlowAuditTime {

    private static Logger logger = Logger.getLogger(FlowAuditTime.class);

    /**
     * Supplies every value written and the system object used as the lock and folder name.
     */
    private WFRRule rule;

    public FlowAuditTime(WFRRule rule) {
        this.rule = rule;
    }

    public void process() {
        // Rules of different systems write different folders, so locking per system is enough to
        // keep rows whole.
        synchronized (rule.getSystem()) {
            // One file per calendar day, for example 2024-03-05.csv, so a new day starts a new
            // file with its own header.
            String name = Functions.formatDateTime(new Date(), "yyyy-MM-dd") + ".csv";
            StringBuilder sb = new StringBuilder();
            File file = new File(WFRConfig.configDir() + File.separator + "audit" + File.separator + "rule" + File.separator + rule.getSystem().getCode().toLowerCase(), name);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                StringBuilder header = new StringBuilder();
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_INITIAL_DATE)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_FINAL_DATE)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_USER)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_FORM)).append("\";");
                header.append("\"").append("RID").append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_RULE)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_PARENT)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_TOTAL)).append("\";");
                header.append("\"").append(rule.resources.getString(ExceptionMessage.LABEL_TIME)).append("\"");
                sb.append(header);
            }
            // Each row is prefixed by a newline rather than ending with one, so the header and the
            // rows stay separated and no file ends with an empty line.
            sb.append("\n").append(audit());
            FileOutputStream out = null;
            try {
                // Appends when the file already exists; a new file is created holding the header
                // and the first row.
                out = new FileOutputStream(file, file.exists());
                out.write(sb.toString().getBytes(Settings.CHARSET));
            } catch (Exception e) {
                // A failed write is only logged under the system code, so the rule run itself is
                // not interrupted.
                logger.error("SYSTEM", rule.getSystem().getCode(), e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private StringBuilder audit() {
        StringBuilder header = new StringBuilder();
        // The date columns are left unquoted, while text columns are quoted and written empty when
        // the value is missing.
        header.append(Functions.formatDateTime(rule.getStartTime(), "dd/MM/yyyy HH:mm:ss")).append(";");
        header.append(Functions.formatDateTime(rule.getEndTime(), "dd/MM/yyyy HH:mm:ss")).append(";");
        if (rule.getData() != null && rule.getData().getUser() != null) {
            header.append("\"").append(rule.getData().getUser().getLogin()).append("\"");
        }
        header.append(";");
        if (rule.fields != null && rule.fields.getForm() != null) {
            header.append("\"").append(Functions.stringToJava(rule.fields.getForm().getDescription())).append("\"");
        }
        header.append(";");
        header.append(rule.getRID()).append(";");
        header.append("\"").append(Functions.stringToJava(rule.getRuleName())).append("\";");
        if (rule.getParent() != null) {
            header.append(rule.getParent().getRID());
        }
        header.append(";");
        // Both columns are getTime() differences; with 2500 total and 1000 spent in subflows, the
        // row ends with 2500;1500.
        long total = rule.getEndTime().getTime() - rule.getStartTime().getTime();
        header.append(total).append(";");
        // own time of the rule, without the time spent in subflows
        header.append(total - rule.getSubflowsTime());
        return header;
    }
}
