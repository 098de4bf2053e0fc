/*
 * Walks an array of ordinals in a circle: next and previous move the index with wrap-around, while
 * count records net steps without wrapping. hasMore stays true until count reaches the array
 * length. current and currentFor load objects for the ordinal at the index, or return fresh
 * defaults when the array is null or empty.
 */
package unnamed;

public final class CyclicCursor
{
    public int index;
    public int count;
    public int[] values;


    public CyclicCursor(int[] ordinals)
    {
        values = ordinals;
        index = count = 0;
    }


    private int size()
    {
        return values != null ? values.length : 0;
    }


    public final void next()
    {
        if (size() > 0)
            index = (index + 1) % size();
        count++;
    }


    public final void previous()
    {
        if (size() > 0)
            index = (index - 1 + size()) % size();
        count--;
    }


    public final PageEntry current()
    {
        return size() > 0 ? PageEntry.loadEntry(values[index]) : new PageEntry();
    }


    public final Alarm currentFor(int ordinal)
    {
        return size() > 0 ? Alarm.loadChannelDay(ordinal, values[index]) : new Alarm();
    }


    public final boolean hasMore()
    {
        // Because count is not wrapped, calling next size times ends the pass even though the
        // index is back at 0.
        return size() > 0 && count < size();
    }


    public final void reset()
    {
        index = count = 0;
    }

} /* CyclicCursor */
