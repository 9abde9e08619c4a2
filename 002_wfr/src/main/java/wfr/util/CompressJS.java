package wfr.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.ant.util.SourceFileScanner;
import org.apache.tools.ant.util.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.QuitAction;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

/**
 * This is a task to compress JavaScript scripts, primarily using
 * Mozilla Rhino.
 *
 * We can compress a single file, for example:
 * <compressjs verbose="true" overwrite="true" tofile="output.js" file="test/test.js" />
 *
 * Or a set of files, for example:
 * <compressjs todir="build/compiled" overwrite="true">
 *     <fileset dir="example">
 *         <include name="**\/*.js" />
 *     </fileset>
 * </compressjs>
 */
public class CompressJS extends Task {
    /**
     * Nested filesets, in the order they were added. validateAttributes may remove the only one
     * after moving its single file into file.
     */
    private Vector filesets = new Vector();
    private File file;
    private File destFile;
    private File destDir;
    private boolean failonerror = true;
    private boolean forceOverwrite = true;
    /**
     * Level used for per-file progress messages. Only MSG_INFO reaches the console through the log
     * overrides, so MSG_VERBOSE keeps those messages silent.
     */
    private int verbosity = Project.MSG_VERBOSE;


    /**
     * Maps a source absolute path to an array of destination absolute paths. A source added twice
     * keeps only its last destinations. Filled by execute and buildMap, then read by the Rhino
     * action.
     */
    private HashMap fileCompressMap = new HashMap();


    private String copyright = null;
    private static FileUtils fileUtils = FileUtils.newFileUtils();

    protected final Global global = new Global();

    /**
     * Timestamp slack in milliseconds for the up-to-date check. It is always 0 here, so any source
     * newer than its target is compressed again.
     */
    private long granularity = 0;
    private boolean stripCR = false;
    private boolean test = false;
    private boolean flatten = false;
    
	/**
	 * Quit handler for the Rhino shell global. A script that calls quit ends the whole JVM, build
	 * included.
	 */
	private static class QuitActionShell implements QuitAction {
		public void quit(Context cx, int exitCode) {
			System.exit(exitCode);
		}
	}

    public CompressJS() {
        // Registered here so the shell global has its quit handler before global.init runs in
        // launchCompressShell.
        global.initQuitAction(new QuitActionShell());
    }
	
    /**
     * Prints straight to standard output instead of the Ant logger, so messages bypass Ant's
     * listeners and log levels.
     */
    public void log(String msg) {
    	System.out.println(msg);
    }
    
    /**
     * Only MSG_INFO is printed; every other level is dropped.
     */
    public void log(String msg, int level) {
        if (level == Project.MSG_INFO) {
            log(msg);
        }
    }
    
    /**
     * @return the fileUtils instance for this build.
     */
    protected FileUtils getFileUtils() {
        return fileUtils;
    }

    /**
     * Set a single file to compress.
     *
     * @param file The file to compress
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Sets a single output file.
     *
     * @param destFile the output file
     */
    public void setTofile(File destFile) {
        this.destFile = destFile;
    }

    /**
     * Sets the output directory
     *
     * @param destDir the output directory
     */
    public void setTodir(File destDir) {
        this.destDir = destDir;
    }
  
    /**
     * Sets whether the failure to compress a single file should halt the build
     * or just generate an error.
     *
     * @param failonerror true to fail, false to generate an error
     */
    public void setFailOnError(boolean failonerror) {
        this.failonerror = failonerror;
    }

    /**
     * Used to optimize overwriting decision
     *
     * @param yesOrNo  if true, files are forcibly overwritten;
     *                 if false, only newer files overwrite existing.
     */
    public void setOverwrite(boolean yesOrNo) {
        this.forceOverwrite = yesOrNo;
    }
    
    /**
     * Adds a set of files (nested fileset attribute).
     *
     * @param set a set of files to compress
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }
    
    /**
     * Sets the verbose mode. Typically compress will operate
     * silently if everything goes well. With verbose being set
     * compress will list all compressed files.
     *
     * @param verbose true to switch on verbose mode, false otherwise
     */
    public void setVerbose(boolean verbose) {
        // verbose selects MSG_INFO so per-file messages print. Otherwise MSG_VERBOSE is used,
        // which log(String, int) discards.
        if (verbose) {
        	this.verbosity = Project.MSG_INFO;
        } else {
        	this.verbosity = Project.MSG_VERBOSE;
        }
    }

    /**
     * Specifies a copyright string that will be added to the top of the
     * minified file
     *
     * @param text the copyright string
     */
    public void setCopyright(String text) {
        copyright = text;
    }

