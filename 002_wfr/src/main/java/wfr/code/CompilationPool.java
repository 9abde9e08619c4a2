/*
 * Compiles rules in parallel. compile and compileAndCopy add requests to a concurrent queue, start
 * records the queue size and launches worker threads that each poll requests until the queue is
 * empty, and waitDone waits for every worker to finish. Requests should be queued before start,
 * because a worker ends as soon as it finds the queue empty. Failures are stored in a shared
 * field, and only the last one is kept and rethrown.
 */
package wfr.code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class CompilationPool {

	private static Logger logger = Logger.getLogger (CompilationPool.class);
	
	private DBConnection db;
	/**
	 * Number of worker threads; the constructor keeps the default of 10 when it is given zero or a
	 * negative size.
	 */
	private int size = 10;
	private int sizeTotal;
	private volatile Exception error;
	
	private List<CompileJob> jobList = new ArrayList<CompileJob> ();
	
	private Queue<CompileInfo> infos = new ConcurrentLinkedQueue<CompileInfo> ();
	
	private WFRSystem system;
	
	public CompilationPool (DBConnection db, WFRSystem system) {
		this.db = db;
		this.system = system;
	}
	
	public CompilationPool (DBConnection db, WFRSystem system, int size) {
		
		if (size > 0) {
			this.size = size;
		}
		
		this.db = db;
		this.system = system;
		
	}
	
	private class CompileInfo {
		private String name;
		private String xml;
		private String destinationFolder;
		private String hash;
		
		public CompileInfo (String name, String xml, String destinationFolder) {
			
			this.name = name;
			this.xml = xml;
			this.destinationFolder = destinationFolder;
			
		}
		
		public CompileInfo (String name, String xml, String destinationFolder, String hash) {
			
			this.name = name;
			this.xml = xml;
			this.destinationFolder = destinationFolder;
			this.hash = hash;
			
		}
	}
	
	/**
	 * A worker that keeps taking requests until poll returns null; done becomes true only after
	 * that, which waitDone relies on.
	 */
	private class CompileJob extends Thread {
		
		private volatile boolean done = false;
		private CompileInfo info;
		
		public boolean isDone () {
			return done;
		}
		
		@Override
		public void run () {
			done = false;
			info = infos.poll();
			
			while (info != null) {
				
				try {
					logger.debug (system.getCode(), "SYSTEM", "Gerando regra " + info.name);
	
					// The rule manager writes the source first; the name passed to compileFile is
					// the rule name, not the file name.
					String src = system.getRuleManager().createSourceFile(db, info.name);
					logger.debug (system.getCode(), "SYSTEM", "Compilando regra " + src);
					Functions.compileFile(new String[]{src}, info.name, info.xml, info.destinationFolder);
					
					// A non-empty hash also copies the compiled output next to the parent folder's
					// WEB-INF/classes, with the hash in the file name. For example, system ABC and
					// rule Foo with destination /x/classes/ give
					// /x/WEB-INF/classes/wfr/com/systems/system_abc/rules/Foo.class.webrun.<hash>.
					if (info.hash != null && info.hash.length() > 0) {
						String rulesDir = "wfr/com/systems/system_" + system.getCode().toLowerCase() + File.separator + "rules";
						String className = new File(src).getName ().replace (".java", "").replace (".cs", "");
						
						if (!Functions.isDotNetPlatform()) {
							Functions.copyFileTo (new File (info.destinationFolder + rulesDir + File.separator + className + ".class"), new File (new File(info.destinationFolder).getParent() + "/WEB-INF/classes/" + rulesDir + File.separator + className + ".class.webrun." + info.hash));
						} else {
							// On .NET, the assembly name is the rules path with separators turned
							// into dots, such as wfr.com.systems.system_abc.rules.Foo.dll, and the
							// hash follows a dollar sign.
							Functions.copyFileTo (new File (info.destinationFolder + rulesDir + File.separator + rulesDir.replace("/", ".").replace(File.separator, ".") + "." + className + ".dll"), new File (new File(info.destinationFolder).getParent() + "/WEB-INF/classes/" + rulesDir + File.separator + rulesDir.replace("/", ".").replace(File.separator, ".") + "." + className + "$" + info.hash + ".dll"));
						}
					}
				} catch (Exception e) {
					logger.error (e);
					// A failed request is logged and stored, and the worker goes on with the next
					// one.
					error = e;
				}
				
				info = infos.poll();
			}
			
			done = true;
		}
		
	}
	
	public void compile (String name, String destinationFolder) {
		compile (name, null, destinationFolder);
	}
	
	public void compile (String name, String xml, String destinationFolder) {
		
		CompileInfo info = new CompileInfo (name, xml, destinationFolder);
		
		infos.add(info);
		
	}
	
	public void compileAndCopy (String name, String destinationFolder, String hash) {
		
		CompileInfo info = new CompileInfo (name, null, destinationFolder, hash);
		
		infos.add(info);
		
	}
	
	public void start () {
		
		// The snapshot serves as the denominator for progress.
		sizeTotal = infos.size();
		
		for (int i=0; i < size; i++) {
			CompileJob job = new CompileJob();
			jobList.add (job);
			job.start();
		}
		
	}
	
	/**
	 * Polls all workers every 100 ms until each reports done; with no workers started it returns
	 * after one sleep. Errors are thrown only when exitIfError is true.
	 */
	public void waitDone (boolean exitIfError) throws Exception {
		
		// Aguarda até que todas as threads de compilação terminem
		boolean done = false;
		
		while (!done) {
			done = true;
			
			for (int i=0; i < jobList.size(); i++) {
				CompileJob job = jobList.get(i);
				
				done = done && job.isDone();
			}
			
			try { Thread.sleep (100); } catch (Exception e) {}
		}
		
		if (exitIfError && error != null) {
			throw error;
		}
		
	}
	
	/**
	 * Counts requests already taken off the queue, including ones still compiling; with 10 queued
	 * and 4 left it returns 0.6.
	 */
	public float progress () {
		return ((float) sizeTotal - infos.size()) / sizeTotal;
	}
}
