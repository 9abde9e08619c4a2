/*
 * On each timer tick, runs a new FlowJobController inline, so no state carries between runs.
 */
package wfr.com;

import java.util.TimerTask;

public class FlowJobTaskController extends TimerTask {

	private WFRSystem system;
	
	public FlowJobTaskController(WFRSystem system) {

		this.system = system;
		
	}

	@Override
	public void run() {
		
		new FlowJobController(system).run();
		
	}

}
