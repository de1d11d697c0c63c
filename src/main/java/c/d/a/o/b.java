package c.d.a.o;

import c.d.a.i_2;

@SuppressWarnings({"WeakerAccess"})
public class b<T extends g.w.a> extends i_2 {

    public final T z;

    // Passes the result of item.a() to the superclass and keeps the item itself in z.
    public b(T item) {
        super(item.a());
        this.z = item;
    }

}
