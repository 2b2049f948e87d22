/*
 * Hands out increasing int ids from an atomic counter, so concurrent callers never receive the
 * same value. getInstance shares one counter across the app, while each separately constructed
 * instance counts on its own.
 */
package pt.elsif.agleitura;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID
{
	private AtomicInteger seq;
    private static ViewID INSTANCE = new ViewID();
    public ViewID()
    {
        seq = new AtomicInteger(0);
    }
    public int getUniqueId()
    {
        // The counter starts at 0, so the first id returned is 1.
        return seq.incrementAndGet();
    }
    public static ViewID getInstance()
    {
        return INSTANCE;
    }
}
