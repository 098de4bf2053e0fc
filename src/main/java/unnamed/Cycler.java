/*
 * Steps cyclically through an array of codes and turns the current one into an Entry or a Step,
 * while count tallies the moves so that hasMore can end a single pass.
 */
package unnamed;

public final class Cycler {
	public int[] values;
	public int index;
	public int count;

	public Cycler(final int[] values) {
		this.values = values;
		index = 0;
		count = 0;
	}

	private int size() {
		int i = 0;
		if(values != null) i = values.length;
		return i;
	}

	public final void next() {
		if(size() > 0) index = (++index) % size();
		count++;
	}

	public final void previous() {
		// Adding size keeps the remainder non-negative: from index 0 of 3 values, (-1+3)%3 gives
		// 2.
		if(size() > 0) index = (--index + size()) % size();
		count--;
	}

	public final Entry current() {
		if(size() > 0) return Entry.fromCode(values[index]);
		else return new Entry();
	}

	public final Step currentAt(final int start) {
		if(size() > 0) return Step.create(start, values[index]);
		else return new Step();
	}

	public final boolean hasMore() {
		if(size() > 0 && count < size()) return true;
		else return false;
	}

	public final void reset() {
		index = 0;
		count = 0;
	}
}
