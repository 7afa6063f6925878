package androidx.fragment.app;

import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Listens for the end of a fragment's animation and posts the deferred step on its container.
 */
class FragmentManagerImpl$3 implements Animation.AnimationListener {
    final /* synthetic */ ViewGroup val$container;
    final /* synthetic */ Fragment val$fragment;
    final /* synthetic */ FragmentManagerImpl this$0;

    FragmentManagerImpl$3(FragmentManagerImpl fragmentManagerImpl, ViewGroup viewGroup, Fragment fragment) {
        this.this$0 = fragmentManagerImpl;
        this.val$container = viewGroup;
        this.val$fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        this.val$container.post(new FragmentManagerImpl$3$1(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
