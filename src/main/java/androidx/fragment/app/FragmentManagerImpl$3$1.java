/*
 * Runnable that, if the fragment still has an animating-away view, clears it and moves the
 * fragment to its stored post-animation state.
 */
package androidx.fragment.app;

class FragmentManagerImpl$3$1 implements Runnable {
    final /* synthetic */ FragmentManagerImpl$3 this$1;

    FragmentManagerImpl$3$1(FragmentManagerImpl$3 fragmentManagerImpl$3) {
        this.this$1 = fragmentManagerImpl$3;
    }

    @Override
    public void run() {
        if (this.this$1.val$fragment.getAnimatingAway() != null) {
            this.this$1.val$fragment.setAnimatingAway(null);
            this.this$1.this$0.moveToState(this.this$1.val$fragment, this.this$1.val$fragment.getStateAfterAnimating(), 0, 0, false);
        }
    }
}
