/*
 * Checks, under Robolectric, that the animation-end listener's posted step runs on the main
 * looper. That step must clear the fragment's animating-away view and move the fragment to the
 * state stored for after the animation. A second end must not move the fragment again.
 */
package androidx.fragment.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.evvemex.vehicleinfo.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentManagerImplTest {
    @Test
    public void animationEndMovesTheFragmentOnce() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManagerImpl manager = (FragmentManagerImpl) activity.getSupportFragmentManager();
        Fragment fragment = new Fragment();
        manager.beginTransaction().add(fragment, "f").commitNow();
        ViewGroup container = activity.getRootView().findViewById(com.evvemex.vehicleinfo.R.id.rootView);
        // The fragment is marked as animating away inside the activity's root container, with
        // CREATED as the state the posted step should apply.
        fragment.setAnimatingAway(container);
        fragment.setStateAfterAnimating(Fragment.CREATED);
        FragmentManagerImpl$3 listener = new FragmentManagerImpl$3(manager, container, fragment);

        // onAnimationEnd only posts to the container, so nothing changes until the main looper is
        // idled.
        listener.onAnimationEnd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getAnimatingAway());
        assertEquals(Fragment.CREATED, fragment.mState);

        // A second end that now targets RESUMED must leave the fragment at CREATED, so the posted
        // step takes effect only once.
        fragment.setStateAfterAnimating(Fragment.RESUMED);
        listener.onAnimationEnd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Fragment.CREATED, fragment.mState);
    }
}