    /**
     * Removes all newlines, making the minified source one long
     * line
     *
     * @param stripCR true to omit all newlines
     */
    public void setStripCR(boolean stripCR) {
        this.stripCR = stripCR;
    }
    
    /**
     * Test mode
     * @param test true to not save any file
     */
    public void setTest(boolean test){
    	this.test = test;
    }

    /**
	 * Recreate the directory structure or not 
	 * @param flatten
	 */
    public void setFlatten(boolean flatten) {
		this.flatten = flatten;
	}
    
    /**
     * Executes the task.
     *
     */
    public void execute() throws BuildException {
    	log("Compress JS task provided by Acme Tools Inc (tools.example).");
    	
        // Validation may rewrite file, destDir and filesets, so it must run before anything below
        // reads them.
        validateAttributes();

        // If we are only compressing a single file...
        if ((file != null)) {
            if (file.exists()) {
                // ensure that we have an eventual destination file
                if (destFile == null) {
            		// destDir is non-null here, because validateAttributes requires tofile or
            		// todir.
            		destFile = new File(destDir, file.getName());
                }

                // if force overwrite is on or if the estimated modification
                // time differs we then copy the file.
                if (forceOverwrite || !destFile.exists()
                	|| (file.lastModified() - this.granularity > destFile.lastModified())) {
                    // Queued when overwrite is on, when the target is missing, or when the source
                    // is newer than the target by more than granularity.
                    fileCompressMap.put(file.getAbsolutePath(), new String[] {destFile.getAbsolutePath()});
                } else {
                    log(file + " omitted as " + destFile
                        + " is up to date.", verbosity);
                }
                
            } else {
            	// A missing single file stops the build only when failonerror is set. Otherwise it
            	// is logged and the filesets are still processed.
            	String message = "Warning: Could not find file " + file.getAbsolutePath() + " to copy.";
                if (failonerror) {
                    throw new BuildException(message);
                } else {
                    log(message);
                }
            }
        }
        
        int sz = filesets.size();
        for (int i = 0; i < sz; i++) {
            FileSet fs = (FileSet) filesets.elementAt(i);

            DirectoryScanner ds = null;
            try {
                ds = fs.getDirectoryScanner(getProject());
            } catch (BuildException e) {
                // With failonerror off, only a missing base directory (message ending " not
                // found.") is tolerated. Any other scanner error still propagates.
                if (failonerror
                    || !e.getMessage().endsWith(" not found.")) {
                    throw e;
                } else {
                    log("Warning: " + e.getMessage());
                    continue;
                }
            }

            // The included file names are relative to this directory.
            File fromDir = fs.getDir(getProject());

            String[] srcFiles = ds.getIncludedFiles();
            // Directories are passed on but scan ignores them, so empty directories are not
            // recreated.
            String[] srcDirs = ds.getIncludedDirectories();
            scan(fromDir, destDir, srcFiles, srcDirs);
        }
        
        // Runs once for all collected files, even when none were queued; compressFiles returns
        // early on an empty map.
        launchCompressShell();
        // Counts queued sources, not successful writes. Skipped or failed files are included.
        log(fileCompressMap.size() + " file" + (fileCompressMap.size() == 1 ? "" : "s")
            + " compressed.", verbosity);
    }

    /**
     * Configure and execute the Rhino compiler
     * 
     */
    protected void launchCompressShell() {
    	try {
    		// A new factory is created per run, and global.init binds the shell global to it
    		// before the action runs inside a Context.
    		ShellContextFactory factory = new ShellContextFactory();
            global.init(factory);
            factory.call(new ContextActionShell(verbosity, failonerror, fileCompressMap, destDir, copyright, stripCR, test));
    	}
    	catch (BuildException be) {
    		// Per-file failures come here wrapped in BuildException by compressFiles when
    		// failonerror is set.
    		if (failonerror) throw be;
    		log("Warning: " + be.getMessage(), Project.MSG_ERR);
    	}
    }

    
    /**
     * Runs inside a Rhino Context. It keeps its own copy of the task settings, but fileMap is the
     * task's map, shared by reference.
     */
    private static class ContextActionShell implements ContextAction {
        int verbosity = Project.MSG_VERBOSE;
        Map fileMap = null;
        boolean failonerror = true;
        File destDir = null;
        String copyright = null;
        boolean stripCR = false;
        boolean test = false;

        ContextActionShell() {
        }

