package com.elteria.driver;

 /**
  * Substitution variables that can be referenced by identifier in commands.
  *  Possibilities are 
  *  <ul>
  *  <li> [POW] - power state
  *  <li> [SENSE_2] - sense 2
  *  <li> [SENSE_1] - sense 1
  *  <li> [SEL] - selection
  *  <li> [VOL] - volume
  *  <li> [IN] - matrix input
  *  <li> [OUT] - matrix output
  *  </ul>
  */

public enum SubstitutionVariable {
	PowerState("POW",1),
	Sense2("SENSE_2",2),
	Sense1("SENSE_1",3),
	Selection("SEL",4),
	Volume("VOL",5),
	MatrixIn("IN",6),
	MatrixOut("OUT",7);
	
	final String identifier;
	final byte index;
	
	SubstitutionVariable(String identifier, int index)
	{				
		this.identifier = identifier;
		this.index = (byte)index;
	}
	
	public static SubstitutionVariable find(String name)
	{
		for (SubstitutionVariable v : SubstitutionVariable.values())
			if ((name.equals(v.identifier)))
				return v;
		return null;
	}
}
