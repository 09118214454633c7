package C0;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public class a_2 implements Transition
{
    public static class a_3 implements c_2
    {
        @Override
        public Transition a(DataSource dataSource, boolean withFallback)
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
    public boolean transition(Object value, Transition.ViewAdapter target)
    {
        return false;
    }
}
