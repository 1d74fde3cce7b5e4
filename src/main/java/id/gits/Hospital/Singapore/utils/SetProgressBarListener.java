package id.gits.Hospital.Singapore.utils;

/**
 * Shows or hides the screen's refresh progress while a list loads.
 */
public interface SetProgressBarListener {
	public void setProgressBar(boolean isVisible);
}
