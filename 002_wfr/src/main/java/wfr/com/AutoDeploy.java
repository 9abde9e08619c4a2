/*
 * Deploys packaged .frz files from two subfolders of the configured autodeploy folder: "internal"
 * first, then "external". Each file is gunzipped into a temporary file in the same folder, and the
 * result is passed to the system to create its XML forms and rules. The boolean given to both
 * calls is false for the internal folder and true for the external one. The temporary file is
 * deleted even when creation fails. An exception stops the rest of the run, so later files and the
 * external folder are skipped.
 */
package wfr.com;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class AutoDeploy
{
  private WFRSystem system;

  public AutoDeploy(WFRSystem system)
  {
    this.system = system;
  }

  public void process() throws Exception
  {
    final FRZFilter filter = new FRZFilter();
    processInternal(filter);
    processExternal(filter);
  }

  private void processInternal(FRZFilter filter) throws Exception
  {
    File folder = new File(WFRConfig.autodeployDir(), "internal");
    // The folder is created when missing, so a fresh install just finds no files; listFiles still
    // returns null on an I/O error, which ends the step.
    folder.mkdirs();

    File[] contents = folder.listFiles(filter);
    if(contents == null) return;

    for(File file : contents)
    {
      File tempFile = null;
      try
      {
        // The temp file is named after the archive without its extension; the filter guarantees
        // the name contains a dot, so lastIndexOf never returns -1 here.
        tempFile = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')), "extract", folder);
        Compression.gzipExtract(file, tempFile);

        // Forms are created before rules from the same extracted file.
        system.createXMLForms(tempFile, false);
        system.createXMLRules(tempFile, false);
      }
      finally
      {
        if(tempFile != null) tempFile.delete();
      }
    }
  }

  private void processExternal(FRZFilter filter) throws Exception
  {
    File folder = new File(WFRConfig.autodeployDir(), "external");
    folder.mkdirs();

    File[] contents = folder.listFiles(filter);
    if(contents == null) return;

    for(File file : contents)
    {
      File tempFile = null;
      try
      {
        tempFile = Functions.generateTempFile(file.getName().substring(0, file.getName().lastIndexOf('.')), "extract", folder);
        Compression.gzipExtract(file, tempFile);

        system.createXMLForms(tempFile, true);
        system.createXMLRules(tempFile, true);
      }
      finally
      {
        if(tempFile != null) tempFile.delete();
      }
    }
  }

  private class FRZFilter implements FilenameFilter
  {
    private final Pattern frzExtension = Pattern.compile(".+\\.frz", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean accept(File dir, String name)
    {
      // find() matches anywhere in the name, case-insensitively, so "a.FRZ" is accepted and so is
      // "a.frz.bak", while ".frz" alone is rejected because ".+" needs at least one character
      // before the dot.
      return frzExtension.matcher(name).find();
    }
  }
}
