/*
 * Maps the two backup flags to integer codes 0 and 1; getStatus is an instance method and returns
 * null for any other code.
 */
package com.cyvofen.ns.bean;

public enum BackupStatus {
	NOT_BACKUP(0),
	IS_BACKUP(1);
	
	private int value;
	
	BackupStatus(int v) {
		this.value = v;
	}
	
	public int getValue() {
		return this.value;
	}

	public BackupStatus getStatus(int v) {
		BackupStatus bs = null;
		if (NOT_BACKUP.getValue() == v) {
			bs = NOT_BACKUP;
		} else if (IS_BACKUP.getValue() == v) {
			bs = IS_BACKUP;
		}
		return bs;
	}
}
