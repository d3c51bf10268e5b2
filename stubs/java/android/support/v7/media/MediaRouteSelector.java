// Stand-in for android.support.v7.media.MediaRouteSelector (support mediarouter-v7). A plain
// stand-in: the stand-in MediaRouter's one route matches every selector, so the categories are not
// kept.
package android.support.v7.media;

public final class MediaRouteSelector {
    private MediaRouteSelector() {
    }

    public static final class Builder {
        public Builder addControlCategory(String category) {
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
