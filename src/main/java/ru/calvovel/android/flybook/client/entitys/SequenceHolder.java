/*
 * Value type for sequences found in search. Two holders with the same name and author id are
 * equal, so a HashSet of them keeps one entry per pair.
 */
package ru.calvovel.android.flybook.client.entitys;

/**
 * A sequence found in search, with the id of its first author (may be null).
 */
public class SequenceHolder {
	private String name;
	private String authorId;

	public SequenceHolder() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	/**
	 * Equality and hash use the name and the author id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SequenceHolder that = (SequenceHolder) o;

		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		// Null-aware comparison: two null author ids count as equal, but null against a set id
		// does not.
		return !(authorId != null ? !authorId.equals(that.authorId) : that.authorId != null);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals using the usual 31 multiplier, so equal holders
		// always give equal hashes.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (authorId != null ? authorId.hashCode() : 0);
		return result;
	}
}
