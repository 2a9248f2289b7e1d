package com.elteria.nrcstatedelta.msgImpl;

public class LampHourStat
{

	private float usedLampHrs;
	private float maxLampHrs;
	
	public LampHourStat(float usedLampHrs, float maxLampHrs){
		setUsedLampHrs(usedLampHrs);
		setMaxLampHrs(maxLampHrs);
	}
	
	public LampHourStat(){
	}
	
	
	/**
	 * @return the usedLampHrs
	 */
	public float getUsedLampHrs() 
	{
		return usedLampHrs;
	}
	
	/**
	 * @param usedLampHrs the usedLampHrs to set
	 */
	public void setUsedLampHrs(float usedLampHrs) {
		this.usedLampHrs = usedLampHrs;
	}
	
	/**
	 * @return the maxLampHrs
	 */
	public float getMaxLampHrs() {
		return maxLampHrs;
	}
	
	/**
	 * @param maxLampHrs the maxLampHrs to set
	 */
	public void setMaxLampHrs(float maxLampHrs) {
		this.maxLampHrs = maxLampHrs;
	}
	
}
