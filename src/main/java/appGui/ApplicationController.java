package appGui;

/**
 * Controller of the simulator application, holding its running mode.
 */
public class ApplicationController {

	protected boolean applicationModeSimulation;

	public ApplicationController(boolean simulation) {

		this.applicationModeSimulation = simulation;
	}

	/**
	 * Returns whether the application runs in simulation mode.
	 * 
	 * @return true in simulation mode, false otherwise
	 */
	public boolean isApplicationModeSimulation() {

		return applicationModeSimulation;
	}

} //End class ApplicationController