        ContextActionShell(int verbosity, boolean failonerror, Map fileMap, File destDir, String copyright,
                boolean stripCR, boolean test) {
            this.verbosity = verbosity;
            this.failonerror = failonerror;
            this.fileMap = fileMap;
            this.destDir = destDir;
            this.copyright = copyright;
            this.stripCR = stripCR;
            this.test = test;
        }
        
        public Object run(Context cx) {
            compressFiles(cx);
            return null;
        }

        protected void logIt(String msg) {
        	System.out.println(msg);
        }

        protected void logIt(String msg, int prio) {
            if (prio == Project.MSG_INFO) {
                logIt(msg);
            }
        }

        protected void compressFiles(Context cx) {
            // Returns before the header line, which reads destDir.
            if ((fileMap == null) || (fileMap.size() <= 0)) return;

            logIt("Compressing " + fileMap.size() + " file"
                    + ((fileMap.size() == 1) ? "" : "s") + " to "
                    + destDir.getAbsolutePath());

            DecimalFormat dec = new DecimalFormat("#0.00");
            
            for (Iterator it = fileMap.keySet().iterator(); it.hasNext(); ) {
                String fromFile = (String) it.next();
	            String[] toFiles = (String[]) fileMap.get(fromFile);

	            for (int i = 0; i < toFiles.length; i++) {
	            	
	                String toFile = toFiles[i];
	                // Source and target are the same path when todir equals the fileset directory
	                // with identity mapping; writing would overwrite the input.
	                if (fromFile.equals(toFile)) {
	                    logIt("Skipping self-compress of " + fromFile, verbosity);
	                    continue;
	                }
	
	                logIt("Compressing " + fromFile + " to " + toFile, verbosity);
	
	                try {
	                	File fromF = new File(fromFile);
	                    FileInputStream in = new FileInputStream(fromF);	                    
	                    // Read with the platform default charset. The writer below uses the same
	                    // default.
	                    String data;
	                    try {
	                        data = FileUtils.readFully(new BufferedReader(new InputStreamReader(in)));
	                    } finally {
	                        in.close();
	                    }

	                    // Compiling first makes a syntax error throw here, before any output file
	                    // is touched.
	                    Script script = loadScriptFromSource(cx, data, fromFile, 1, null);
	                    
	                    String compressed = cx.compressScript(script, 1, data, 1);

	                    // Only "\n" is removed; any "\r" stays.
	                    if (stripCR) { compressed = StringUtils.replace(compressed, "\n", ""); }

	                    if (copyright != null) {
	                        // A literal backslash-n or backslash-t in the attribute becomes a real
	                        // newline or tab. The result is stored back in the field, so later
	                        // files reuse the already converted text.
	                        copyright = StringUtils.replace(copyright, "\\n", "\n");
	                        copyright = StringUtils.replace(copyright, "\\t", "\t");
	                        compressed = copyright + "\n" + compressed;
	                    }
	                    
	                    /**
	                     * Test mode
	                     */
	                    if(test) {
		                    // Test mode only reports the saving, comparing character counts, and
		                    // writes no file. For example, 10000 characters compressed to 6500
		                    // prints 35.00%.
		                    logIt(fromFile + " can be compressed " + dec.format(this.getDiffInPercent(data.length(), compressed.length())) + "%");
	                    }
	                    /**
	                     * Normal mode
	                     */
	                    else {

		                    File dest = new File(toFile);
		                    
		                    // ensure that target directory with subdirectories exists
							CompressJS.fileUtils.createNewFile(dest, true);
							// writer wraps out, so closing writer closes out as well; out is
							// closed second.
							BufferedOutputStream out = null;
							BufferedWriter writer = null;
							try {
			                    out = new BufferedOutputStream(new FileOutputStream(dest));
			                    writer = new BufferedWriter(new OutputStreamWriter(out));
			            		writer.write(compressed);
			                    writer.flush();
							}
							finally {
			                    if (writer != null)
			                    	writer.close();
			                    if (out != null) 
			                    	out.close();			                    
							}
		                    // Measured in bytes on disk, unlike test mode. For example, 4096 bytes
		                    // down to 1024 prints 75.00%.
		                    logIt(fromFile + " compressed by " + dec.format(this.getDiffInPercent(fromF.length(), dest.length())) + "%", verbosity);
	                    }
	                } catch (Exception e) {
	                    // With failonerror off, this target is skipped with a warning and the loop
	                    // goes on to the next one.
	                    if (failonerror) {
	                        throw new BuildException(e);
	                    } else {
	                        logIt("Warning: " + e.getMessage());
	                    }
	                }
	            }
            }
        }

