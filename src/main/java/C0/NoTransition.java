/*
 * A Glide transition that never animates. getFactory returns one shared factory, and its build
 * returns the single NO_ANIMATION instance whatever the data source or first-resource flag.
 */
package C0;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class NoTransition implements Transition
{
    public static class NoAnimationFactory implements TransitionFactory
    {
        @Override
        public Transition build(DataSource dataSource, boolean isFirstResource)
        {
            return NoTransition.NO_ANIMATION;
        }
    }

    private static final TransitionFactory NO_ANIMATION_FACTORY = new NoAnimationFactory();
    static final         NoTransition      NO_ANIMATION         = new NoTransition();

    public static TransitionFactory getFactory() { return NO_ANIMATION_FACTORY; }

    @Override
    public boolean transition(Object value, Transition.ViewAdapter target)
    {
        // Returning false tells Glide the transition did not set the resource, so the target sets
        // it directly with no animation.
        return false;
    }
}
