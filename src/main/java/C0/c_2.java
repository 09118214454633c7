package C0;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public interface c_2
{
    /**
     * Implementations may ignore both arguments, as a_3 does.
     */
    Transition a(DataSource dataSource, boolean withFallback);
}
