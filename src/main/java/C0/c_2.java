package C0;

import com.bumptech.glide.load.DataSource;

public interface c_2
{
    /**
     * Implementations may ignore both arguments, as a_3 does.
     */
    b_2 a(DataSource dataSource, boolean withFallback);
}
