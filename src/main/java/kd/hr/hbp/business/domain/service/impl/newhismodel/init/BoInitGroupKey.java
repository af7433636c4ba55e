/*
 * Composite key over an array of field values, for grouping rows in hash-based collections. The
 * hash is computed once in the constructor. Equality compares the arrays position by position
 * through HisInitCommonService.equalsValue.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class BoInitGroupKey {
	/**
	 * The array is held as given, so changing it or calling setFieldValues after construction
	 * leaves the cached hash out of step with the values.
	 */
	private Object[] fieldValues;
	private int hashCodeValue;

	public Object[] getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(Object[] fieldValues) {
		this.fieldValues = fieldValues;
	}

	public BoInitGroupKey(Object[] fieldValues) {
		this.fieldValues = fieldValues;
		this.hashCodeValue = 1;
		this.hashCodeValue = 31 * this.hashCodeValue;
		for (int i = 0; i < fieldValues.length; i++) {
			Object fldValue = fieldValues[i];
			int fldHashCode = fldValue == null ? 0 : fldValue.hashCode();
			// BigDecimal is hashed by intValue, so 1.0 and 1.00, whose own hashCodes differ, get
			// the same hash.
			if (fldValue instanceof java.math.BigDecimal) {
				fldHashCode = ((BigDecimal) fldValue).intValue();
			} else if (fldValue instanceof OrmLocaleValue) {
				// All OrmLocaleValue instances share one hash, which leaves telling them apart to
				// equalsValue.
				fldHashCode = OrmLocaleValue.class.hashCode();
			}
			// For a single null value the hash is 31 * 31 + 0 = 961.
			this.hashCodeValue = 31 * this.hashCodeValue + fldHashCode;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BoInitGroupKey)) {
			return false;
		}
		BoInitGroupKey other = (BoInitGroupKey) obj;
		// Keys with different numbers of values are never equal.
		if (fieldValues.length != other.getFieldValues().length) {
			return false;
		}
		for (int i = 0; i < fieldValues.length; i++) {
			if (!HisInitCommonService.getInstance().equalsValue(fieldValues[i], other.getFieldValues()[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Returns the value cached at construction and never recomputes it.
		return hashCodeValue;
	}

	@Override
	public String toString() {
		return "BoInitGroupKey{" +
				"fieldValues=" + Arrays.toString(fieldValues) +
				", hashCodeValue=" + hashCodeValue +
				'}';
	}
}
