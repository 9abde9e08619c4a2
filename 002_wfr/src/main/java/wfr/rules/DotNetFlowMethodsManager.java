package wfr.rules;

import java.io.File;
import java.util.Map;

import wfr.com.WFRSystem;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class DotNetFlowMethodsManager extends FlowMethodsManager
{
	private static final long   serialVersionUID   = 1514116561673444889L;
	private static final String wfrDotNetRuleName  = "WebrunFunctionsDotNet";
	public static FlowDotNetInterface DOTNET_COMPILER;

	   
	public DotNetFlowMethodsManager(WFRSystem sys)
	{
		super(sys);
	}
	
	@Override
	public String compileJavaFunctions() throws Exception
	{
		super.compileJavaFunctions();
		
		return compileDotNetFunctions();
	}

	@Override
	public String compileJavaFunctions(boolean compile) throws Exception
	{
		super.compileJavaFunctions(compile);
		
		return compileDotNetFunctions(compile);
	}

	public String compileJavaFunctions(boolean compile, String packageSrc) throws Exception
	{
		String fileTmp = super.compileJavaFunctions(compile);
		Functions.compileFile(fileTmp, "WebrunFunctions", packageSrc);
		
		return compileDotNetFunctions(compile);
	}
	
	public String compileDotNetFunctions() throws Exception
	{
		return compileDotNetFunctions(true);
	}
	
	/**
	 * Adiciona o conteúdo de todos os flowMethods da WebrunFunctionsDotNet para a classe respectiva, e faz a compilação
	 * da classe. Caso a compilação ocorra com sucesso, OK; caso contrário o fonte anterior é recuperado, e o processo é abortado.
	 * @param compile se a classe deve ser compilada
	 * @return caminho do arquivo fonte
	 * @throws Exception
	 */
	public String compileDotNetFunctions(boolean compile) throws Exception
	{
		String srcFilePath = fileDir + wfrDotNetRuleName + ".cs";
		
		if (sys.isReloadable())
		{
			File srcFileBackup = null;
			if (new File(srcFilePath).exists())
			{
				srcFileBackup = new File(srcFilePath + ".tmp");
				Functions.copyFileTo(new File(srcFilePath), srcFileBackup);
			}
			
			int hashNumber = extractDotNetHash(methods);
			boolean sameHash = hashNumber == Functions.getHashInFileComment(srcFilePath);
			boolean classLoaded = WebrunClassLoader.classFileExists(filePackage + "." + wfrDotNetRuleName);
			
			// caso o hash seja o mesmo, e exista uma classe compilada,
			// não será necessário gerar nem compilar o fonte
			if (sameHash)
			{
				if (classLoaded)
				{
					DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
					
					return srcFilePath;
				}
			}
			else // gerando o código-fonte
			{
				String dotNetCode = getDotNetSource(methods, hashNumber);
				Functions.saveBytesToFile(dotNetCode.getBytes(Settings.CHARSET), srcFilePath);
			}
		
			if (compile)
			{
				try
				{
					DOTNET_COMPILER.compile(srcFilePath, wfrDotNetRuleName, null, true);
				}
				catch (Exception ex)
				{
					// restaurando o backup
					if (srcFileBackup != null)
					{
						Functions.copyFileTo(srcFileBackup, new File(srcFilePath));
						srcFileBackup.delete();
					}
					
					throw ex;
				}
			}
			else
				DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
		}
		else
			DOTNET_COMPILER.assignWrapperClass(filePackage, wfrDotNetRuleName);
		
		return srcFilePath;
	}
	
	private String getDotNetSource(Map<String, FlowMethod> funcs, int hashNumber)
	{
		StringBuilder sb = new StringBuilder();
		
		/* Gerando o código-fonte .NET, com o hash em comentário. */
		sb.append("/*").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		sb.append(" * ").append("@@hash=").append(hashNumber).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		sb.append(" */").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		sb.append("using wfr.rules;\n");
		sb.append("using java.io;\n");
		sb.append("using java.sql;\n");
		sb.append("using java.text;\n");
		sb.append("using java.util;\n");
		sb.append("using wfr.com;\n");
		sb.append("using wfr.database;\n");
		sb.append("using wfr.exceptions;\n");
		sb.append("using wfr.sys;\n");
		sb.append("using wfr.util;\n");
		sb.append("using com.oreilly.servlet;\n");
		sb.append("using org.jdom;\n");
		sb.append("using javax.servlet.http;\n");

		sb.append("namespace " + filePackage + " {").append("\n\n");
		
		
		// gerando a classe WebrunFunctionsDotNet
		sb.append("public class ").append(wfrDotNetRuleName).append(" {\n"); //$NON-NLS-1$ //$NON-NLS-2$

		for (FlowMethod f : funcs.values())
		{
			// somente os métodos .NET
			if (f.isDotNetFunction())
			{
				String dotNetSource = f.getDotNetSource();
				
				String methodDescription = f.getDescription();
				if (dotNetSource != null && dotNetSource.trim().length() > 0)
				{
					sb.append("\n");
					
					insertJavaComment(sb, methodDescription);
					sb.append("  ").append(dotNetSource.trim()); //$NON-NLS-1$
				
					sb.append("\n"); //$NON-NLS-1$
				}
			}
		}

		// finalizando a classe
		sb.append("}\n}"); //$NON-NLS-1$

		return sb.toString();
	}

	@Override
	protected int getHashInFileComment()
	{
		String srcFile = fileDir + "WebrunFunctions" + ".java";
		srcFile = srcFile.replace(".java", ".hash");
		return Functions.getHashInFileComment(srcFile);
	}

	@Override
	protected void afterMethodsCreation(int hashNumber) throws Exception
	{
		// Rebuild hash code file
		StringBuffer sb = new StringBuffer();
		
		sb.append("/*").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

		sb.append(" * ").append("@@hash=").append(hashNumber).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		sb.append(" */").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			
		Functions.saveBytesToFile(sb.toString().getBytes(Settings.CHARSET), fileToGenerate.replace(".java", ".hash"));
	}

	private int extractDotNetHash(Map<String, FlowMethod> funcs)
	{
		StringBuilder hashSrc = new StringBuilder();
		
		if (funcs != null && !funcs.isEmpty())
		{
			for (FlowMethod f : funcs.values())
			{
				if (f.isDotNetFunction())
				{
			            hashSrc.append(f.getDotNetSource());
				}
					
			}
		}
		
		return Math.abs(hashSrc.toString().hashCode());
	}
}
