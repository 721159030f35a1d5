/*
 * Holds one sort choice: a key name, a label, two accessibility texts, a direction (DESC by
 * default) and a chosen flag. Equality and hashing use only the name. SortDirection's toString
 * gives "1" for ASC and "0" for DESC.
 */
package com.solrerex.books;

public class SortOption {

	public static enum SortDirection {
		/**
		 * toString returns these codes, so String.valueOf(ASC) yields "1".
		 */
		ASC("1"), DESC("0");
		private String stringRepresntation;

		private SortDirection(String tString) {
			stringRepresntation = tString;
		}

		@Override
		public String toString() {
			return stringRepresntation;
		}
	}

	private final String name;
	private final String textToShow;
	private String contentDescreptionAscending;
	private String contentDescreptionDescending;

	private SortDirection sortDirection = SortDirection.DESC;

	private boolean isChosen;

	public SortOption(final String name, final String displayName, final String contenDescriptionAscending, final String contentDescriptionDescending) {
		super();
		this.name = name;
		this.textToShow = displayName;
		this.contentDescreptionAscending = contenDescriptionAscending;
		this.contentDescreptionDescending = contentDescriptionDescending;
	}

	public String getTextToShow() {
		return textToShow;
	}

	/**
	 * Only the name is compared, so two options with the same name but different directions or
	 * chosen states are equal; hashCode also uses only the name, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res = false;
		if ((o instanceof SortOption) && ((SortOption) o).getName().equals(name)) {
			res = true;
		}
		return res;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(SortDirection sortDirection) {
		this.sortDirection = sortDirection;
	}

	public boolean isChosen() {
		return isChosen;
	}

	public void setChosen(boolean isChosen) {
		this.isChosen = isChosen;
	}

	public String getName() {
		return name;
	}

	/**
	 * The descending text is returned only when the option is both chosen and DESC; an unchosen
	 * option returns the ascending text even with its default DESC.
	 */
	public String getContentDescreptionText() {
		return sortDirection == SortDirection.DESC && isChosen ? contentDescreptionDescending : contentDescreptionAscending;
	}

}
