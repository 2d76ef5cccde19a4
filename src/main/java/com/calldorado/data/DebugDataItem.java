package com.calldorado.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server config of a handshake reply ("cfg"). Its fields carry the names CommReplyReceiver
 * reads them by; the stand-in backend writes the same names.
 */
public class DebugDataItem {

	private final JSONObject json;

	public DebugDataItem(JSONObject json) {
		this.json = json;
	}

	/** Return code: 0 = ok. */
	public int getRet() {
		return json.optInt("ret", -1);
	}

	/** Server message for return code 99. */
	public String Bb7() {
		return json.optString("message", null);
	}

	public int getLoadType() {
		return json.optInt("loadType");
	}

	/** True when this config replaces one set in the debug screen. */
	public boolean isOverride() {
		return json.optBoolean("override");
	}

	/** Days from now until the intent handlers act. */
	public Long getResetDays() {
		return Long.valueOf(json.optLong("resetDays"));
	}

	/** -1 = not set, 0 = false, 1 = true. */
	public int Ans() {
		return json.optInt("Ans", -1);
	}

	/** Marks a config fetched from the debug screen as one that replaces the debug config. */
	public void refresh() {
		try {
			json.put("override", true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isTrackingEnabled() {
		return json.optBoolean("EzP");
	}

	public int HS() {
		return json.optInt("HS");
	}

	public String Pp7() {
		return json.optString("Pp7");
	}

	public boolean d7n() {
		return json.optBoolean("d7n");
	}

	public String TT() {
		return json.optString("TT");
	}

	public int cJs() {
		return json.optInt("cJs");
	}

	public String F() {
		return json.optString("F");
	}

	public boolean LU() {
		return json.optBoolean("LU");
	}

	public boolean isShowOptInDialog() {
		return json.optBoolean("ZqM");
	}

	public int xjX() {
		return json.optInt("xjX");
	}

	public String RbR() {
		return json.optString("RbR");
	}

	public String PDJ() {
		return json.optString("PDJ");
	}

	public String iq() {
		return json.optString("iq");
	}

	public String fLX() {
		return json.optString("fLX");
	}

	public String njg() {
		return json.optString("njg");
	}

	public int OlU() {
		return json.optInt("OlU");
	}

	public String ih2() {
		return json.optString("ih2");
	}

	public int v3x() {
		return json.optInt("v3x");
	}

	public boolean isOptinAccepted() {
		return json.optBoolean("CiW");
	}

	public String XMc() {
		return json.optString("XMc");
	}

	public int SrS() {
		return json.optInt("SrS");
	}

	public String rsf() {
		return json.optString("rsf");
	}

	public String Ds4() {
		return json.optString("Ds4");
	}

	public String zl1() {
		return json.optString("zl1");
	}

	public String getClid() {
		return json.optString("Frk");
	}

	public int Gj6() {
		return json.optInt("Gj6");
	}

	public boolean ZW() {
		return json.optBoolean("ZW");
	}

	public String E9O() {
		return json.optString("E9O");
	}

	public long UG_() {
		return json.optLong("UG_");
	}

	public String OI3() {
		return json.optString("OI3");
	}

	public String getTutelaKey() {
		return json.optString("xra");
	}

	public String Oic() {
		return json.isNull("Oic") ? null : json.optString("Oic");
	}

	public int ne2() {
		return json.optInt("ne2");
	}

	public String MFD() {
		return json.isNull("MFD") ? null : json.optString("MFD");
	}

	public Boolean vO1() {
		return Boolean.valueOf(json.optBoolean("vO1"));
	}

	public Boolean QHm() {
		return Boolean.valueOf(json.optBoolean("QHm"));
	}

	public int g4r() {
		return json.optInt("g4r");
	}

	public int vgq() {
		return json.optInt("vgq");
	}

	public String GUS() {
		return json.isNull("GUS") ? null : json.optString("GUS");
	}

	public Boolean AjP() {
		return json.isNull("AjP") ? null : Boolean.valueOf(json.optBoolean("AjP"));
	}

	public String QCd() {
		return json.optString("QCd");
	}

	public int USk() {
		return json.optInt("USk");
	}

	public String LH() {
		return json.optString("LH");
	}

	public long Jd() {
		return json.optLong("Jd");
	}

	public String jbY() {
		return json.optString("jbY");
	}

	public String Bju() {
		return json.optString("Bju");
	}

	public int ng() {
		return json.optInt("ng");
	}

	public String ka() {
		return json.optString("ka");
	}

	public int getDbGeneration() {
		return json.optInt("t0S");
	}

	public boolean isP3Enabled() {
		return json.optBoolean("Ykc");
	}

	public String getP3Key() {
		return json.optString("H02");
	}

	public boolean isMarsMediaEnabled() {
		return json.optBoolean("cDS");
	}

	public int yGa() {
		return json.optInt("yGa");
	}

	public boolean isBlockHome() {
		return json.optBoolean("ee1");
	}

	public boolean isBlockBack() {
		return json.optBoolean("iEZ");
	}

	public String getTenjinKey() {
		return json.optString("i5j");
	}

	public boolean B() {
		return json.optBoolean("B");
	}

	public boolean isTenjinEnabled() {
		return json.optBoolean("jrx");
	}

	public boolean isTutelaEnabled() {
		return json.optBoolean("hMC");
	}

	public String WO() {
		return json.optString("WO");
	}

	public int vq() {
		return json.optInt("vq");
	}

	public Boolean six() {
		return json.isNull("six") ? null : Boolean.valueOf(json.optBoolean("six"));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
