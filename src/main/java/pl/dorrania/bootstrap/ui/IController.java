package pl.dorrania.bootstrap.ui;

/**
 * Progress display that the tasks and downloads report to.
 */
public interface IController {
	void setProgressStatus(String status);

	void setProgress(double percent);

	void startProgress();

	void endProgress();
}
