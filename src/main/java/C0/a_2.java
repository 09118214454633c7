package C0;

import com.bumptech.glide.load.DataSource;

public class a_2 implements b_2
{
    public static class a_3 implements c_2
    {
        @Override
        public b_2 a(DataSource dataSource, boolean withFallback)
        {
            return a_2.a;
        }
    }

    private static final c_2 b = new a_3();
    static final         a_2 a = new a_2();

    public static c_2 b() { return b; }

    /**
     * Always returns false, whatever the value or target.
     */
    @Override
    public boolean a(Object value, b_2.a_2 target)
    {
        return false;
    }
}
