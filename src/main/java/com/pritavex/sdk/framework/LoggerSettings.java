package com.pritavex.sdk.framework;

/**
 * Static holder for logger configuration values, all starting out unset.
 */
class LoggerSettings
{
	/**
	 * Every field starts at BroadcastKeys.getUnsetValue(), so a getter returns that unset value
	 * until its setter has run. Callers compare against it to tell configured from not configured.
	 */
	private static double valueD = BroadcastKeys.getUnsetValue();
	private static double valueE = BroadcastKeys.getUnsetValue();
	private static double valueF = BroadcastKeys.getUnsetValue();
	private static double valueG = BroadcastKeys.getUnsetValue();
	private static double valueH = BroadcastKeys.getUnsetValue();
	private static double valueI = BroadcastKeys.getUnsetValue();
	private static double valueJ = BroadcastKeys.getUnsetValue();
	private static double valueK = BroadcastKeys.getUnsetValue();
	/**
	 * The int fields use the same unset source as the doubles, so that value must fit in both
	 * types. No getter or setter checks ranges; any value is stored as given.
	 */
	private static int valueL = BroadcastKeys.getUnsetValue();
	private static int valueM = BroadcastKeys.getUnsetValue();
	private static double valueN = BroadcastKeys.getUnsetValue();
	private static double valueO = BroadcastKeys.getUnsetValue();
	private static int valueP = BroadcastKeys.getUnsetValue();
	private static int valueQ = BroadcastKeys.getUnsetValue();

	/**
	 * Setters are unsynchronized static writes with no volatile, so a value set on one thread is
	 * not guaranteed visible on another without outside ordering.
	 */
	static void setValueM(int value)
	{
		valueM = value;
	}

	static void setValueP(int value)
	{
		valueP = value;
	}

	static void setValueO(double value)
	{
		valueO = value;
	}

	static double getValueD()
	{
		return valueD;
	}

	static void setValueD(double value)
	{
		valueD = value;
	}

	static double getValueE()
	{
		return LoggerSettings.valueE;
	}

	static void setValueE(double value)
	{
		valueE = value;
	}

	static double getValueF()
	{
		return LoggerSettings.valueF;
	}

	static void setValueF(double value)
	{
		valueF = value;
	}

	static double getValueG()
	{
		return LoggerSettings.valueG;
	}

	static void setValueG(double value)
	{
		valueG = value;
	}

	static double getValueH()
	{
		return LoggerSettings.valueH;
	}

	static void setValueH(double value)
	{
		valueH = value;
	}

	static double getValueI()
	{
		return LoggerSettings.valueI;
	}

	static void setValueI(double value)
	{
		valueI = value;
	}

	static double getValueJ()
	{
		return LoggerSettings.valueJ;
	}

	static void setValueJ(double value)
	{
		valueJ = value;
	}

	static double getValueK()
	{
		return LoggerSettings.valueK;
	}

	static void setValueK(double value)
	{
		valueK = value;
	}

	static int getValueL()
	{
		return LoggerSettings.valueL;
	}

	static void setValueL(int value)
	{
		valueL = value;
	}

	static int getValueM()
	{
		return LoggerSettings.valueM;
	}

	static double getValueN()
	{
		return LoggerSettings.valueN;
	}

	static void setValueN(double value)
	{
		valueN = value;
	}

	static int getValueP()
	{
		return LoggerSettings.valueP;
	}

	static double getValueO()
	{
		return LoggerSettings.valueO;
	}

	static int getValueQ()
	{
		return LoggerSettings.valueQ;
	}

	static void setValueQ(int value)
	{
		valueQ = value;
	}
}
