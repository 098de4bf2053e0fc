/*
 * Keeps TimedEvent objects in ascending order of getTime. addElement inserts by binary search,
 * while the other add and set overrides place a TimedEvent at the given index without checking
 * order. Objects of any other type are dropped silently.
 */
package unnamed;

import java.util.Vector;

public final class SortedVector extends Vector {
	public final void addElement(final Object obj) {
		if(obj instanceof TimedEvent) addSorted((TimedEvent)obj);
	}
	
	public final void setElementAt(final Object obj, final int index) {
		if(obj instanceof TimedEvent) replaceAt((TimedEvent)obj, index);
	}
	
	public final void insertElementAt(final Object obj, final int index) {
		if(obj instanceof TimedEvent) insertAt((TimedEvent)obj, index);
	}

	public final void addSorted(final TimedEvent obj) {
		if(size() == 0) { super.addElement(obj); return; }
		if(obj.getTime() < itemAt(0).getTime()) { insertAt(obj, 0); return; }
		if(obj.getTime() >= itemAt(size()-1).getTime()) { super.addElement(obj); return; }

		// binary search for the insertion point
		int low = 0;
		int high = size() - 1;
		int mid = (low+high+1) / 2;
		// Keeps low's time <= the new time < high's time. For example, with times 1,3,5,7 and a
		// new 4, the search narrows to low 1 and high 2 and inserts at 2. Equal times go after
		// existing ones.
		while((high - low) > 1) {
			if(obj.getTime() >= itemAt(mid).getTime()) low = mid;
			else high = mid;
			mid = (low+high+1) / 2;
		}
		insertAt(obj, mid);
	}

	private void replaceAt(final TimedEvent obj, final int index) {
		super.setElementAt(obj, index);
	}
	
	private void insertAt(final TimedEvent obj, final int index) {
		super.insertElementAt(obj, index);
	}

	public final TimedEvent itemAt(final int index) {
		final Object obj = elementAt(index);
		if(obj instanceof TimedEvent) return (TimedEvent)obj;
		else return null;
	}
}
