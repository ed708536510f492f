/*
 * Plain holder for per-application values: names, preferences, user and host credit figures,
 * checkpoint and progress update periods, a shared memory key and a communication object name.
 * Each field has only a getter and setter, with no checks or derived values, so whatever is set is
 * exactly what is read back.
 */
package jp.co.renriza.cell.boinc;

//class APP_INIT_DATA is a structure used to get per-app info
//into an application.  It has no parse or write methods.
//
public class App_Init_Data {

	private String app_name;
    private String app_preferences;
	private String user_name;
    private String team_name;
    /**
     * The four credit figures are doubles, start at 0.0 and are never changed except through their
     * setters.
     */
    private double user_total_credit;
	private double user_expavg_credit;
	private double host_total_credit;
	private double host_expavg_credit;
	/**
	 * Both periods and wu_cpu_time are stored as given; nothing here checks their sign or unit.
	 */
	private double checkpoint_period;
	private int shm_key;
	private String comm_obj_name;
    private double wu_cpu_time;
	private double fraction_done_update_period;

	/**
	 * Strings start empty and numbers at zero, including shm_key. Getters therefore return no null
	 * until a setter stores one.
	 */
	public App_Init_Data() {
        app_name="";
        app_preferences="";
        user_name="";
        team_name="";

        user_total_credit=0.0;
		user_expavg_credit=0.0;
		host_total_credit=0.0;
		host_expavg_credit=0.0;
		checkpoint_period=0.0;
		shm_key=0;
		comm_obj_name="";
		wu_cpu_time=0.0;
		fraction_done_update_period=0.0;
		
	}

	public String getApp_name() {
		return app_name;
	}

	public String getApp_preferences() {
		return app_preferences;
	}

	public double getCheckpoint_period() {
		return checkpoint_period;
	}

	public String getComm_obj_name() {
		return comm_obj_name;
	}

	public double getFraction_done_update_period() {
		return fraction_done_update_period;
	}

	public double getHost_expavg_credit() {
		return host_expavg_credit;
	}

	public double getHost_total_credit() {
		return host_total_credit;
	}

	public int getShm_key() {
		return shm_key;
	}

	public String getTeam_name() {
		return team_name;
	}

	public double getUser_expavg_credit() {
		return user_expavg_credit;
	}

	public String getUser_name() {
		return user_name;
	}

	public double getUser_total_credit() {
		return user_total_credit;
	}

	public double getWu_cpu_time() {
		return wu_cpu_time;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public void setApp_preferences(String app_preferences) {
		this.app_preferences = app_preferences;
	}

	public void setCheckpoint_period(double checkpoint_period) {
		this.checkpoint_period = checkpoint_period;
	}

	public void setComm_obj_name(String comm_obj_name) {
		this.comm_obj_name = comm_obj_name;
	}

	public void setFraction_done_update_period(double fraction_done_update_period) {
		this.fraction_done_update_period = fraction_done_update_period;
	}

	public void setHost_expavg_credit(double host_expavg_credit) {
		this.host_expavg_credit = host_expavg_credit;
	}

	public void setHost_total_credit(double host_total_credit) {
		this.host_total_credit = host_total_credit;
	}

	public void setShm_key(int shm_key) {
		this.shm_key = shm_key;
	}

	public void setTeam_name(String team_name) {
		this.team_name = team_name;
	}

	public void setUser_expavg_credit(double user_expavg_credit) {
		this.user_expavg_credit = user_expavg_credit;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setUser_total_credit(double user_total_credit) {
		this.user_total_credit = user_total_credit;
	}

	public void setWu_cpu_time(double wu_cpu_time) {
		this.wu_cpu_time = wu_cpu_time;
	}
    
	
	

}
