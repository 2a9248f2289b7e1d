package com.elteria.driver;

/**
 * Supplies a local value for a substitution variable, or null when the
 * variable is not overridden.
 */
public interface LocalVariableOverride {
	Integer getVal(SubstitutionVariable subVariable);
}
