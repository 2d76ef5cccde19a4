package com.calldorado.android;

import com.calldorado.data.IconImage;
import com.calldorado.data.NameList;
import com.calldorado.data.TempSms;

/** Keeps the name list, icon and SMS text the server sent last. */
public class ReplyStore {

	private NameList nameList;
	private IconImage iconImage;
	private boolean useIconImage;
	private TempSms tempSms;

	public synchronized void setNameList(NameList nameList) {
		this.nameList = nameList;
	}

	public synchronized void setIconImage(IconImage iconImage) {
		this.iconImage = iconImage;
	}

	/** Whether the icon image is used. */
	public synchronized void setUseIconImage(Boolean use) {
		this.useIconImage = use;
	}

	public synchronized void setTempSms(TempSms tempSms) {
		this.tempSms = tempSms;
	}
}
