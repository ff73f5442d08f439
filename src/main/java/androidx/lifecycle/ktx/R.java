package androidx.lifecycle.ktx;

public final class R {
    private R() {
        // not intended for instantiation
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131230885;

        private id() {
        }
    }
}
