/*
 * Holds call counts and talk durations for a day, week and month, plus a selected period that
 * decides which pair getCounter, getDuration and the two label methods report. Callers store the
 * values through the setters, then choose a period with setPeriod. Until a period of 1 to 3 is
 * set, the numeric getters return 0 and the label getters return null.
 */
package app.callerid;

import android.content.Context;

public final class CallStats {
	private int dailyCounter = 0;
	private int weeklyCounter = 0;
	private int monthlyCounter = 0;
	private int totalCounter = 0;
	private int dailyDuration = 0;
	private int weeklyDuration = 0;
	private int monthlyDuration = 0;
	// 1 = day, 2 = week, 3 = month; anything else selects nothing
	private int period = -1;
	
	public final void setDailyCounter(int counter)
	{
		this.dailyCounter = counter;
	}
	
	public final void setMonthlyCounter(int counter)
	{
		this.monthlyCounter = counter;
	}
	
	/**
	 * Picks the duration that matches period; for example, after setPeriod(2) it returns whatever
	 * setWeeklyDuration stored.
	 */
	public final int getDuration()
	{
		switch (period)
		{
		case 1:
			return dailyDuration;
		case 2:
			return weeklyDuration;
		case 3:
			return monthlyDuration;
		default:
			return 0;
		}		
	}
	
	public final int getCounter()
	{
		switch (period)
		{
		case 1:
			return dailyCounter;
		case 2:
			return weeklyCounter;
		case 3:
			return monthlyCounter;
		default:
			return 0;
		}		
	}
	
	public final void setDailyDuration(int counter)
	{
		this.dailyDuration = counter;
	}
	
	public final void setWeeklyDuration(int counter)
	{
		this.weeklyDuration = counter;
	}
	
	public final void setMonthlyDuration(int counter)
	{
		this.monthlyDuration = counter;
	}

	public final void setWeeklyCounter(int counter)
	{
		this.weeklyCounter = counter;
	}
	
	public final int getMonthlyDuration()
	{
		return this.monthlyDuration;
	}
	

	@Override
	public final String toString()
	{
		StringBuilder x = new StringBuilder();
		x.append("dailyCounter = ");
		x.append(dailyCounter);
		x.append(",   weeklyCounter = ");
		x.append(weeklyCounter);
		x.append(",    monthlyCounter = ");
		x.append(monthlyCounter );
		x.append("\ndailyDuration = ");
		x.append(dailyDuration);
		x.append(",     weeklyDuration = ");
		x.append(weeklyDuration);
		x.append(",     monthlyDuration = ");
		x.append(monthlyDuration);
		x.append("\ntotalCounter = ");
		x.append(monthlyCounter);
		x.append(",    totalDuration = ");
		x.append(monthlyDuration);
		return x.toString();
	}
	
	/**
	 * Looks up the minutes label for the period on the object that CallSettings.getStrings returns
	 * for the context, so the text depends on that string set; callers must handle null when no
	 * period is set.
	 */
	public final String getDurationLabel(Context context)
	{
		switch (period)
		{
		case 1:
			return CallSettings.getStrings(context).callMinutesTodayLabel;
		case 2:
			return CallSettings.getStrings(context).callMinutesWeekLabel;
		case 3:
			return CallSettings.getStrings(context).callMinutesMonthLabel;
		default:
			return null;
		}
	}
	
	/**
	 * Uses the same period mapping as getDurationLabel, but with the call-count labels.
	 */
	public final String getCounterLabel(Context context)
	{
		switch (period)
		{
		case 1:
			return CallSettings.getStrings(context).callCountTodayLabel;
		case 2:
			return CallSettings.getStrings(context).callCountWeekLabel;
		case 3:
			return CallSettings.getStrings(context).callCountMonthLabel;
		default:
			return null;
		}
	}

	/**
	 * Stores the value without a check; every getCounter, getDuration and label call reads it, so
	 * changing it switches all four at once.
	 */
	public final void setPeriod(int period)
	{
		this.period = period;
	}
}
