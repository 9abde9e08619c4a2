/*
 * A timer task that, on each run, opens a new database connection, runs the system's
 * after-connection rule on it, and selects this system's active scheduled tasks whose date window
 * contains today and whose minute, hour, day, month and weekday settings each equal the current
 * value or are negative. For each matching row it builds a Job from the task id, rule name and
 * newline-split parameters, and starts a FlowJob that is given this controller. The connection is
 * kept in a field so killAll can close it, and it is closed again at the end of every run.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.TimerTask;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class FlowJobController extends TimerTask {

	private static final Logger logger = Logger.getLogger(FlowJobController.class);
	private WFRSystem system;
	/**
	 * Replaced on every run, and again when the statement cannot be prepared; shared with killAll.
	 */
	private DBConnection db;
	
	public FlowJobController(WFRSystem system) {
		super();
		this.system = system;
	}

	@Override
	public void run() {

		try {

			// A failure to connect is only logged, and the run still goes on to prepare the query.
			this.db = system.db.getNewDBConnection();

			try {
				
				// The system's after-connect rule runs on the new connection before any query; its
				// errors are logged and do not stop scheduling.
				system.callRuleAfterConnection(db, null);
				
			} catch (Exception ecarc) {
				
				logger.error("SYSTEM", system.getCode(), "Erro ao executar o fluxo da propriedade Fluxo:AposConectar.", ecarc);
				
			}
			
		} catch (Exception e) {
			
			logger.error("SYSTEM", system.getCode(), e);
			
		}

        // fr_tarefa_tempo is joined once per time field under its own alias, so a task is returned
        // only when it has a matching row for each of the five kinds. A negative trt_valor matches
        // any current value.
        StringBuilder sql = new StringBuilder();
        sql.append("select trf.trf_codigo, trf.trf_regra_parametros, reg.reg_nome ");
        sql.append("from fr_tarefa trf ");
        sql.append("inner join fr_tarefa_tempo trt_minuto on (trf.trf_codigo = trt_minuto.trf_codigo) ");
        sql.append("inner join fr_tarefa_tempo trt_hora on (trf.trf_codigo = trt_hora.trf_codigo) ");
        sql.append("inner join fr_tarefa_tempo trt_dia on (trf.trf_codigo = trt_dia.trf_codigo) ");
        sql.append("inner join fr_tarefa_tempo trt_mes on (trf.trf_codigo = trt_mes.trf_codigo) ");
        sql.append("inner join fr_tarefa_tempo trt_dia_semana on (trf.trf_codigo = trt_dia_semana.trf_codigo) ");
        sql.append("inner join fr_regras reg on (trf.reg_codigo = reg.reg_cod) ");
        // The placeholders below are bound by position, so the binding order further down must
        // follow this text exactly.
        sql.append("where trf.trf_ativa = ? and trf.sis_codigo = ? and ");
        sql.append("(trf.trf_data_inicial is null or trf.trf_data_inicial <= ?) and ");
        sql.append("(trf.trf_data_final is null or trf.trf_data_final >= ?) and ");
        sql.append("((trt_minuto.trt_tipo = ? and (trt_minuto.trt_valor < 0 or trt_minuto.trt_valor = ?)) and ");
        sql.append("(trt_hora.trt_tipo = ? and (trt_hora.trt_valor < 0 or trt_hora.trt_valor = ?)) and ");
        sql.append("(trt_dia.trt_tipo = ? and (trt_dia.trt_valor < 0 or trt_dia.trt_valor = ?)) and ");
        sql.append("(trt_mes.trt_tipo = ? and (trt_mes.trt_valor < 0 or trt_mes.trt_valor = ?)) and ");
        sql.append("(trt_dia_semana.trt_tipo = ? and (trt_dia_semana.trt_valor < 0 or trt_dia_semana.trt_valor = ?)))");

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int i = 1;

        try {

            // A single Calendar read supplies both the date bounds and every time field, so all
            // comparisons use the same instant.
            Calendar calendar = Calendar.getInstance();
            Date now = new Date(calendar.getTimeInMillis());

            // A failed prepare is treated as a broken connection. It is closed and replaced, the
            // after-connect rule runs again, and the statement is prepared once more; a second
            // failure goes to the outer catch.
            try {
            	
               stmt = this.db.getPreparedStatement(sql.toString());
               
            } catch(Exception psqle) {
            	
               logger.error("SYSTEM", this.system.getCode(), "Problema ao preparar Statement com a consulta da tarefa.", psqle);
               
               DBConnection.closeObject(db);
               DBConnection.closeObject(stmt);
               
               logger.info("SYSTEM", this.system.getCode(), "Tentando reconectar ao banco de dados para execução das tarefas.");
               
               this.db = this.system.db.getNewDBConnection();
               
               try {
                   
                   this.system.callRuleAfterConnection(db, null);
                   
               } catch (Exception crft) {
                   
                   logger.error("SYSTEM", this.system.getCode(), "Erro ao executar o fluxo da propriedade Fluxo:AposConectar.", crft);
                   
               }
               
               stmt = this.db.getPreparedStatement(sql.toString());
               
            }

            // Binds the fourteen placeholders in order: the active flag "S", the system's real
            // code, now twice for the date window, and then, for each of the five kinds, its enum
            // name followed by the current value.
            stmt.setString(i++, "S");
            stmt.setString(i++, this.system.getRealCode());
            stmt.setDate(i++, now);
            stmt.setDate(i++, now);
            stmt.setString(i++, FlowJobPrecision.MINUTE.name());
            stmt.setInt(i++, calendar.get(Calendar.MINUTE));
            stmt.setString(i++, FlowJobPrecision.HOUR.name());
            stmt.setInt(i++, calendar.get(Calendar.HOUR_OF_DAY));
            stmt.setString(i++, FlowJobPrecision.DAY.name());
            stmt.setInt(i++, calendar.get(Calendar.DAY_OF_MONTH));
            stmt.setString(i++, FlowJobPrecision.MONTH.name());
            // Calendar.MONTH counts from zero, so one is added to give 1 to 12; for March, 2 + 1 =
            // 3.
            stmt.setInt(i++, (calendar.get(Calendar.MONTH) + 1));
            stmt.setString(i++, FlowJobPrecision.WEEKDAY.name());
            
            // Segunda = 1 ... Domingo = 7
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            
            if (dayOfWeek == 0) {
            	
            	dayOfWeek = 7;
            	
            }
            
            stmt.setInt(i++, dayOfWeek);

            rs = stmt.executeQuery();

            while (rs.next()) {

               long code = rs.getLong("trf_codigo");
               String ruleName = rs.getString("reg_nome");
               String parameters = rs.getString("trf_regra_parametros");
               
               Job job = new Job();
               job.setId(code);
               job.setRuleName(ruleName);
               job.setParameters(Functions.stringToList(parameters, "\n"));
               
               // A separate FlowJob is created and started for each matching row.
               new FlowJob(this, job).start();

            }


        } catch (Exception e) {

            // Any failure, including a second failed prepare, is logged and ends this run.
            logger.error("SYSTEM", this.system.getCode(), e);

        } finally {

            // Statement, result set and connection are released on every path.
            DBConnection.close(stmt);
            DBConnection.close(rs);
            DBConnection.closeObject(db);

        }

	}
	
	/**
	 * Returns the WFRSystem this controller was built with.
	 */
	public WFRSystem getSystem() {
		
		return system;
		
	}
	
	/**
	 * Closes the connection currently held by this controller, if one was opened; any error while
	 * closing is ignored.
	 */
	public void killAll() {
		
		try {
			
			if (db != null) {
				
				db.closeConnection();
				
			}
			
		} catch (Exception e) {
			
			
		}
		
	}

}
