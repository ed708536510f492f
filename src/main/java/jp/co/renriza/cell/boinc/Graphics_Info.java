package jp.co.renriza.cell.boinc;

/**
 * Size and refresh period of an application's graphics, as written to graphics.xml in its slot.
 */
public class Graphics_Info {
	private int xsize;
	private int ysize;
	/**
	 * Plain holder: nothing here checks that the sizes are positive or that the refresh period is
	 * nonzero.
	 */
	private double refresh_period;

	public int getXsize() {
		return xsize;
	}
	public void setXsize(int xsize) {
		this.xsize = xsize;
	}
	public int getYsize() {
		return ysize;
	}
	public void setYsize(int ysize) {
		this.ysize = ysize;
	}
	public double getRefresh_period() {
		return refresh_period;
	}
	public void setRefresh_period(double refresh_period) {
		this.refresh_period = refresh_period;
	}
}
