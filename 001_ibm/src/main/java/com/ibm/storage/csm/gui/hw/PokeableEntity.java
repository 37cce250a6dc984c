package com.ibm.storage.csm.gui.hw;

/**
 * A tunable setting of a storage system, as one row of its pokeable settings file lists it:
 * component, variable name, description, default and current value, unit, maximum, minimum and
 * the action that applies a change.
 */
public class PokeableEntity {
	private final String component;
	private final String variableName;
	private final String description;
	private final String defaultValue;
	private final String currentValue;
	private final String unit;
	private final String max;
	private final String min;
	private final String action;

	public PokeableEntity(String component, String variableName, String description, String defaultValue, String currentValue,
			String unit, String max, String min, String action) {
		this.component = component;
		this.variableName = variableName;
		this.description = description;
		this.defaultValue = defaultValue;
		this.currentValue = currentValue;
		this.unit = unit;
		this.max = max;
		this.min = min;
		this.action = action;
	}

	public String getComponent() {
		return component;
	}

	public String getVariableName() {
		return variableName;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public String getUnit() {
		return unit;
	}

	public String getMax() {
		return max;
	}

	public String getMin() {
		return min;
	}

	public String getAction() {
		return action;
	}
}
