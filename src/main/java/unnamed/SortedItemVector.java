/*
 * Keeps ProgramEntry items ordered by absolute start minutes. addElement goes through a
 * binary-search insert. setElementAt and insertElementAt put the entry at the caller's index
 * without checking order. Objects that are not ProgramEntry are dropped silently by all three
 * overrides.
 */
package unnamed;

import java.util.Vector;

/**
 * Vector of sorted items.
 */

public final class SortedItemVector extends Vector
{

    public final void addElement(Object element)
    {
        if (element instanceof ProgramEntry)
            insertSorted((ProgramEntry) element);
    }


    public final void setElementAt(Object element, int index)
    {
        if (element instanceof ProgramEntry)
            setItem((ProgramEntry) element, index);
    }


    public final void insertElementAt(Object element, int index)
    {
        if (element instanceof ProgramEntry)
            insertItem((ProgramEntry) element, index);
    }


    public final void insertSorted(ProgramEntry program)  // binary search
    {
        if (size() == 0)
            super.addElement(program);
        else if (program.getAbsoluteStartMinutes() < itemAt(0).getAbsoluteStartMinutes())
            insertItem(program, 0);
        else if (program.getAbsoluteStartMinutes() >= itemAt(size() - 1).getAbsoluteStartMinutes())
            super.addElement(program);
        else {
            int m, l, r;
            l = 0;
            r = size() - 1;
            // The loop keeps start(l) <= new start < start(r) and stops when l and r are adjacent,
            // with m equal to r. For starts [10, 20, 30] and a new start of 20, l becomes 1, then
            // m = 2 and the entry goes after the existing 20.
            for (m = (l + r + 1) / 2; r - l > 1; m = (l + r + 1) / 2)
                if (program.getAbsoluteStartMinutes() < itemAt(m).getAbsoluteStartMinutes())
                    r = m;
                else
                    l = m;
            insertItem(program, m);
        }
    }


    private void setItem(ProgramEntry program, int index)
    {
        super.setElementAt(program, index);
    }


    private void insertItem(ProgramEntry program, int index)
    {
        super.insertElementAt(program, index);
    }


    public final ProgramEntry itemAt(int index)
    {
        Object item = elementAt(index);
        // Returns null for any other object, such as one stored through an inherited method like
        // add.
        return item instanceof ProgramEntry ? (ProgramEntry) item : null;
    }

} /* SortedItemVector */
