package com.quareren.superapp.dto;

/**
 * Sixteen numbered columns, each with a Short and a Long text field. All thirty-two fields start
 * as empty strings, not null.
 */
public class BulkSheetColumnsDto extends AbstractDto {

	private static final long serialVersionUID = 1L;

	/**
	 * Because of the empty default, getters return non-null values unless a setter is given null.
	 * Setters store null as given.
	 */
	private String c1Short = "";
	private String c1Long = "";
	private String c2Short = "";
	private String c2Long = "";
	private String c3Short = "";
	private String c3Long = "";
	private String c4Short = "";
	private String c4Long = "";
	private String c5Short = "";
	private String c5Long = "";
	private String c6Short = "";
	private String c6Long = "";
	private String c7Short = "";
	private String c7Long = "";
	private String c8Short = "";
	private String c8Long = "";
	private String c9Short = "";
	private String c9Long = "";
	private String c10Short = "";
	private String c10Long = "";
	private String c11Short = "";
	private String c11Long = "";
	private String c12Short = "";
	private String c12Long = "";
	private String c13Short = "";
	private String c13Long = "";
	private String c14Short = "";
	private String c14Long = "";
	private String c15Short = "";
	private String c15Long = "";
	/**
	 * c16 is the last pair. There is no indexed access, so adding a column means a new field pair
	 * plus its own getter and setter.
	 */
	private String c16Short = "";
	private String c16Long = "";

	/**
	 * @return the c1Short
	 */
	public String getC1Short() {
		return c1Short;
	}

	/**
	 * @param c1Short the c1Short to set
	 */
	public void setC1Short(final String c1Short) {
		// Stores the value as given, with no trimming or null check, replacing the empty default.
		this.c1Short = c1Short;
	}

	/**
	 * @return the c1Long
	 */
	public String getC1Long() {
		return c1Long;
	}

	/**
	 * @param c1Long the c1Long to set
	 */
	public void setC1Long(final String c1Long) {
		this.c1Long = c1Long;
	}

	/**
	 * @return the c2Short
	 */
	public String getC2Short() {
		return c2Short;
	}

	/**
	 * @param c2Short the c2Short to set
	 */
	public void setC2Short(final String c2Short) {
		this.c2Short = c2Short;
	}

	/**
	 * @return the c2Long
	 */
	public String getC2Long() {
		return c2Long;
	}

	/**
	 * @param c2Long the c2Long to set
	 */
	public void setC2Long(final String c2Long) {
		this.c2Long = c2Long;
	}

	/**
	 * @return the c3Short
	 */
	public String getC3Short() {
		return c3Short;
	}

	/**
	 * @param c3Short the c3Short to set
	 */
	public void setC3Short(final String c3Short) {
		this.c3Short = c3Short;
	}

	/**
	 * @return the c3Long
	 */
	public String getC3Long() {
		return c3Long;
	}

	/**
	 * @param c3Long the c3Long to set
	 */
	public void setC3Long(final String c3Long) {
		this.c3Long = c3Long;
	}

	/**
	 * @return the c4Short
	 */
	public String getC4Short() {
		return c4Short;
	}

	/**
	 * @param c4Short the c4Short to set
	 */
	public void setC4Short(final String c4Short) {
		this.c4Short = c4Short;
	}

	/**
	 * @return the c4Long
	 */
	public String getC4Long() {
		return c4Long;
	}

	/**
	 * @param c4Long the c4Long to set
	 */
	public void setC4Long(final String c4Long) {
		this.c4Long = c4Long;
	}

	/**
	 * @return the c5Short
	 */
	public String getC5Short() {
		return c5Short;
	}

	/**
	 * @param c5Short the c5Short to set
	 */
	public void setC5Short(final String c5Short) {
		this.c5Short = c5Short;
	}

	/**
	 * @return the c5Long
	 */
	public String getC5Long() {
		return c5Long;
	}

	/**
	 * @param c5Long the c5Long to set
	 */
	public void setC5Long(final String c5Long) {
		this.c5Long = c5Long;
	}

	/**
	 * @return the c6Short
	 */
	public String getC6Short() {
		return c6Short;
	}

	/**
	 * @param c6Short the c6Short to set
	 */
	public void setC6Short(final String c6Short) {
		this.c6Short = c6Short;
	}

	/**
	 * @return the c6Long
	 */
	public String getC6Long() {
		return c6Long;
	}

	/**
	 * @param c6Long the c6Long to set
	 */
	public void setC6Long(final String c6Long) {
		this.c6Long = c6Long;
	}

	/**
	 * @return the c7Short
	 */
	public String getC7Short() {
		return c7Short;
	}

	/**
	 * @param c7Short the c7Short to set
	 */
	public void setC7Short(final String c7Short) {
		this.c7Short = c7Short;
	}

