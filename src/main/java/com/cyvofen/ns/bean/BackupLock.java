package com.cyvofen.ns.bean;

/**
 * The row of table backup_lock, with time_diff, the age of lock_time, as BackupDao selects it.
 */
public class BackupLock {
	private String token;
	private long timeDiff;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}
}
