// Stand-in for android.support.v7.app.MediaRouteButton (support mediarouter-v7). A plain stand-in:
// a click selects the stand-in MediaRouter's one route instead of opening the route chooser.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector mSelector = null;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        mSelector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Like the real button, it does nothing until it knows which routes to offer.
        if (mSelector == null) {
            return true;
        }
        MediaRouter router = MediaRouter.getInstance(getContext());
        router.selectRoute(router.getRoutes().get(0));
        return true;
    }
}
