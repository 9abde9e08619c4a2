/*
 * Compiles rule sources and loads the resulting classes, keeping one LocalClassLoader per class
 * name tagged with a hash string. Loading the same name with a different hash replaces the cached
 * loader, so a recompiled class is defined again instead of reusing the old definition. Without a
 * user-defined compiler, compile deletes the earlier class files of the class and its inner
 * classes, compiles, and renames each output by appending ".webrun." and the hash, which is the
 * file name findClass reads. The hash-taking compile and loadClass methods synchronize on the
 * instance, so the shared map and folder changes do not interleave.
 */
package wfr.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;
import wfr.util.WebrunCompiler;

public class RulesClassLoader
{
	private HashMap<String, LocalClassLoader> classes = new HashMap<String, LocalClassLoader>();

	public Class<?> loadClass(String className) throws ClassNotFoundException
	{
		String path = className.replace('.', File.separatorChar);
		File file;
		if (Functions.isDotNetPlatform())
			file = new File(Functions.classFolder() + File.separatorChar + path + ".cs");
		else
			file = new File(Functions.classFolder() + File.separatorChar + path + ".java");
		// The default hash is the absolute value of the source path's File.hashCode, so it depends
		// on the path alone and not on the file's contents.
		return loadClass(className, String.valueOf(Math.abs(file.hashCode())));
	}

	public synchronized Class<?> loadClass(String className, String hash) throws ClassNotFoundException
	{
		LocalClassLoader loader = classes.get(className);
		// Same name and hash reuse the cached loader; a new hash replaces the map entry, dropping
		// the previous loader.
		if (loader == null || !loader.getHash().equals(hash))
		{
			loader = new LocalClassLoader(this, className, hash);
			classes.put(className, loader);
		}
		// ClassLoader.loadClass asks the parent loader first, so findClass runs only for names the
		// parent cannot resolve.
		return loader.loadClass(className);
	}

	public void compile(File source, String mode) throws Exception
	{
		compile(source.getAbsolutePath(), mode, String.valueOf(Math.abs(source.hashCode())));
	}

	public void compile(String source, String mode) throws Exception
	{
		compile(source, mode, String.valueOf(Math.abs(new File(source).hashCode())));
	}

	public void compile(File source, String mode, String hash) throws Exception
	{
		compile(source.getAbsolutePath(), mode, hash);
	}

	/**
	 * Any exception from the lookup is reported as false.
	 */
	public boolean classFileExists(String className, String hash)
	{
		try
		{
			return WebrunClassLoader.classFileExists(className, hash);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public synchronized void compile(String source, String mode, String hash) throws Exception
	{
		File file = new File(source);
		if (!file.exists())
			throw new WFRException(ExceptionMessage.ERROR_INEXSISTANT_FILE, source);
		// A user-defined compiler receives the hash itself, and the deletion and renaming below
		// are skipped.
		if (WebrunCompiler.hasUserDefinedCompiler())
			WebrunCompiler.compileFile(new String[] { source }, mode, Functions.classFolder(), hash);
		else
		{
			String fileClass;
			if (Functions.isDotNetPlatform())
				fileClass = Functions.classFolder() + source.replace(Functions.rulesSourceFolder(), "").replace(".cs", ".dll");
			else
				fileClass = Functions.classFolder() + source.replace(Functions.rulesSourceFolder(), "").replace(".java", ".class");
			file = new File(fileClass);
			File folder = file.getParentFile();
			//
			// Remove os arquivos antigos
			//
			File[] files = folder.listFiles(new FileRuleClassLoader(file.getName()));
			// listFiles returns null when the folder does not exist, so there is nothing to
			// delete.
			if (files != null)
			{
				for (File f : files)
				{
					f.delete();
				}
			}
			//
			// Compila o arquivo
			//
			Functions.compileFile(source, mode);
			//
			// mais um loop para definir o novo hash
			//
			files = folder.listFiles(new FileRuleClassLoader(file.getName()));
			if (files != null)
			{
				for (File f : files)
				{
					f.renameTo(new File(folder, f.getName() + ".webrun." + hash));
				}
			}
		}
	}

	private class FileRuleClassLoader implements FilenameFilter
	{
		private String name;
		/**
		 * This matches an optional "$..." inner-class part with no dots, then ".class", then an
		 * optional ".webrun.<hash>" suffix.
		 */
		private final static String REGEXP_DEFAULT_PART = "(\\$[^.]*)?\\.class(\\.webrun\\..+)?";

		FileRuleClassLoader(String name)
		{
			this.name = name;
		}

		@Override
		public boolean accept(File dir, String name)
		{
			String className = this.name.replace(".java", "").replace(".class", "").replace(".cs", "").replace(".dll", "");
			// The pattern uses the bare class name. Files of its inner classes ("$") are
			// deleted and renamed along with it.
			return name.matches("^" + className + REGEXP_DEFAULT_PART + "$");
		}
	}

	/**
	 * Holds one class name and hash; its parent is the loader that loaded RulesClassLoader.
	 */
	private class LocalClassLoader extends ClassLoader
	{
		private String hash = "";
		private String realName = "";
		private RulesClassLoader parentRulesClassLoader;

		public String getHash()
		{
			return hash;
		}

		public String getRealName()
		{
			return realName;
		}

		public RulesClassLoader getParentRulesClassLoader()
		{
			return parentRulesClassLoader;
		}

		public LocalClassLoader(RulesClassLoader parentRulesClassLoader, String realName, String hash)
		{
			super(RulesClassLoader.class.getClassLoader());
			this.hash = hash;
			this.realName = realName;
			this.parentRulesClassLoader = parentRulesClassLoader;
		}

		@Override
		protected Class<?> findClass(String className) throws ClassNotFoundException
		{
			try
			{
				// When a user-defined class loader is installed, it resolves every class, and the
				// hashed files are not read.
				if (WebrunClassLoader.hasUserDefinedClassLoader())
					return WebrunClassLoader.forName(className, this.hash);
				String path = className.replace('.', File.separatorChar);
				// Reads the file carrying this loader's hash, so inner classes resolved through
				// this loader use the same hash as their outer class.
				File file = new File(Functions.classFolder() + File.separatorChar + path + ".class.webrun." + this.hash);
				if (file.exists())
				{
					FileInputStream fis = new FileInputStream(file);
					byte[] classByte = new byte[fis.available()];
					fis.read(classByte);
					fis.close();
					return defineClass(className, classByte, 0, classByte.length);
				}
				// With no hashed file present, the class is resolved through Class.forName.
				return Class.forName(className);
			}
			catch (Exception e)
			{
				// Any failure is rethrown as ClassNotFoundException, keeping the cause.
				throw new ClassNotFoundException(e.getMessage(), e);
			}
		}
	}
}
