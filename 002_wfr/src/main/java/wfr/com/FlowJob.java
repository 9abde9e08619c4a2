/*
 * Runs one scheduled job on its own thread: the job names a rule, and the thread runs it once
 * against a new WFRData connection inside a transaction that is committed on success and rolled
 * back on error. JavaScript rules are skipped. For each data connection named in the system file,
 * a separate thread runs the same rule with the same parameters on its own new connection and
 * transaction. These threads are started before the main rule runs and are not waited for. Errors
 * are logged, never rethrown, and every connection is closed when its run ends.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import wfr.database.DBConnection;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class FlowJob extends Thread
{
	private static final Logger logger = Logger.getLogger(FlowJob.class);

	private Job job;
	private WFRSystem system;
	private WFRData data;
	/**
	 * The names are read from the system file when the job is built, not when it runs.
	 */
	private List<String> connectionsName = new ArrayList<String>();

	public FlowJob(FlowJobController controller, Job job)
	{
		this.job = job;
		this.system = controller.getSystem();
		connectionsName = system.getFile().getConnectionsName();
	}

	@Override
	public void run()
	{
		executeRule();
	}

	@Override
	public void interrupt()
	{
		super.interrupt();
		// Closing the data makes a rule blocked on the database stop as well as the thread flag
		// being set.
		close();
	}

	public void close()
	{
		if(data != null) data.close();
	}

	private void executeRule()
	{
    //Não executa as regras JavaScript.
		if(system.getJSManager().isJSRule(job.getRuleName()))
    {
      return;
    }

		logger.info("SYSTEM", system.getCode(), "Executando Tarefa - Regra \"" + job.getRuleName() + "\".");

		try
		{
			data = new WFRData(system); //Cria conexão.
		}
		catch(Exception e)
		{
			logger.error("SYSTEM", system.getCode(), e);
			// Without a main connection nothing runs, not even the data connection threads.
			return;
		}

		WFRFormData fd = null;

		try
		{
			WFRRuleClient rc = new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()));
			fd = new WFRFormData();
			WFRRule ruleClass = system.getRuleManager().getRuleClass(job.getRuleName(), rc, this.data.connection(), fd, false);

			Variant[] params = null;

			// Job parameters are turned into Variants in order; with no parameters, params stays
			// null and the rule is started without arguments.
			if(job.getParameters() != null && job.getParameters().size() > 0)
			{
				params = new Variant[job.getParameters().size()];
				for(int i = 0; i < job.getParameters().size(); i++)
				{
					params[i] = VariantPool.get(job.getParameters().get(i));
				}
			}

			//Cria conexões de dataConnections que serão usadas na regra.
			if(connectionsName.size() > 0)
			{
				for(int i=0; i<connectionsName.size(); i++)
				{
					// Each data connection is opened here on the job thread, so a failure to open
					// one goes to the rollback path and the main rule does not run; threads
					// already started keep running.
					new FlowJobDataConnectionRuleExecutionThread(connectionsName.get(i), job.getRuleName(), params, DBConnection.createConnection(system.getFile().getConnections().get(connectionsName.get(i)))).start();
				}
			}

			//Abre transação se necessário.
			this.data.connection().startTransactionIfNecessary();

			if(params != null && params.length != 0)
				ruleClass.start(params);
			else
				ruleClass.start();

			//Comita transação.
			this.data.connection().commitTransaction();
		}
		catch(Exception e)
		{
			logger.error("SYSTEM", system.getCode(), "Erro ao executar regra de negócio " + job.getRuleName() + ".", e);
			try
			{
				// Rolls back only the main connection; the data connection threads commit or fail
				// on their own.
				if(data != null) data.connection().rollbackTransaction(); //dá rollback.
			}
			catch(Exception e2)
			{
				logger.error("SYSTEM", system.getCode(), "Erro ao dar rollbak na regra de negócio " + job.getRuleName() + ".", e2);
			}
		}
		finally
		{
			// Also runs when interrupt() has already closed the data, so close() may be called
			// twice.
			if(data != null) data.close();
		}
	}

	class FlowJobDataConnectionRuleExecutionThread extends Thread
	{
		private String dataConnectionName;
		private String ruleName;
		private DBConnection db;
		private Variant[] params;

		private FlowJobDataConnectionRuleExecutionThread(String dataConnectionName, String ruleName, Variant[] params, DBConnection db)
		{
			this.dataConnectionName = dataConnectionName;
			this.ruleName = ruleName;
			this.params = params;
			this.db = db;
		}

		@Override
		public void run()
		{
			try
			{
				// The rule client gets no WFRData; the rule only has the connection passed to
				// getRuleClass.
				WFRRuleClient rc = new WFRRuleClient(system, null, new PrintWriter(new CharArrayWriter()));
				WFRFormData fd = new WFRFormData();
				WFRRule ruleClass = system.getRuleManager().getRuleClass(ruleName, rc, this.db, fd, false);

				//Abre transação se necessário.
				this.db.startTransactionIfNecessary();

				if(params != null && params.length != 0)
					ruleClass.start(params);
				else
					ruleClass.start();

				//Comita transação.
				this.db.commitTransaction();
			}
			catch(Exception e)
			{
				// Only the exception message is logged, under the "GER" code, and nothing is
				// rolled back here.
				logger.error("SYSTEM", "GER", "Erro ao executar tarefa do DataConnection: " + dataConnectionName + ". Detalhe técnico: " + e.getMessage());
			}
			finally
			{
				try
				{
					//Fecha a conexão.
          db.closeConnection();
				}
				catch(Exception e)
				{
					logger.error("SYSTEM", "GER", "Erro ao encerrar conexão do DataConnection: " + dataConnectionName + ". Detalhe técnico: " + e.getMessage());
				}
			}
		}
	}
}