        /**
         * lineno is the number given to the first source line in Rhino error messages.
         * securityDomain is passed through unchanged; callers here pass null.
         */
        protected Script loadScriptFromSource(Context cx, String data, String fname, int lineno, Object securityDomain) {
            return cx.compileString(data, fname, lineno, securityDomain);
        }
        
        /**
         * Percentage saved relative to the old size, so growth gives a negative value. For
         * example, 200 to 150 gives 25.0.
         */
        private double getDiffInPercent(double oldValue, double newValue){
        	return (oldValue - newValue) / oldValue * 100.0;
        }
    }
    
    /**
     * Ensure we have a consistent and legal set of attributes, and set
     * any internal flags necessary based on different combinations
     * of attributes.
     */
    protected void validateAttributes() throws BuildException {
        // At least one source, and exactly one of tofile and todir, are required.
        if (file == null && filesets.size() == 0) {
            throw new BuildException("Specify at least one source - a file or a fileset.");
        }

        if (destFile != null && destDir != null) {
            throw new BuildException("Only one of tofile and todir may be set.");
        }

        if (destFile == null && destDir == null) {
            throw new BuildException("One of tofile or todir must be set.");
        }

        if ((file != null) && (file.exists()) && (file.isDirectory())) {
            throw new BuildException("Cannot compress directories.");
        }

        // a fileset with exactly one file may be written to tofile
        if (destFile != null && filesets.size() > 0) {
            // Several filesets cannot be written into one tofile.
            if (filesets.size() > 1) {
                throw new BuildException("Cannot concatenate multiple files into a single file.");
            } else {
                // A lone fileset matching exactly one file is turned into file and then dropped,
                // so execute handles it like the single-file form.
                FileSet fs = (FileSet) filesets.elementAt(0);
                DirectoryScanner ds = fs.getDirectoryScanner(getProject());
                String[] srcFiles = ds.getIncludedFiles();
                if (srcFiles.length == 0) {
                    throw new BuildException("Cannot perform operation from directory to file.");
                } else if (srcFiles.length == 1) {
                    if (file != null) {
                        throw new BuildException("Cannot concatenate multiple files into a single file.");
                    } else {
                        // The relative name is resolved against the scanner's base directory.
                        file = new File(ds.getBasedir(), srcFiles[0]);
                        filesets.removeElementAt(0);
                    }
                } else {
                    throw new BuildException("Cannot concatenate multiple files into a single file.");
                }
            }
        }

        if (destFile != null) {
            // destDir is derived from tofile so the compress header and buildMap have a directory
            // to use.
            destDir = fileUtils.getParentFile(destFile);
        }

    }
    
    protected void scan(File srcDir, File destDir, String[] files, String[] dirs) {

        FileNameMapper mapper = null;
        // flatten drops the relative path, so all targets land directly in destDir. Two sources
        // with the same name then write the same target, and the one written last wins.
        if (flatten) {
            mapper = new FlatFileNameMapper();
        } else {
            mapper = new IdentityMapper();
        }
        buildMap(srcDir, destDir, files, mapper, fileCompressMap);
    }

    /**
     * Build a mapping of input - output files
     * @param fromDir
     * @param toDir
     * @param inputFiles
     * @param mapper    the name mapper
     * @param map       the map to add to
     */
    protected void buildMap(File fromDir, File toDir, String[] inputFiles,
            FileNameMapper mapper, HashMap map) {

        String[] outputFiles = null;
        String[] newFiles = null;

        // With overwrite on, every file the mapper accepts is queued regardless of timestamps.
        if (forceOverwrite) {
            Vector newerFiles = new Vector();
            for (int i = 0, l = inputFiles.length; i < l; i++) {
                String[] mappedFiles = mapper.mapFileName(inputFiles[i]);
                if (mappedFiles != null) {
                    newerFiles.addElement(inputFiles[i]);
                }
            }
            newFiles = new String[newerFiles.size()];
            newerFiles.copyInto(newFiles);
        } else {
            // Otherwise only sources that have no mapped target, or are newer than it beyond
            // granularity, are kept.
            SourceFileScanner scanner = new SourceFileScanner(this);
            newFiles = scanner.restrict(inputFiles, fromDir, toDir, mapper, this.granularity);
        }

        for (int i = 0, l = newFiles.length; i < l; i++) {
            String targetFile = newFiles[i];
            File sourceFile = new File(fromDir, targetFile);
            // Only the first mapped name is used; both mappers chosen in scan return exactly one.
            targetFile = mapper.mapFileName(targetFile)[0];
            File destinationFile = new File(toDir, targetFile);
            map.put(sourceFile.getAbsolutePath(), new String[] {destinationFile.getAbsolutePath()});
        }

    }
}
