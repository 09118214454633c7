/*
 * Checks that a transition built by NoTransition's factory reports false for a remote,
 * first-resource load.
 */
package C0;

import static org.junit.Assert.assertFalse;

import com.bumptech.glide.load.DataSource;

import org.junit.Test;

public class NoTransitionTest {
    @Test
    public void factoryTransitionDoesNothing() {
        assertFalse(NoTransition.getFactory().build(DataSource.REMOTE, true).transition(new Object(), null));
    }
}