	/**
	 * @return the c7Long
	 */
	public String getC7Long() {
		return c7Long;
	}

	/**
	 * @param c7Long the c7Long to set
	 */
	public void setC7Long(final String c7Long) {
		this.c7Long = c7Long;
	}

	/**
	 * @return the c8Short
	 */
	public String getC8Short() {
		return c8Short;
	}

	/**
	 * @param c8Short the c8Short to set
	 */
	public void setC8Short(final String c8Short) {
		this.c8Short = c8Short;
	}

	/**
	 * @return the c8Long
	 */
	public String getC8Long() {
		return c8Long;
	}

	/**
	 * @param c8Long the c8Long to set
	 */
	public void setC8Long(final String c8Long) {
		this.c8Long = c8Long;
	}

	/**
	 * @return the c9Short
	 */
	public String getC9Short() {
		return c9Short;
	}

	/**
	 * @param c9Short the c9Short to set
	 */
	public void setC9Short(final String c9Short) {
		this.c9Short = c9Short;
	}

	/**
	 * @return the c9Long
	 */
	public String getC9Long() {
		return c9Long;
	}

	/**
	 * @param c9Long the c9Long to set
	 */
	public void setC9Long(final String c9Long) {
		this.c9Long = c9Long;
	}

	/**
	 * @return the c10Short
	 */
	public String getC10Short() {
		return c10Short;
	}

	/**
	 * @param c10Short the c10Short to set
	 */
	public void setC10Short(final String c10Short) {
		this.c10Short = c10Short;
	}

	/**
	 * @return the c10Long
	 */
	public String getC10Long() {
		return c10Long;
	}

	/**
	 * @param c10Long the c10Long to set
	 */
	public void setC10Long(final String c10Long) {
		this.c10Long = c10Long;
	}

	/**
	 * @return the c11Short
	 */
	public String getC11Short() {
		return c11Short;
	}

	/**
	 * @param c11Short the c11Short to set
	 */
	public void setC11Short(final String c11Short) {
		this.c11Short = c11Short;
	}

	/**
	 * @return the c11Long
	 */
	public String getC11Long() {
		return c11Long;
	}

	/**
	 * @param c11Long the c11Long to set
	 */
	public void setC11Long(final String c11Long) {
		this.c11Long = c11Long;
	}

	/**
	 * @return the c12Short
	 */
	public String getC12Short() {
		return c12Short;
	}

	/**
	 * @param c12Short the c12Short to set
	 */
	public void setC12Short(final String c12Short) {
		this.c12Short = c12Short;
	}

	/**
	 * @return the c12Long
	 */
	public String getC12Long() {
		return c12Long;
	}

	/**
	 * @param c12Long the c12Long to set
	 */
	public void setC12Long(final String c12Long) {
		this.c12Long = c12Long;
	}

	/**
	 * @return the c13Short
	 */
	public String getC13Short() {
		return c13Short;
	}

	/**
	 * @param c13Short the c13Short to set
	 */
	public void setC13Short(final String c13Short) {
		this.c13Short = c13Short;
	}

	/**
	 * @return the c13Long
	 */
	public String getC13Long() {
		return c13Long;
	}

	/**
	 * @param c13Long the c13Long to set
	 */
	public void setC13Long(final String c13Long) {
		this.c13Long = c13Long;
	}

	/**
	 * @return the c14Short
	 */
	public String getC14Short() {
		return c14Short;
	}

	/**
	 * @param c14Short the c14Short to set
	 */
	public void setC14Short(final String c14Short) {
		this.c14Short = c14Short;
	}

	/**
	 * @return the c14Long
	 */
	public String getC14Long() {
		return c14Long;
	}

	/**
	 * @param c14Long the c14Long to set
	 */
	public void setC14Long(final String c14Long) {
		this.c14Long = c14Long;
	}

	/**
	 * @return the c15Short
	 */
	public String getC15Short() {
		return c15Short;
	}

	/**
	 * @param c15Short the c15Short to set
	 */
	public void setC15Short(final String c15Short) {
		this.c15Short = c15Short;
	}

	/**
	 * @return the c15Long
	 */
	public String getC15Long() {
		return c15Long;
	}

	/**
	 * @param c15Long the c15Long to set
	 */
	public void setC15Long(final String c15Long) {
		this.c15Long = c15Long;
	}

	/**
	 * @return the c16Short
	 */
	public String getC16Short() {
		return c16Short;
	}

	/**
	 * @param c16Short the c16Short to set
	 */
	public void setC16Short(final String c16Short) {
		this.c16Short = c16Short;
	}

	/**
	 * @return the c16Long
	 */
	public String getC16Long() {
		return c16Long;
	}

	/**
	 * @param c16Long the c16Long to set
	 */
	public void setC16Long(final String c16Long) {
		this.c16Long = c16Long;
	}



}
