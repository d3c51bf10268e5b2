// Stand-in for android.support.v7.media.MediaRouter (support mediarouter-v7). A plain stand-in with
// one cast route, whose extras carry the cast device id that CastDevice.getFromBundle reads. The
// stand-in MediaRouteButton selects it; callbacks are posted on the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library, this router has one route, ignores selectors and flags, and posts
 * onRouteAdded to each callback when it is first added.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter sInstance;

    private final List<Callback> mCallbacks = new ArrayList<>();
    private final RouteInfo mRoute = new RouteInfo();
    private RouteInfo mSelectedRoute = null;

    private MediaRouter() {
        mRoute.mExtras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE", "standin-cast-device");
    }

    /**
     * The context is ignored and the calling thread is not checked, unlike the library, which
     * throws off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        if (mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks.contains(callback)) {
                    callback.onRouteAdded(MediaRouter.this, mRoute);
                }
            }
        });
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Stand-in for the route list; it holds the one route.
     */
    public List<RouteInfo> getRoutes() {
        return Collections.singletonList(mRoute);
    }

    public void selectRoute(final RouteInfo route) {
        if (mSelectedRoute == route) {
            return;
        }
        mSelectedRoute = route;
        dispatch(true, route);
    }

    /**
     * Unlike the library, no default route is selected afterwards and the reason is ignored.
     */
    public void unselect(int reason) {
        if (mSelectedRoute != null) {
            RouteInfo route = mSelectedRoute;
            mSelectedRoute = null;
            dispatch(false, route);
        }
    }

    // Tells the callbacks registered when the post runs.
    private void dispatch(final boolean selected, final RouteInfo route) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(mCallbacks)) {
                    if (selected) {
                        callback.onRouteSelected(MediaRouter.this, route);
                    } else {
                        callback.onRouteUnselected(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final Bundle mExtras = new Bundle();

        private RouteInfo() {
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }
}
